// Stand-in for the Facebook SDK: a successful login.
package com.facebook.login;

public class LoginResult {
    LoginResult() { }
}
