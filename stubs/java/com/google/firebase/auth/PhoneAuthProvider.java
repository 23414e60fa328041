// Stand-in for Firebase Authentication's phone provider (firebase-auth, not served here): checks the number,
// "sends" a 6-digit code by SMS into SmsOutbox, and answers the callbacks on the main thread.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    /** Codes one number may receive per hour; more fail with FirebaseTooManyRequestsException. */
    public static final int SMS_PER_HOUR = 5;
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final Map<String, String[]> SESSIONS = new ConcurrentHashMap<>(); // verification id -> {number, code}
    private static final SecureRandom RANDOM = new SecureRandom();

    public static PhoneAuthProvider getInstance() { return INSTANCE; }

    /**
     * The timeout is ignored in this stub, while Firebase uses it to bound SMS auto-retrieval.
     */
    public void verifyPhoneNumber(String number, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final FirebaseException error;
        final String id = UUID.randomUUID().toString();
        if (number == null || !number.matches("\\+[0-9]{8,15}")) {
            error = new FirebaseAuthInvalidCredentialsException("Invalid phone number: " + number);
        } else if (SmsOutbox.countSince(number, System.currentTimeMillis() - 3600000) >= SMS_PER_HOUR) {
            error = new FirebaseTooManyRequestsException("Too many SMS to " + number);
        } else {
            error = null;
            String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
            SESSIONS.put(id, new String[]{number, code});
            SmsOutbox.send(number, code + ("fr".equals(FirebaseAuth.getInstance().languageCode)
                    ? " est votre code de validation." : " is your verification code."));
        }
        // This stub never calls onVerificationCompleted, while Firebase may on instant
        // verification or SMS auto-retrieval, so sign-in here runs only through onCodeSent,
        // getCredential and signInWithCredential.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) callbacks.onVerificationFailed(error);
            else callbacks.onCodeSent(id, new ForceResendingToken());
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    static String[] session(String verificationId) {
        return verificationId == null ? null : SESSIONS.get(verificationId);
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {}
    }

    public static class ForceResendingToken {
        ForceResendingToken() {}
    }
}
