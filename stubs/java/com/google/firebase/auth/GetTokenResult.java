// Stand-in for Firebase Authentication (firebase-auth): an ID token issued to a signed-in user.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) { this.token = token; }

    public String getToken() { return token; }
}
