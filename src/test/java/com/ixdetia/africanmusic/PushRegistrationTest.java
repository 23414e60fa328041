/*
 * Checks how the app gets its Firebase token and registers it. tokenRefresh() starts
 * FirebaseIDService with the INSTANCE_ID_EVENT intent. The tests then wait on three results: the
 * stored registration id, the registerdevice requests the server recorded, and the token kept on
 * the account. The first test covers the order of the version check, the token and the topics,
 * including the French topic names. The second covers the cases where nothing is registered or the
 * server refuses.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ixdetia.africanmusic.notifications.FirebaseIDService;
import com.ixdetia.africanmusic.shared.Commun;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PushRegistrationTest extends CountedCallsTestBase {

    /** Firebase telling the app its token changed. */
    private static void tokenRefresh() {
        Robolectric.buildService(FirebaseIDService.class, new Intent(FirebaseInstanceIdService.INSTANCE_ID_EVENT))
                .create().startCommand(0, 1);
    }

    @Test
    public void afterTheVersionCheckTheRefreshedTokenIsRegisteredThenTheTopicsJoined() {
        // The token and topics are captured before the page opens. After the version check a new
        // token is expected, with the topics still unchanged.
        String oldToken = FirebaseInstanceId.getInstance().getToken();
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        int id = enrol(a);
        waitFor(() -> a.isVersionValid && !oldToken.equals(FirebaseInstanceId.getInstance().getToken()));
        assertEquals(topics, FirebaseMessaging.getInstance().getSubscribedTopics());

        tokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // After a refresh the stored id must equal the new token. The last registerdevice request
        // must carry it as deviceid, and the server account must hold it.
        waitFor(() -> token.equals(Commun.getRegistrationIdReducedParams(a)));
        List<JSONObject> sent = sent("registerdevice");
        assertEquals(token, sent.get(sent.size() - 1).optString("deviceid"));
        assertEquals(token, server.account(id).optString("token"));

        Locale locale = Locale.getDefault();
        // Under a French default locale, reopening the page is expected to join each topic with an
        // "_fr" suffix. The locale is restored in finally so later tests are unaffected.
        Locale.setDefault(Locale.FRANCE);
        try {
            SlidingMenuActivity b = openPage(Commun.FRAGMENT_PAGE_MUSICS);
            waitFor(() -> b.isVersionValid);
        } finally {
            Locale.setDefault(locale);
        }
        for (String topic : Commun.LIST_OF_TOPICS)
            assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains(topic + "_fr"));
        // Opening the page again must not replace the token.
        assertEquals(token, FirebaseInstanceId.getInstance().getToken());
    }

    @Test
    public void theTokenIsKeptOnlyWhenTheServerAcceptsIt() {
        int before = sent("registerdevice").size();
        tokenRefresh();
        settle();
        // With no account yet, a refresh sends nothing.
        assertEquals("no account: nothing sent", before, sent("registerdevice").size());

        enrol(start(ContactUsActivity.class, new Intent()));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Without an active network nothing is sent and the stored id stays empty. The network is
        // restored in finally.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            tokenRefresh();
            settle();
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
        }
        assertEquals("offline: nothing sent", before, sent("registerdevice").size());
        assertEquals("", Commun.getRegistrationIdReducedParams(app));

        // With a key the server refuses, the request is still sent, but no registration id is
        // kept.
        Commun.setKey(Commun.getGCMPreferences(app), app, "notmykey00");
        tokenRefresh();
        settle();
        assertEquals(before + 1, sent("registerdevice").size());
        assertEquals("refused", "", Commun.getRegistrationIdReducedParams(app));
    }
}
