/*
 * Runs the referral screen: it creates and shows the user's invite code, records who referred the
 * user, and shares the app with friends. onActivityCreated reads the registration ID and either
 * leaves for the playlist page or binds the views through linkToUI. Clicks go through onClick to
 * create, confirm, referAFriend or email. create and confirm check for non-empty input, hide the
 * keyboard, send a JSON request through GetJsonAsync behind a modal progress dialog, and turn the
 * server's "result" string into a toast or an error dialog. The invite code and the
 * hide-who-referred flag persist in SharedPreferences, which later openings of the screen read.
 */
package com.ixdetia.africanmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;
import com.ixdetia.africanmusic.shared.MyBaseFragment;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferFragment extends MyBaseFragment {
	private View rootView;
	private ScrollView sv;
	/**
	 * Keeps 0 when Commun.getIDInTable throws; the value is then compared with the default user
	 * constant and sent with the count and referrer requests.
	 */
	private int regID = 0;
	/**
	 * Set in onActivityCreated; every async callback, dialog and toast depends on it, so no
	 * handler can run before it is assigned.
	 */
	private Activity myAc = null;
	private EditText createInviteCode;
	private EditText whoReferred;
	private LinearLayout inviteCodeExists;
	private LinearLayout inviteCodeNotExists;
	private TextView actualInviteCode;
	private TextView youHaveReferred;
	private TextView nbrPts;
	private TextView inviteCodeExplanation;
	private LinearLayout whoReferredContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
		// attachToRoot is false because the framework attaches the returned view to the container
		// itself; the view is kept so linkToUI can find children in it later.
		rootView = inflater.inflate(R.layout.fragment_refer, container, false);		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		myAc  = this.getActivity();
		// A failing lookup is swallowed, so regID keeps its previous value (0 on first creation)
		// and decides the branch below.
		try{
		    regID = Commun.getIDInTable(myAc);
		}catch(Exception e){
		    //not a problem
		}
		
		// Users with the default ID get a toast and are sent away without linkToUI running, so
		// none of the view fields are bound on this path.
		if(regID == Commun.DEFAULT_USER_AFROBEAT_ANDROID){
		    Toast.makeText(myAc, myAc.getString(R.string.notYetAvailableOnYourDevice), Toast.LENGTH_LONG).show();
		    goToPlaylist();
		}else{
		    linkToUI();
		}
	}
	
    /**
     * Casts the host to SlidingMenuActivity, so this fragment must be hosted by that activity or
     * the cast throws ClassCastException.
     */
    public void goToPlaylist(){
        ((SlidingMenuActivity) myAc).displayView(Commun.FRAGMENT_PAGE_PLAYLIST);
    }
	
	/**
	 * Must run after onCreateView has stored rootView; the two show/hide calls below read the
	 * fields bound here, so the binding has to come first.
	 */
	public void linkToUI(){
		createInviteCode = (EditText) rootView.findViewById(R.id.refer_createinvitecode);
		whoReferred = (EditText) rootView.findViewById(R.id.refer_whoreferred);
		inviteCodeExists = (LinearLayout) rootView.findViewById(R.id.refer_invitecodeexists);
		inviteCodeNotExists = (LinearLayout) rootView.findViewById(R.id.refer_invitecodenotexists);
		actualInviteCode = (TextView) rootView.findViewById(R.id.refer_actualinvitecode);
		youHaveReferred = (TextView) rootView.findViewById(R.id.refer_youhavereferred);
		nbrPts = (TextView) rootView.findViewById(R.id.refer_nbrOfPoints);
		inviteCodeExplanation = (TextView) rootView.findViewById(R.id.refer_invitecodeexplanation);
		whoReferredContainer = (LinearLayout) rootView.findViewById(R.id.refer_whoreferredcontainer);
		
		showOrHideInviteCode();
		
		handleWhoReferredContainer();
		
        // The scroll view's visibility is set here, after the panels inside it have been chosen.
        sv = (ScrollView) rootView.findViewById(R.id.scrollViewRefer);
        sv.setVisibility(View.VISIBLE);
        // Posting defers the scroll until after the pending layout pass; a scrollTo made before
        // layout could be lost because the content has no height yet.
        sv.post(new Runnable() {
            public void run() {
                sv.scrollTo(0, 100); // This will scroll it down a little bit from the top.        
            }
        });
	}

	/**
	 * An empty string is the preference default and means no code is stored. In that case only the
	 * creation panel is made visible. Otherwise the code is shown, the counts are fetched, and the
	 * existing-code panel is shown. Neither panel is hidden here, so create hides the creation
	 * panel itself before calling this again.
	 */
	public void showOrHideInviteCode(){
	    String invCode = getInviteCode();
	    if(invCode.equals("")){
	        inviteCodeNotExists.setVisibility(View.VISIBLE);
        }else{
            actualInviteCode.setText(invCode);
            showOrHideNumberFriendsReferred();
            inviteCodeExists.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Asks the server for how many people this registration referred and how many points it has.
	 * Both labels stay hidden unless the reply holds meaningful values.
	 */
	public void showOrHideNumberFriendsReferred(){

      try{
  		new GetJsonAsync() {
  
            protected void onPostExecute(JSONObject result) {
                
                try {
                    // The count is shown only when a reply exists and is neither "0" nor "-100",
                    // the value create treats as an error. For example, "3" fills the referred
                    // text with 3, hides the explanation and shows the text.
                    String tmpRes = proceedJSONResult(result, "result");
                    if(tmpRes != null && !tmpRes.equals("0") && !tmpRes.equals("-100")){
                        youHaveReferred.setText(myAc.getString(R.string.youHaveReferredPerson,tmpRes));
                        inviteCodeExplanation.setVisibility(View.GONE);
                        youHaveReferred.setVisibility(View.VISIBLE);
                    }
                    // This is reached only if the "result" key was present; a missing key throws
                    // JSONException first, and the catch below leaves both labels hidden.
                    tmpRes = proceedJSONResult(result, "points");
                    // Points are shown for any non-null value other than "0", so a reply of "12"
                    // shows the points line with 12.
                    if(tmpRes != null && !tmpRes.equals("0")){
                        nbrPts.setText(myAc.getString(R.string.youHaveXPoints,tmpRes));
                        nbrPts.setVisibility(View.VISIBLE);
                    }
                } catch (ParseException e) {
                    // Nothing to do
                } catch (JSONException e) {
                    // Nothing to do
                }
            }
    
          }.ourExecute(Commun.createGetNumberOfReferredJSONObject(regID),getActivity());
      }catch(JSONException e){
        e.printStackTrace();
      }
	}
	
	/**
	 * The flag defaults to false, so the referrer input shows until confirm gets "1" or "-3" from
	 * the server.
	 */
	public void handleWhoReferredContainer(){
	    if(isWhoReferredHidden()){
	        //hide option
	        whoReferredContainer.setVisibility(View.GONE);
	    }else{
	        //show option
            whoReferredContainer.setVisibility(View.VISIBLE);
	    }
	}
	
	//Begin listeners...
	public void create(View v){
		// creationValidation shows its own dialog on failure, so nothing else happens here when
		// the field is empty.
		if(creationValidation()){
			// Uses the clicked view's window token to close the soft keyboard before the progress
			// dialog appears.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 
				      InputMethodManager.HIDE_NOT_ALWAYS);

              try{        
          		new GetJsonAsync() {
			
            		  // Built when the anonymous task is created and kept as a field, so
            		  // onPreExecute and onPostExecute work on the same dialog instance.
            		  final ProgressDialog proDial= new ProgressDialog(Commun.getRightContextProgressDialog(myAc));
        
              		  protected void onPreExecute() {
        
                                proDial.setTitle(myAc.getApplicationContext().getString(R.string.processing));
                                proDial.setMessage(myAc.getApplicationContext().getString(R.string.pleaseWait));
                                // Not cancelable, so the user cannot interact with the screen
                                // until onPostExecute dismisses the dialog.
                                proDial.setCancelable(false);
                                proDial.setIndeterminate(true);
                                proDial.show();
              
                  }
			
			protected void onPostExecute(JSONObject result) {
			
                          try {
                              // The progress dialog is dismissed before any result handling, so
                              // error dialogs shown below are not stacked under it.
                              if(proDial!= null){
                                  proDial.dismiss();
                              }
                                
                              String tmpRes = proceedJSONResult(result, "result");
                              // A null value means no JSON object came back; the generic error is
                              // shown and return skips the code checks.
                              if(tmpRes == null){
                                  final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                  alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                  alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.somWentWrong));
                                  alertDialog.setIcon(R.drawable.redthumb);
                                  alertDialog.show();
                                  // The message view can be looked up only after show(), because
                                  // the dialog builds its content then; the lookup centers the
                                  // text.
                                  TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                  tv.setGravity(Gravity.CENTER);
                        		  return;
                              }
                              
                              // "1" means success. The code is stored uppercased, the same form
                              // sent in the request, so a typed "abc12" is saved and displayed as
                              // "ABC12".
                              if(tmpRes.equals("1")){
                                    //Successfully created
                                    Toast.makeText(myAc, myAc.getString(R.string.inviteCodeCreated),Toast.LENGTH_LONG).show();
                                    setInviteCode(createInviteCode.getText().toString().toUpperCase());
                                    // The creation panel must be hidden here because
                                    // showOrHideInviteCode only ever makes panels visible.
                                    inviteCodeNotExists.setVisibility(View.GONE);

                                    // commit in setInviteCode has already written the code, so
                                    // this call now finds it non-empty, shows the existing-code
                                    // panel and fetches the counts.
                                    showOrHideInviteCode();
                              }else if(tmpRes.equals("-1")){
                                  //invitation code already exists
                                  final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                  alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                  alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.inviteCodeAlreadyInUse));
                                  alertDialog.setIcon(R.drawable.redthumb);
                                  alertDialog.show();
                                  TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                  tv.setGravity(Gravity.CENTER);

                              }else if(tmpRes.equals("-100")){
                                  // "-100" and every unlisted value below show the same retry
                                  // message.
                                  final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                  alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                  alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.errorOccuredRetry));
                                  alertDialog.setIcon(R.drawable.redthumb);
                                  alertDialog.show();
                                  TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                  tv.setGravity(Gravity.CENTER);

                              }else{
                                final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.errorOccuredRetry));
                                alertDialog.setIcon(R.drawable.redthumb);
                                alertDialog.show();
                                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                tv.setGravity(Gravity.CENTER);
                              }
                              
                          } catch (ParseException e) {
                        	  // A ParseException is only logged; the progress dialog has already
                        	  // been dismissed, so the screen returns to its idle state with no
                        	  // message.
                        	  e.printStackTrace();
                          } catch (JSONException e) {
                    		  e.printStackTrace();
                              // Covers JSONException, such as a reply without a "result" key, with
                              // the same generic error as a missing reply.
                              final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                              alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                              alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.somWentWrong));
                              alertDialog.setIcon(R.drawable.redthumb);
                              alertDialog.show();
                              TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                              tv.setGravity(Gravity.CENTER);
                          }
			}
			
		  }.ourExecute(Commun.createCreateReferrerJSONObject(createInviteCode.getText().toString().toUpperCase()),getActivity());
          }catch(JSONException e){
    		e.printStackTrace();
          }
		}
	}

	public void confirm(View v){
		// Mirrors create: validation, keyboard hiding, a modal progress dialog, then a branch on
		// the server's result code.
		if(whoReferredValidation()){
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 
				      InputMethodManager.HIDE_NOT_ALWAYS);

              try{        
          		new GetJsonAsync() {
			
		            final ProgressDialog proDial= new ProgressDialog(Commun.getRightContextProgressDialog(myAc));
        
            		   protected void onPreExecute() {
        
                                proDial.setTitle(myAc.getApplicationContext().getString(R.string.processing));
                                proDial.setMessage(myAc.getApplicationContext().getString(R.string.pleaseWait));
                                proDial.setCancelable(false);
                                proDial.setIndeterminate(true);
                                proDial.show();
              
                    }
			
			protected void onPostExecute(JSONObject result) {
			
                          try {
                              if(proDial!= null){
                                  proDial.dismiss();
                              }
                                
                              String tmpRes = proceedJSONResult(result, "result");
                              if(tmpRes == null){
                                  final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                  alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                  alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.somWentWrong));
                                  alertDialog.setIcon(R.drawable.redthumb);
                                  alertDialog.show();
                                  TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                  tv.setGravity(Gravity.CENTER);
                        		  return;
                              }
                              
                              if(tmpRes.equals("1")){
                            	    //Referrer successfully added
                                    Toast.makeText(myAc, myAc.getString(R.string.referredAdded),Toast.LENGTH_LONG).show();
                                    // Persisting the flag makes handleWhoReferredContainer hide
                                    // the input on later openings; the next line hides it on the
                                    // current screen.
                                    hideWhoReferred(true);
                                    whoReferredContainer.setVisibility(View.GONE);
                                    
                              }else if(tmpRes.equals("-1")){
                                  //Invalid referrer id/registration
                                  final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                  alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                  alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.invalidReferrer));
                                  alertDialog.setIcon(R.drawable.redthumb);
                                  alertDialog.show();
                                  TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                  tv.setGravity(Gravity.CENTER);

                              }else if(tmpRes.equals("-2")){
                                  final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                  alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                  alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.newCannotReferOld));
                                  alertDialog.setIcon(R.drawable.redthumb);
                                  alertDialog.show();
                                  TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                  tv.setGravity(Gravity.CENTER);

                              }else if(tmpRes.equals("-3")){
                                  //Invitation made more than a month ago
                            	  hideWhoReferred(true);
                                  whoReferredContainer.setVisibility(View.GONE);
                                  final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                  alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                  alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.moreThanAMonth));
                                  alertDialog.setIcon(R.drawable.redthumb);
                                  alertDialog.show();
                                  TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                  tv.setGravity(Gravity.CENTER);

                              }else if(tmpRes.equals("-4")){
                                  final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                  alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                  alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.cannotReferYourself));
                                  alertDialog.setIcon(R.drawable.redthumb);
                                  alertDialog.show();
                                  TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                  tv.setGravity(Gravity.CENTER);

                              }else if(tmpRes.equals("-100")){
                                  final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                  alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                  alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.errorOccuredRetry));
                                  alertDialog.setIcon(R.drawable.redthumb);
                                  alertDialog.show();
                                  TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                  tv.setGravity(Gravity.CENTER);

                              }else{
                                final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                                alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                                alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.errorOccuredRetry));
                                alertDialog.setIcon(R.drawable.redthumb);
                                alertDialog.show();
                                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                                tv.setGravity(Gravity.CENTER);
                              }
                              
                          } catch (ParseException e) {
                        	  e.printStackTrace();
                          } catch (JSONException e) {
                    		  e.printStackTrace();
                              final AlertDialog alertDialog = new AlertDialog.Builder(myAc).create();
                              alertDialog.setTitle(myAc.getApplicationContext().getString(R.string.error));
                              alertDialog.setMessage(myAc.getApplicationContext().getString(R.string.somWentWrong));
                              alertDialog.setIcon(R.drawable.redthumb);
                              alertDialog.show();
                              TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                              tv.setGravity(Gravity.CENTER);
                          }
			}
			
		  }.ourExecute(Commun.createMyFriendReferredMeJSONObject(regID, whoReferred.getText().toString().toUpperCase()),getActivity());
          }catch(JSONException e){
    		e.printStackTrace();
          }
		}
	}

	public void referAFriend(View v){
	    // The base share text is always sent; the second line is added only when an invite code is
	    // stored.
	    String whatToSay = getActivity().getApplicationContext().getString(R.string.smsMessage1);
	    
	    String invCode = getInviteCode();
	    if(invCode != null && !invCode.equals("")){
	        // With a stored code "ABC12", the text becomes the first message, a newline, then the
	        // second message formatted with ABC12.
	        whatToSay += "\n" + getActivity().getApplicationContext().getString(R.string.smsMessage2,invCode);
	    }
	    
        // ACTION_SEND with plain text and a blank subject; the chooser lets the user pick any app
        // that accepts shared text.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendIntent.putExtra(Intent.EXTRA_TEXT, whatToSay);
        startActivity(Intent.createChooser(sendIntent,getActivity().getApplicationContext().getString(R.string.referShare)));
    }
	
    public void email(final View v){
        // Starts RecommendToFriendActivity with no extras; the clicked view is not used.
        Intent recommendIntent = new Intent(myAc.getApplicationContext(),RecommendToFriendActivity.class);
    
        startActivity(recommendIntent);
    }
    
	@Override
	public void onClick(View v) {
		// Dispatches by view id to the four listeners; ids not listed are ignored. This only works
		// if the fragment is registered as the click listener of those views.
		switch(v.getId()){
			case R.id.refer_create :
				create(v);
				break;
			case R.id.refer_confirm :
				confirm(v);
				break;
			case R.id.refer_button :
				referAFriend(v);
				break;
			case R.id.refer_email :
				email(v);
				break;
			default :
				break;
		}		
	}
	//End Listeners...

	//Begin Utilitaries...
    public String proceedJSONResult(JSONObject jsonObj,String key) throws JSONException{
      // A null object gives null, which callers treat as "no response". A missing key makes
      // getString throw JSONException, which callers handle separately.
      if(jsonObj != null){
        return jsonObj.getString(key);
      }
      return null;
    }
	
	//Validations...
 
	//Action creation. Verify present state...
	private boolean creationValidation(){
		// The dialog is built on every call but shown only when validation fails. Only an empty
		// field fails, so a code of spaces passes.
		boolean result = true;
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(getActivity().getApplicationContext().getString(R.string.missingData));
		
		// Length is checked without trimming, so any character, whitespace included, counts as
		// input.
		if(createInviteCode.getText().length() ==0) {
			result = false;
			alertDialog.setMessage(getActivity().getApplicationContext().getString(R.string.inviteCodeCannotBeEmpty));
		}

    	if (!result) {
    		alertDialog.show();
    	}
		return result;
	}

	private boolean whoReferredValidation(){
		// Same pattern as creationValidation, applied to the referrer field with its own message.
		boolean result = true;
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(getActivity().getApplicationContext().getString(R.string.missingData));

		if(whoReferred.getText().length() ==0) {
			result = false;
			alertDialog.setMessage(getActivity().getApplicationContext().getString(R.string.whoReferredCannotBeEmpty));
		}

    	if (!result) {
    		alertDialog.show();
    	}
		return result;
	}
	
	public void setInviteCode(String invCode){
	    // All four preference helpers share the file named by the class's simple name, opened with
	    // mode 0 (private), so they read and write the same store.
	    SharedPreferences prefs = getActivity().getSharedPreferences(ReferFragment.class.getSimpleName(), 0);
	    SharedPreferences.Editor e = prefs.edit();
	    e.putString(Commun.INVITATION_CODE, invCode);
	    // commit writes synchronously, so a read right after this call, like the one create makes
	    // through showOrHideInviteCode, sees the new code.
	    e.commit();
	}
	
	public String getInviteCode(){
	    // Returns the empty string when no code was ever saved, which showOrHideInviteCode and
	    // referAFriend treat as "no code".
	    return getActivity().getSharedPreferences(ReferFragment.class.getSimpleName(), 0).getString(Commun.INVITATION_CODE,"");
	}
	
	public void hideWhoReferred(boolean hide){
	    SharedPreferences prefs = getActivity().getSharedPreferences(ReferFragment.class.getSimpleName(), 0);
	    SharedPreferences.Editor e = prefs.edit();
	    // Written only with true in the shown code, so once set the referrer input stays hidden in
	    // this preference file.
	    e.putBoolean(Commun.HIDE_WHO_REFERRED, hide);
	    e.commit();
	}
	
	public boolean isWhoReferredHidden(){
	    // Defaults to false, so the referrer input is shown until a confirm reply of "1" or "-3"
	    // sets the flag.
	    return getActivity().getSharedPreferences(ReferFragment.class.getSimpleName(), 0).getBoolean(Commun.HIDE_WHO_REFERRED,false);
	}
}
