// Stand-in for the Facebook SDK (facebook-android-sdk, not used here): its error.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) { super(message); }
}
