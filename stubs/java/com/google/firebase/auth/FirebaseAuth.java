// Stand-in for Firebase Authentication (firebase-auth, not served here): signs in when the credential's
// code is the one PhoneAuthProvider sent for its verification id.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    String languageCode = "en"; // of the SMS

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public void useAppLanguage() { languageCode = Locale.getDefault().getLanguage(); }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String[] session = PhoneAuthProvider.session(credential.verificationId);
        if (session == null || !session[1].equals(credential.smsCode)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."));
        }
        return Tasks.forResult(new AuthResult(new FirebaseUser(session[0])));
    }
}
