/*
 * Fragment form for requesting a DJ booking. onCreateView binds the five text fields and prefills
 * name and email from Commun. A click on the book button goes through onClick to book, which runs
 * validation, folds venue, date and details into one text, and sends it with name and email
 * through GetJsonAsync. The anonymous task shows a progress dialog while running, and in
 * onPostExecute maps the server's "result" field to a success or error dialog; on success the name
 * and email are stored through Commun and, once OK is pressed, the three event fields are cleared.
 */
package com.ixdetia.africanmusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;
import com.ixdetia.africanmusic.shared.MyBaseFragment;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDJFragment extends MyBaseFragment {


	private TextView name;
	private TextView email;
	private TextView place;
	private TextView date;
	private TextView message;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_bookdj, container, false);
		
		name = (TextView) rootView.findViewById(R.id.book_name);
		email = (TextView) rootView.findViewById(R.id.book_email);
		place = (TextView) rootView.findViewById(R.id.book_venuecity);
		date = (TextView) rootView.findViewById(R.id.book_venuedate);
		message = (TextView) rootView.findViewById(R.id.book_venuedetails);
				
		// Init fields
		email.setText(Commun.getEmail(getActivity()));
		name.setText(Commun.getName(getActivity()));
        
        return rootView;
	}

	
	@Override
	public void onClick(View v)
	{
		// Only the book button is handled; clicks from any other view fall to the empty default
		// and do nothing.
		switch (v.getId())
		{
			case R.id.book_bookbutton: book(v); break;
			default : {}
		}		
	}
	
    /*
     * Send booking request
     */
    public void book(View v)
    {
    	// The activity is captured once in a final local so the anonymous task below can use it
    	// for dialogs and strings when it finishes.
    	final Activity self = getActivity();
    	if (validation())
    	{
    		// Hide keyboard
    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        	
    	    // With venue Lagos, date Saturday and details Wedding party, the combined text is
    	    // "Event location : Lagos\nEvent date : Saturday\n\nWedding party"; it goes out as the
    	    // third argument next to name and email.
    	    try
    	    {
    	    	// Construct secondary message
    	    	String secondMess = "Event location : " + place.getText().toString() + 
    	    						"\nEvent date : " + date.getText().toString() + "\n\n" +
    	    						message.getText().toString();
    	    	
    	    	// Launch asynch request
    	    	GetJsonAsync getJsonAsync = new GetJsonAsync()
    	    	{
    	    		// Built when the task object is created, so it exists before onPreExecute
    	    		// shows it; it is not cancelable, so the user waits until onPostExecute
    	    		// dismisses it.
    	    		final ProgressDialog proDial = new ProgressDialog(Commun.getRightContextProgressDialog(self));
    	    		
    	    		// Launch progress dialog
      		        @Override
      		        protected void onPreExecute()
      		        {
      		        	proDial.setTitle(self.getApplicationContext().getString(R.string.processing));
		    			proDial.setMessage(self.getApplicationContext().getString(R.string.pleaseWait));
		    			proDial.setCancelable(false);
		    			proDial.setIndeterminate(true);
		    			proDial.show();
      		        }
							
      		        /*
      		         * Here we parse the result and show a success or error message.
      		         */
      		        @Override
      		        protected void onPostExecute(JSONObject json)
      		        {
      		            try {
							
      		            	// Stop dialog
      		            	if (proDial != null)
      		            		proDial.dismiss();
      		            	
      		            	// Get the result and display a proper message
      		            	String result = proceedJSONBookDJResult(json);
      		            	// A null result (no JSON came back) gives the generic error; "true"
      		            	// and "false" get their own dialogs, and any other string shows no
      		            	// dialog at all.
      		            	if (result == null)
      		            	{
      		            		AlertDialog aDial = new AlertDialog.Builder(self).create();
      		            		aDial.setTitle(self.getApplicationContext().getString(R.string.error));
      		            		aDial.setMessage(self.getApplicationContext().getString(R.string.somWentWrong));
      		            		aDial.setIcon(R.drawable.redthumb);
      		            		// show() must come before the message view is looked up for
      		            		// centring, because AlertDialog builds its views when it is first
      		            		// shown.
      		            		aDial.show();
      		            		((TextView) aDial.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
      		            	}
      		            	else if (result.equals("true"))
      		            	{
      		            		// Name and email are stored through Commun only on a "true"
      		            		// result, before the dialog appears.
      		            		saveNameAndEmail();	    								
      		            		AlertDialog aDial = new AlertDialog.Builder(self).create();
      		            		aDial.setTitle(self.getApplicationContext().getString(R.string.success));
      		            		aDial.setMessage(self.getApplicationContext().getString(R.string.bookDJMessageReceived));
      		            		aDial.setIcon(R.drawable.thumbsuccess);
      		            		aDial.setCancelable(false);
      		            		aDial.setButton("OK",
      		                        new DialogInterface.OnClickListener() {
      		                            public void onClick(DialogInterface dialog, int which) {
      		                               // Only place, date and message are emptied; name and
      		                               // email stay for the next booking.
      		                               clearfields();
      		                            }
      		                        });
      		            		aDial.show();
      		            		((TextView) aDial.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
      		            	}
      		            	else if (result.equals("false"))
      		            	{
      		            		AlertDialog aDial = new AlertDialog.Builder(self).create();
      		            		aDial.setTitle(self.getApplicationContext().getString(R.string.error));
      		            		aDial.setMessage(self.getApplicationContext().getString(R.string.messageNotSentRetry));
      		            		aDial.setIcon(R.drawable.redthumb);
      		            		aDial.show();
      		            		((TextView) aDial.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
      		            	}
      		            } catch (ParseException e) {
      		                // A json without a "result" key makes getString throw; the progress
      		                // dialog was already dismissed, so the error is only printed and
      		                // nothing is shown.
      		                e.printStackTrace();
      		            } catch (JSONException e) {
      		                e.printStackTrace();
      		            }
      		        }
    	    	};
    	    	
    	    	// createBookDJJSONObject can throw JSONException, caught below, in which case no
    	    	// request is sent and no dialog is shown.
    	    	getJsonAsync.ourExecute(Commun.createBookDJJSONObject(name.getText().toString(), email.getText().toString(), secondMess), getActivity());
    	    	
    	    }
            catch (JSONException e) {
                e.printStackTrace();
            }
    	} 
    }
	
    /*
     * Field check-up
     */
    public boolean validation()
    {
    	// Fields are checked in form order and the else-if chain stops at the first problem, so
    	// the dialog names only one missing field; it is shown only when a check fails.
    	boolean result = true;
    	AlertDialog aDial = new AlertDialog.Builder(getActivity()).create();
		aDial.setTitle(getActivity().getApplicationContext().getString(R.string.missingData));
		
		if (name.getText().length() == 0) {
			aDial.setMessage(getActivity().getApplicationContext().getString(R.string.nameErr));
			result = false;
		}
		else if (!email.getText().toString().matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")) {
			aDial.setMessage(getActivity().getApplicationContext().getString(R.string.emailErr));
			result = false;
		}
		else if (place.getText().length() == 0) {
			aDial.setMessage(getActivity().getApplicationContext().getString(R.string.venuePlaceErr));
			result = false;
		}
		else if (date.getText().length() == 0) {
			aDial.setMessage(getActivity().getApplicationContext().getString(R.string.venueDateErr));
			result = false;
		}
		else if (message.getText().length() == 0) {
			aDial.setMessage(getActivity().getApplicationContext().getString(R.string.venuedetailsErr));
			result = false;
		}

		if (!result)
    		aDial.show();
    	
    	return result;
    }
	
    
    /*
     * Parse the JSON 
     */
    public String proceedJSONBookDJResult(JSONObject json) throws JSONException
    {
    	String result = null;
        // A null json yields null rather than an exception; a json without "result" throws
        // JSONException to the caller.
        if (json != null)
        	result = json.getString("result");
        
        return result ;
    }

    
    /*
     * Save the name and the email address
     */
    public void saveNameAndEmail()
	{
		// Save email on phone
		Commun.setEmail(getActivity(), email.getText().toString());	
		// Save name on phone
		Commun.setName(getActivity(), name.getText().toString());
	}
    
    
    /*
     * Clear the 3 fields
     */
    public void clearfields()
	{
    	place.setText("");
    	date.setText("");
		message.setText("");
	}
}
