// Stand-in for Firebase Authentication (firebase-auth): a verification id with the SMS code typed.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId, smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
