/*
 * Keeps the server and topic subscriptions in step with the Firebase Cloud Messaging token. A
 * refreshed token is sent to the server and stored locally only after the server reply contains
 * "registerresult". registerFirebaseTokenToServerIfNotYet forces a new token when none is stored,
 * and registerToTopics subscribes only once a token is stored.
 */
package com.ixdetia.africanmusic.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;

import java.io.IOException;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

//For firebase cloud messaging (FCM)
public class FirebaseIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken, this);
    }

    /**
     * Clears the stored token first, so until the server confirms, the other methods here treat
     * the app as unregistered; a device still on the default user id stops here and stays that
     * way. synchronized covers only this setup, not the later reply.
     */
    private static synchronized void sendRegistrationToServer(final String token, final Context context) {
        //update database on server
        Commun.storeRegistrationIdReducedParams(context, null);
        int deviceId = Commun.getIDInTableWithContext(context);
        if (deviceId == Commun.DEFAULT_USER_AFROBEAT_ANDROID) {
            return;
        }
        try {
            new GetJsonAsync() {
                @Override
                protected void onPostExecute(JSONObject json) {
                    try {
                        if (json != null) {
                            if (json.has("registerresult")) {
                                Commun.storeRegistrationIdReducedParams(context, token);
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }.ourExecute(Commun.createRegisterDeviceRequestJSONObject(token), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * With no stored token, deletes the instance ID on a background thread so that a new token is
     * generated, which then reaches onTokenRefresh.
     */
    public static void registerFirebaseTokenToServerIfNotYet(Context context) {
        String token = Commun.getRegistrationIdReducedParams(context);

        if (token == null || token.equals("")) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                        FirebaseInstanceId.getInstance().getToken();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String msg) {}
            }.execute();
        }
    }

    public static void registerToTopics(Context context) {
        String token = Commun.getRegistrationIdReducedParams(context);

        if (token != null && ! token.equals("")) {

            // Each topic name gets "_" and Commun.getLocale() appended, so topic T under locale L
            // becomes "T_L".
            for (String topic : Commun.LIST_OF_TOPICS) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic + "_" + Commun.getLocale());
            }
        }
    }
}
