// Stand-in for the Facebook SDK: a successful login.
package com.facebook.login;

public class LoginResult {
    private final String accessToken;

    LoginResult(String accessToken) { this.accessToken = accessToken; }

    public String getAccessToken() { return accessToken; }
}
