/*
 * Activity form for sending a contact message with name, email and message text. onCreate
 * configures the action bar and calls setFields, which binds the views, prefills name and email
 * from Commun and wires the send button to send. send validates, hides the keyboard and posts the
 * fields through a GetJsonAsync subclass. That subclass shows a blocking progress dialog, then
 * maps the server's "result" field to a dialog. On success, name and email are stored through
 * Commun and OK leaves the screen through onBackPressed.
 */
package com.ixdetia.africanmusic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class ContactUsActivity extends AppCompatActivity  {

	
	/**
	 * Bound by setFields from onCreate; send, validation and saveNameAndEmail read them
	 * afterwards.
	 */
	private TextView email;
	private TextView name;
	private TextView message;
	private Button send;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactus);
		
		// Custom action bar 
		getSupportActionBar().setTitle("  Afrobeat");
		getSupportActionBar().setSubtitle("   " + getApplicationContext().getString(R.string.contactUs));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_abs_icon);
		
		
		// Init the layout
		setFields();
		// Set the color background
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));

	}
	
	
	/**
	 * Uses the decor view's window token, so no particular field has to be passed in; send does
	 * the same steps inline.
	 */
	public void hideKeyBoard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			// The action bar's up arrow, enabled in onCreate, behaves like Back; other items go to
			// the superclass.
			case android.R.id.home: onBackPressed(); return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	public void setFields()
	{
		// Get fields
		email = (TextView) findViewById(R.id.contactus_email);
		name = (TextView) findViewById(R.id.contactus_name);
		message = (TextView) findViewById(R.id.contactus_message);
		send = (Button) findViewById(R.id.contactus_send);
		
		// Init fields
		email.setText(Commun.getEmail(this));
		name.setText(Commun.getName(this));
		
		// Listener to action
        send.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
                // Every tap runs send, which re-validates the fields each time.
                send();
            }
		});
	}
	
	
    /*
     * Send contact message
     */
    public void send()
    {
    	// Nothing is sent unless validation passes; validation shows its own dialog on failure.
    	if (validation())
    	{
    		// Hide keyboard
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        	
    	    try
    	    {
    	    	// Launch asynch request
    	    	GetJsonAsync getJsonAsync = new GetJsonAsync()
    	    	{
    	    		// Created with the task object, before onPreExecute shows it; it is not
    	    		// cancelable, so the screen stays blocked until onPostExecute dismisses it.
    	    		final ProgressDialog proDial = new ProgressDialog(Commun.getRightContextProgressDialog(ContactUsActivity.this));
    	    		
    	    		// Launch progress dialog
      		        @Override
      		        protected void onPreExecute()
      		        {
      		        	proDial.setTitle(getApplicationContext().getString(R.string.processing));
		    			proDial.setMessage(getApplicationContext().getString(R.string.pleaseWait));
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
      		            	String result = proceedJSONContactUsResult(json);
      		            	// A null result means no JSON arrived and shows the generic error;
      		            	// "true" and "false" have their own dialogs, and any other value shows
      		            	// nothing.
      		            	if (result == null)
      		            	{
      		            		AlertDialog aDial = new AlertDialog.Builder(ContactUsActivity.this).create();
      		            		aDial.setTitle(getApplicationContext().getString(R.string.error));
      		            		aDial.setMessage(getApplicationContext().getString(R.string.somWentWrong));
      		            		aDial.setIcon(R.drawable.redthumb);
      		            		// The message view is looked up only after show(), because
      		            		// AlertDialog creates its views when first shown; earlier the
      		            		// lookup would find no view.
      		            		aDial.show();
      		            		((TextView) aDial.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
      		            	}
      		            	else if (result.equals("true"))
      		            	{
      		            		// Name and email are stored through Commun only on a "true"
      		            		// result, before the dialog appears.
      		            		saveNameAndEmail();     		
      		            		
      		            		AlertDialog aDial = new AlertDialog.Builder(ContactUsActivity.this).create();
      		            		aDial.setTitle(getApplicationContext().getString(R.string.success));
      		            		aDial.setMessage(getApplicationContext().getString(R.string.contactUsMessageReceived));
      		            		aDial.setIcon(R.drawable.thumbsuccess);
      		            		// Not cancelable, so OK is the only way out, and it leaves this
      		            		// screen through onBackPressed.
      		            		aDial.setCancelable(false);
      		            		aDial.setButton("OK",
      		                        new DialogInterface.OnClickListener() {
      		                            public void onClick(DialogInterface dialog, int which) {
      		                               onBackPressed();
      		                            }
      		                        });
      		            		aDial.show();
      		            		((TextView) aDial.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
      		            	}
      		            	else if (result.equals("false"))
      		            	{
      		            		AlertDialog aDial = new AlertDialog.Builder(ContactUsActivity.this).create();
      		            		aDial.setTitle(getApplicationContext().getString(R.string.error));
      		            		aDial.setMessage(getApplicationContext().getString(R.string.messageNotSentRetry));
      		            		aDial.setIcon(R.drawable.redthumb);
      		            		aDial.show();
      		            		((TextView) aDial.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
      		            	}
      		            } catch (ParseException e) {
      		                // A JSON object without "result" makes getString throw; the progress
      		                // dialog is already gone, so the failure is only printed.
      		                e.printStackTrace();
      		            } catch (JSONException e) {
      		                e.printStackTrace();
      		            }
      		        }
    	    	};
    	    	
    	    	// If building the JSON throws JSONException, the catch below prints it and no
    	    	// request is made.
    	    	getJsonAsync.ourExecute(Commun.createContactUsJSONObject(name.getText().toString(), email.getText().toString(), message.getText().toString()), this);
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
    	// Checks run name, email, message in that order and stop at the first failure, so only one
    	// reason is shown; the dialog appears only when a check fails.
    	boolean result = true;
    	AlertDialog aDial = new AlertDialog.Builder(this).create();
		aDial.setTitle(getApplicationContext().getString(R.string.missingData));
		
		if (name.getText().length() == 0) {
			aDial.setMessage(getApplicationContext().getString(R.string.nameErr));
			result = false;
		}
		else if (!email.getText().toString().matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")) {
			aDial.setMessage(getApplicationContext().getString(R.string.emailErr));
			result = false;
		}
		else if (message.getText().length() == 0) {
			aDial.setMessage(getApplicationContext().getString(R.string.messageErr));
			result = false;
		}

		if (!result)
    		aDial.show();
    	
    	return result;
    }
	
    
    /*
     * Parse the JSON 
     */
    public String proceedJSONContactUsResult(JSONObject json) throws JSONException
    {
    	String result = null;
        // Returns null for a null json instead of throwing, which onPostExecute treats as the
        // generic error.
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
		Commun.setEmail(this, email.getText().toString());	
		// Save name on phone
		Commun.setName(this, name.getText().toString());	
	}
		
}
