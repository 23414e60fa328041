// Stand-in for Firebase Authentication (firebase-auth, not served here): a bad phone number or SMS code.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends com.google.firebase.FirebaseException {
    public FirebaseAuthInvalidCredentialsException(String message) { super(message); }
}
