// Stand-in for the Facebook SDK's login: starts FacebookActivity for the result REQUEST_CODE; through the
// CallbackManager that result becomes success (the access token kept until logOut), cancel or error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xFB01;
    private static final LoginManager INSTANCE = new LoginManager();
    private String accessToken;

    public static LoginManager getInstance() { return INSTANCE; }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        if (!FacebookSdk.isInitialized()) throw new FacebookException("Call FacebookSdk.sdkInitialize() first.");
        for (String permission : permissions) {
            // Only permissions starting with "publish" or "manage" count as publish permissions in
            // this stub, while the Facebook SDK also takes a few others, such as ads_management,
            // in a publish request.
            if (!permission.matches("(publish|manage).*")) throw new FacebookException("Read permission in a publish request: " + permission);
        }
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN);
            String error = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ERROR);
            if (resultCode == Activity.RESULT_OK && token != null) {
                synchronized (this) {
                    accessToken = token;
                }
                callback.onSuccess(new LoginResult());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(new FacebookException(error == null ? "Login failed" : error));
            }
        });
    }

    /**
     * The SDK keeps the login in AccessToken.getCurrentAccessToken(), while this stub keeps only a
     * token string here.
     */
    public synchronized void logOut() { accessToken = null; }

    /** The logged-in user's access token, or null. */
    public synchronized String getAccessToken() { return accessToken; }
}
