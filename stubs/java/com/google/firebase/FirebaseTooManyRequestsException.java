// Stand-in for Firebase (firebase-common): a quota of the service was exceeded.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) { super(message); }
}
