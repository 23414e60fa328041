/*
 * Collects the user's name and a friend's name and email, checks them, and sends a recommendation
 * request that also carries a stored invitation code. When Send is clicked, validation() stops at
 * the first bad field and shows a dialog for it. Otherwise the keyboard is hidden and an async
 * task runs: it shows a progress dialog first, and when it finishes it turns the JSON reply into a
 * status string through proceedJSONRecommendToFriendResult. The status "1" stores the name and
 * shows a success dialog whose OK button goes back. A null or "0" status shows an error dialog.
 */
package com.ixdetia.africanmusic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendToFriendActivity extends AppCompatActivity {
	private TextView myName, myFriendName, myFriendEmail;
	private Button send;

	@Override
	public void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommendtofriend);
		getSupportActionBar().setTitle("Afrobeat");
		getSupportActionBar().setSubtitle(getApplicationContext().getString(R.string.recommendToMyFriend));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must run after setContentView, because setFields looks views up with findViewById and
		// needs the inflated layout.
		setFields();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));
	}

	@Override
	public boolean
	onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate is reported as android.R.id.home and is handled
			// like the back button.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void
	setFields()
	{
		myName = (TextView) findViewById(R.id.myNameRecommendFriend);
		myFriendName = (TextView) findViewById(R.id.friendNameRecommendFriend);
		myFriendEmail = (TextView) findViewById(R.id.friendEmailRecommendFriend);
		send = (Button) findViewById(R.id.messagesendRecommendFriend);

		// Prefills the stored name; saveName writes the edited name back only after a successful
		// send.
		myName.setText(Commun.getName(this));
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if(validation())
				{
					// Hide Keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					try {
						// The preferences file is named after ReferFragment's simple class name,
						// so it must match the file where the invitation code is written, or the
						// default value is sent.
						SharedPreferences preferences = getSharedPreferences(ReferFragment.class.getSimpleName(), Context.MODE_PRIVATE);
						String inviteCode = preferences.getString(Commun.INVITATION_CODE, "");

						new GetJsonAsync(){
							// Kept as a field of the anonymous task so that onPreExecute and
							// onPostExecute work on the same dialog instance.
							ProgressDialog proDial = new ProgressDialog(Commun.getRightContextProgressDialog(RecommendToFriendActivity.this));
							@Override
							protected void
							onPreExecute()
							{
								proDial.setTitle(getApplicationContext().getString(R.string.processing));
								proDial.setMessage(getApplicationContext().getString(R.string.pleaseWait));
								// A non-cancelable dialog cannot be dismissed with back while the
								// request is running.
								proDial.setCancelable(false);
								proDial.setIndeterminate(true);
								proDial.show();
							}


							@Override
							protected void
							onPostExecute(JSONObject jobj)
							{
								try {
									if (proDial != null)
									{
										proDial.dismiss();
									}
									String success = proceedJSONRecommendToFriendResult(jobj);

									// A null status means no JSON object arrived. A string other
									// than "0" or "1" matches neither branch, so no dialog is
									// shown.
									if (success == null || success.equals("0")) {
										AlertDialog alertDialog = new AlertDialog.Builder(RecommendToFriendActivity.this).create();
										alertDialog.setTitle(getApplicationContext().getString(R.string.error));
										alertDialog.setMessage(getApplicationContext().getString(R.string.somWentWrong));
										alertDialog.setIcon(R.drawable.redthumb);
										alertDialog.show();
										//make textview of message to center
										TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
										// The message view is looked up only after show(), so that
										// the centering applies to the displayed dialog.
										textView.setGravity(Gravity.CENTER);
									} else if (success.equals("1")) {
										saveName();
										AlertDialog alertDialog = new AlertDialog.Builder(RecommendToFriendActivity.this).create();
										alertDialog.setTitle(getApplicationContext().getString(R.string.success));
										alertDialog.setMessage(getApplicationContext().getString(R.string.messageSentToYourFriend));
										alertDialog.setIcon(R.drawable.thumbsuccess);
										alertDialog.setButton("OK", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which) {
												onBackPressed();
											}
										});
										// Without a cancel, the user must press OK, which also
										// leaves this screen.
										alertDialog.setCancelable(false);
										alertDialog.show();
										//make textview of message to center
										TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
										textView.setGravity(Gravity.CENTER);
									}
								}catch (ParseException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}.ourExecute(Commun.createRecommendToFriendJSONObject(myName.getText().toString(), myFriendName.getText().toString(), myFriendEmail.getText().toString(), inviteCode), RecommendToFriendActivity.this);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}


	/**
	 * Tests the fields in order and reports only the first failure. For example, an empty name
	 * together with a bad email shows only the name error.
	 */
	public boolean validation()
	{
		boolean isValid = false;
		AlertDialog alertDialog;

		//set up the error message dialog

		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getApplicationContext().getString(R.string.missingData));

		if(myName.getText().length() == 0)
		{
			alertDialog.setMessage(getApplicationContext().getString(R.string.nameErr));
		}
		else if(myFriendName.getText().length() == 0)
		{
			alertDialog.setMessage(getApplicationContext().getString(R.string.friendNameErr));
		}
		else if(!myFriendEmail.getText().toString().matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"))
		{
			alertDialog.setMessage(getApplicationContext().getString(R.string.friendEmailErr));
		}
		else{
			isValid = true;
		}
		if(!isValid)
		{
			// show it
			alertDialog.show();
		}
		return isValid;

	}
	public String proceedJSONRecommendToFriendResult(JSONObject jobj) throws JSONException {
		if (jobj != null) {
			// A missing or non-boolean "result" reads as false, so the caller shows its error dialog.
			return Commun.booltoString(jobj.optBoolean("result"));

		} else {
			return null;
		}

	}
	public void saveName(){
		Commun.setName(this, myName.getText().toString());
	}
}
