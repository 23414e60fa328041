package com.ixdetia.africanmusic;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;
import com.ixdetia.africanmusic.shared.UserAccount;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main goal of this Activity is to register the user
 */
public class RegistrationActivity extends AppCompatActivity {
    private static final String TAG = "RegistrationActivity";

    //Layout variables
    private LinearLayout registrationFirstPart;
    private LinearLayout registrationSecondPart;
    private CountryCodePicker cp;

    private EditText phoneNumberEditText;
    private TextView phoneNumberTextview;
    private EditText pinCode;

    private TextView registrationExplication;

    private FirebaseAuth fbAuth;

    /**
     * Kept in the preferences by onCodeSent and read back by initUI, so a reopened PIN step can
     * still validate the code sent earlier.
     */
    private String phoneVerificationId;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    private PhoneAuthProvider.ForceResendingToken resendToken;

    private String phoneNumber;//of the user with country code
    /**
     * Null means no verification is pending: initUI then shows the number entry, otherwise the PIN
     * entry.
     */
    private String countryCodeName; //ex : FR for France

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requesting feature of no title on action bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_registration);


        getSupportActionBar().setTitle("  Afrobeat");
        getSupportActionBar().setSubtitle("   "+ getApplicationContext().getString(R.string.registering));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //show the actionbar home
        getSupportActionBar().setDisplayShowHomeEnabled(true); //show the actionbar home
        getSupportActionBar().setIcon(R.drawable.ic_abs_icon);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#982415")));

        //initialize Firebase auth
        fbAuth = FirebaseAuth.getInstance();
        fbAuth.useAppLanguage();

        initUI();
        Commun.requestID(this);
    }


    /**
     * Switches the screen between two states based on the stored country code name. It is also
     * called from reset() and onCodeSent, so it must work when called again on an existing screen.
     */
    public void initUI(){
        //Here we initialize the different views of the layouts
        registrationExplication = (TextView) findViewById(R.id.registration_explication);
        registrationFirstPart = (LinearLayout) findViewById(R.id.registration_firstpart);
        cp = (CountryCodePicker) findViewById(R.id.registration_countrycode);
        phoneNumberEditText = (EditText) findViewById(R.id.registration_phonenumber);
        registrationSecondPart = (LinearLayout) findViewById(R.id.registration_secondpart);
        phoneNumberTextview = (TextView) findViewById(R.id.registration_phonenumber_readonly);
        pinCode = (EditText) findViewById(R.id.registration_pinCode);

        // Both parts are hidden first so that, on a repeat call, only the part chosen below stays
        // visible.
        registrationFirstPart.setVisibility(View.GONE);
        registrationSecondPart.setVisibility(View.GONE);

        // Written by onCodeSent, and set back to null by reset() and by a successful sign-in.
        countryCodeName = Commun.getCountryCodeName(RegistrationActivity.this);

        cp.changeLanguage(Commun.getLocaleForCountryPicker());
        cp.setCountryForNameCode(cp.getSelectedCountryNameCode());

        // Clears any PIN left over from an earlier attempt when the screen state changes.
        pinCode.setText("");

        if(countryCodeName == null){
            registrationExplication.setVisibility(View.VISIBLE);

            cp.setCcpClickable(true);
            registrationFirstPart.setVisibility(View.VISIBLE);
        } else {
            registrationExplication.setVisibility(View.GONE);

            cp.setCountryForNameCode(countryCodeName);
            // The picker is locked so the PIN step stays tied to the country the code was sent
            // for.
            cp.setCcpClickable(false);
            phoneVerificationId = getSharedPreferences(TAG, MODE_PRIVATE).getString("verification_id", null);

            // Shows the number as typed, without the country code, because onCodeSent stores only
            // the edit text content.
            phoneNumberTextview.setText(Commun.getPhoneNumber(RegistrationActivity.this));
            // continueRegistration sends the number from the edit text, also when reopened.
            phoneNumberEditText.setText(phoneNumberTextview.getText());

            registrationSecondPart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method is triggered by a button click, we start the registration progress by sending an
     * sms to the phone ur user entered
     */
    public void register(View v){
        // Only an empty field is rejected; blank or badly formatted numbers reach Firebase and end
        // in onVerificationFailed.
        if(phoneNumberEditText.getText().toString().equals("")){
            Toast.makeText(RegistrationActivity.this,
                    getApplicationContext().getString(R.string.enterPhoneNumber),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A fresh callbacks object is built for each request, and it captures this activity's
        // views.
        setUpVerificationCallbacks();

        try{
            // The number is built as "+" + country code + typed digits, e.g. "33" and "612345678"
            // give "+33612345678". The 60 seconds is how long Firebase waits for SMS
            // auto-retrieval.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                    "+"+cp.getFullNumber()+phoneNumberEditText.getText().toString(),         // Phone number to verify
                    60,                 // Timeout duration
                    TimeUnit.SECONDS,   // Unit of timeout
                    RegistrationActivity.this,  // Activity (for callback binding)
                    verificationCallbacks);        // OnVerificationStateChangedCallbacks
        } catch(Exception e){
            // Any exception thrown synchronously by verifyPhoneNumber lands here and gets this
            // same message.
            Toast.makeText(RegistrationActivity.this,
                    getApplicationContext().getString(R.string.verificationFailedNoPlaySotre),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method is triggered by a button click, we validate the pinCode
     */
    public void validate(View v){
        if(pinCode.getText().toString().equals("")){
            Toast.makeText(RegistrationActivity.this,
                    getApplicationContext().getString(R.string.enterPinCode),
                    Toast.LENGTH_LONG).show();
            return;
        }

        String verificationCode = pinCode.getText().toString();
        // The verification id comes from onCodeSent; the PIN is checked by Firebase, not locally.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(phoneVerificationId, verificationCode);
        signInWithPhoneAuthCredential(credential);
    }

    /**
     * This method is triggered by a button click, we reset all the values
     */
    public void reset(View v){
        // Clearing all three values makes countryCodeName null, so initUI goes back to the
        // number-entry step.
        Commun.setCountryCode(RegistrationActivity.this, null);
        Commun.setCountryCodeName(RegistrationActivity.this, null);
        Commun.setPhoneNumber(RegistrationActivity.this, null);

        initUI();
    }

    private void setUpVerificationCallbacks(){
        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.

                signInWithPhoneAuthCredential(credential);
            }

            // The toast is shown for every failure; only the quota case also notifies the server.
            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.

                Toast.makeText(RegistrationActivity.this,
                        getApplicationContext().getString(R.string.verificationFailed),
                        Toast.LENGTH_LONG).show();

                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    Log.d(TAG, "Invalid credential: "
                            + e.getLocalizedMessage());
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Log.d(TAG, "SMS Quota exceeded.");
                    // Fire-and-forget request; its result is ignored.
                    sendEmailToAdminsSMSQuotaExceeded();
                }
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.

                // Save verification ID and resending token so we can use them later
                getSharedPreferences(TAG, MODE_PRIVATE).edit().putString("verification_id", verificationId).commit();
                resendToken = token;

                //Then we put the user phone in the local preferences
                Commun.setCountryCode(RegistrationActivity.this, cp.getSelectedCountryCode());
                Commun.setCountryCodeName(RegistrationActivity.this, cp.getSelectedCountryNameCode());
                Commun.setPhoneNumber(RegistrationActivity.this, phoneNumberEditText.getText().toString());

                // countryCodeName is now set, so initUI switches to the PIN step. Because the
                // values are persisted, the PIN step is also shown when the activity is opened
                // again.
                initUI();
            }
        };
    }


    /**
     * Reached both from a manually entered PIN and from instant or auto-retrieved verification. On
     * failure, only an invalid code produces a message; other errors are silent.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        fbAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            //We have to reset the local values of the phone
                            Commun.setCountryCode(RegistrationActivity.this, null);
                            // After this, initUI would return to number entry.
                            // continueRegistration reads the number from the views, not from these
                            // preferences, so clearing them first does not change what is sent.
                            Commun.setCountryCodeName(RegistrationActivity.this, null);
                            Commun.setPhoneNumber(RegistrationActivity.this, null);

                            //At this stage the user is registered in Firebase, we can get its ID
                            FirebaseUser user = task.getResult().getUser();
                            final String uid = user.getUid();

                            // true forces a token refresh, so the server receives a freshly issued
                            // ID token.
                            user.getIdToken(true)
                                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        public void onComplete(Task<GetTokenResult> task) {
                                            if (task.isSuccessful()) {
                                                //We get the token validation
                                                String idToken = task.getResult().getToken();

                                                continueRegistration(idToken, uid);
                                            } else {
                                                // Handle error -> task.getException();
                                                Toast.makeText(RegistrationActivity.this,
                                                        getApplicationContext().getString(R.string.verificationFailed),
                                                Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });

                        } else {
                            // Sign in failed
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                Toast.makeText(RegistrationActivity.this,
                                        getApplicationContext().getString(R.string.pinCodeInvalid),
                                Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * To handle the back button of the action bar
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // finish() is called after onBackPressed so the activity closes even if the back
                // handling does not finish it.
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the phone number, Firebase ID token and uid to the server, then stores the account the
     * server returns.
     */
    private void continueRegistration(String idToken, String uidFirebase){
        try {
            GetJsonAsync task = new GetJsonAsync() {
                protected void onPostExecute(JSONObject result) {
                    try {

                        // A null result and a result with "errorCode" both end in the generic
                        // error dialog; nothing is stored.
                        if(result == null){
                            Commun.somethingWeirdHappened(RegistrationActivity.this, null);

                        } else if(result.has("errorCode")){
                            int errorCode = result.getInt("errorCode");
                            // The server code is appended to the message, e.g. errorCode 4 gives
                            // "(srv code 4)".
                            Commun.somethingWeirdHappened(RegistrationActivity.this, null, "(srv code "+errorCode+")");

                        } else {
                            UserAccount userAccount =
                                    Commun.proceedJSONrequestIDResult(result);

                            //We must destroy the GCM id if it is different
                            if(Commun.getIDInTable(RegistrationActivity.this) != userAccount.userID)
                            {
                                // When the stored user id differs from the one the server
                                // returned, an empty registration id is stored. This keeps the old
                                // id from staying attached to a different account.
                                Commun.storeRegistrationId(
                                        Commun.getGCMPreferences(RegistrationActivity.this),
                                        RegistrationActivity.this, "");
                            }

                            //We record in shared preferences
                            Commun.persistUserAccountDetails(userAccount,
                                    RegistrationActivity.this);

                            // Set only after the account details are persisted, and only on this
                            // success branch.
                            Commun.setPhoneNumberRegistered(RegistrationActivity.this, true);

                            Toast.makeText(RegistrationActivity.this,
                                    getApplicationContext().getString(R.string.phoneRegistered),
                                    Toast.LENGTH_LONG).show();

                            // The screen is left only on success; on errors the user stays here.
                            onBackPressed();
                        }

                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            //Here arg1 is the country code (ex: for France is 33)
            //Here args2 is the phone number
            //Here args3 is the idToken returned by Firebase after authentication
            //Here args4 is the id of the account
            String[] args = {cp.getFullNumber(), phoneNumberEditText.getText().toString(),
                    idToken, uidFirebase};
            // The argument order must match createContinueRegistrationJSONObject: country code,
            // number, token, uid.
            task.ourExecute(Commun.createContinueRegistrationJSONObject(args[0], args[1], args[2], args[3]), this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendEmailToAdminsSMSQuotaExceeded(){
        try {
            // No onPostExecute override, so the server response is ignored.
            GetJsonAsync task = new GetJsonAsync() {};
            task.ourExecute(Commun.createSMSQuotaExceededJSONObject(), this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
