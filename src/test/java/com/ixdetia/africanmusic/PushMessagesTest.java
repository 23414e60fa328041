/*
 * Tests how the app handles push messages by starting its messaging services directly. fcm()
 * builds MyFirebaseMessagingService with a MESSAGING_EVENT intent whose extras carry the message.
 * gcm() first checks that the manifest routes the GCM receive action to GcmIntentService, then
 * runs that intent through it. Notifications are read back from the shadow NotificationManager by
 * id, tap() opens the activity named by a notification's content intent, and badge() reads the
 * latest badge-count broadcast. The tests cover which page each message opens, notification
 * channels, repeated alerts, the badge total and the notifications switch.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.ixdetia.africanmusic.notifications.GcmIntentService;
import com.ixdetia.africanmusic.notifications.MyFirebaseMessagingService;
import com.ixdetia.africanmusic.shared.Commun;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import backend.BackendServer;

public class PushMessagesTest extends AppTestBase {

    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager shade = shadowOf(manager);

    /**
     * Extras come as key/value pairs. An odd count makes the last key read past the array and
     * throw ArrayIndexOutOfBoundsException.
     */
    private static Intent message(String action, String... keysAndValues) {
        Intent i = new Intent(action);
        for (int k = 0; k < keysAndValues.length; k += 2)
            i.putExtra(keysAndValues[k], keysAndValues[k + 1]);
        return i;
    }

    /** FCM delivering a message. */
    private static void fcm(String... keysAndValues) {
        // The service is built, created and given one start command that carries the message
        // intent.
        Robolectric.buildService(MyFirebaseMessagingService.class,
                message(FirebaseMessagingService.MESSAGING_EVENT, keysAndValues)).create().startCommand(0, 1);
    }

    /** GCM delivering a message: its receive action for the app's package, resolved as the host resolves it. */
    private void gcm(String... keysAndValues) {
        Intent i = message("com.google.android.c2dm.intent.RECEIVE", keysAndValues).setPackage(app.getPackageName());
        // Resolving the intent through the package manager proves the manifest declares the
        // receiver. The two asserts name the failure when it is missing or points at another
        // class.
        ResolveInfo receiver = app.getPackageManager().resolveService(i, 0);
        assertNotNull("no service receives GCM's messages", receiver);
        assertEquals(GcmIntentService.class.getName(), receiver.serviceInfo.name);
        Robolectric.buildIntentService(GcmIntentService.class, i).create().handleIntent();
    }

    /** The user taps the notification: the activity its content intent names opens. */
    private <T extends Activity> T tap(Notification n, Class<T> type) {
        // The saved intent is the one the PendingIntent was built from. It is checked to target
        // type before the activity is started with it.
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertStarted(type, i);
        return start(type, i);
    }

    private int badge() {
        // Scans newest first so the latest badge count wins. The result is -1 when no badge was
        // sent or the broadcast lacks the extra.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction()))
                return sent.get(i).getIntExtra("badge_count", -1);
        return -1;
    }

    @Test
    public void firebaseMessagesPostNotificationsThatOpenTheirPageOrTheMessage() {
        // A notification message whose click_action is openSlidingMenu and whose which_fragment is
        // newVideo is expected under NOTIF_ID_PAGE_VIDEOS and to open the video page.
        fcm("gcm.notification.title", "New video", "gcm.notification.body", "Fresh clip",
                "gcm.notification.tag", "newVideo", "gcm.notification.click_action", "openSlidingMenu",
                "which_fragment", "newVideo");
        Notification n = shade.getNotification(Commun.NOTIF_ID_PAGE_VIDEOS);
        assertEquals("New video", shadowOf(n).getContentTitle().toString());
        assertEquals("Fresh clip", shadowOf(n).getContentText().toString());
        assertTrue(shownPage(tap(n, SlidingMenuActivity.class)) instanceof VideoFragment);

        // The image is served by the backend server, and the message screen's picture is awaited
        // until it loads.
        String image = server.url().replace(BackendServer.JSON_PATH, "/ad.png");
        fcm("gcm.notification.title", "Afrobeat", "gcm.notification.body", "News",
                "gcm.notification.tag", "simpleInfoFromAfrobeat", "clickAction", "simpleInfoFromAfrobeat",
                "AFROBEAT_MESSAGE", "Concert on Friday", "AFROBEAT_MESSAGE_IMAGE", image);
        AfrobeatOwnNotificationsMessageActivity m = tap(shade.getNotification(Commun.NOTIF_ID_PAGE_AFROBEAT_MESSAGE),
                AfrobeatOwnNotificationsMessageActivity.class);
        assertEquals("Concert on Friday",
                ((TextView) m.findViewById(R.id.afrobeatOwnNotificationsMessage)).getText().toString());
        ImageView picture = m.findViewById(R.id.afrobeatOwnNotificationsIllustration);
        waitFor(() -> picture.getDrawable() != null);

        // Quitting the message screen is expected to start SlidingMenuActivity and finish itself.
        m.quit(null);
        Intent back = shadowOf(m).getNextStartedActivity();
        assertStarted(SlidingMenuActivity.class, back);
        assertTrue(m.isFinishing());

        manager.cancelAll();
        // Neither an unknown click action nor a which_fragment without any click action may post a
        // notification.
        fcm("gcm.notification.title", "?", "gcm.notification.click_action", "openSomethingElse");
        fcm("gcm.notification.title", "?", "which_fragment", "newVideo");
        assertEquals(0, shade.size());
    }

    /** A message with a data payload only, its click action there too; every push notification is on a channel. */
    @Test
    public void dataOnlyMessagesAreShownAndPushNotificationsHaveAChannel() {
        // With no gcm.notification keys, the click action comes from the data. The notification
        // goes under NOTIF_ID_DEFAULT, and its channel must exist.
        fcm("clickAction", "openSlidingMenu", "which_fragment", "newVideo");
        Notification n = shade.getNotification(Commun.NOTIF_ID_DEFAULT);
        assertNotNull(manager.getNotificationChannel(String.valueOf(n.getChannelId())));
        assertTrue(shownPage(tap(n, SlidingMenuActivity.class)) instanceof VideoFragment);
        gcm("action", "newvideoalert", "msg", "A");
        // A GCM video alert posts under id 1 and must also have a channel.
        assertNotNull(manager.getNotificationChannel(String.valueOf(shade.getNotification(1).getChannelId())));
    }

    @Test
    public void gcmActionsPostNotificationsThatOpenTheirPageOrTheMessage() {
        enrol(start(ContactUsActivity.class, new Intent()));
        // Each row holds the action, its notification id, its title resource and the page that
        // tapping opens.
        Object[][] actions = {
                {"newmusicalert", 0, R.string.newmusicalert, MusicFragment.class},
                {"newvideoalert", 1, R.string.newvideoalert, VideoFragment.class},
                {"radioIsLive", 3, R.string.radioisonair, RadioFragment.class},
                {"thankyouforreferringafrobeat", 4, R.string.thankyouforreferring, ReferFragment.class}};
        for (Object[] a : actions) {
            // numberOfReferrence goes with every action, but only the referral text uses it, as
            // checked after the loop.
            gcm("action", (String) a[0], "msg", "Hello " + a[0], "numberOfReferrence", "3");
            Notification n = shade.getNotification((Integer) a[1]);
            assertEquals(app.getString((Integer) a[2]), shadowOf(n).getContentTitle().toString());
            assertTrue(a[0] + "", ((Class<?>) a[3]).isInstance(shownPage(tap(n, SlidingMenuActivity.class))));
        }
        assertEquals(app.getString(R.string.youHaveReferredPerson, "3"), shadowOf(shade.getNotification(4)).getContentText().toString());

        // An info message with an empty pic posts under id 2 with msg as its text. Opening it must
        // cancel that notification.
        gcm("action", "simpleInfoFromAfrobeat", "msg", "Big news", "pic", "");
        Notification n = shade.getNotification(2);
        assertEquals("Big news", shadowOf(n).getContentText().toString());
        AfrobeatOwnNotificationsMessageActivity m = tap(n, AfrobeatOwnNotificationsMessageActivity.class);
        assertEquals("Big news", ((TextView) m.findViewById(R.id.afrobeatOwnNotificationsMessage)).getText().toString());
        assertNull("the message screen removes its notification", shade.getNotification(2));
    }

    /** Repeated alerts, the badge total, notifications turned off; pingMeBack on a process the push started. */
    @Test
    public void alertsShowOnceCountOnTheBadgeAndStopWhenTurnedOff() {
        // Notifications are cleared before each alert. A repeat of the same music alert is
        // skipped, but A after B is shown again.
        String[] alerts = {"A", "A", "B", "A"};
        boolean[] shown = {true, false, true, true};
        for (int i = 0; i < alerts.length; i++) {
            manager.cancelAll();
            gcm("action", "newmusicalert", "msg", alerts[i]);
            assertEquals(alerts[i] + i, shown[i], shade.getNotification(0) != null);
        }
        // After these music alerts the badge is expected to read 1, and 2 once a video alert is
        // added.
        assertEquals(1, badge());
        gcm("action", "newvideoalert", "msg", "A");
        assertNotNull(shade.getNotification(1));
        assertEquals(2, badge());

        int pings = sent("pingBack").size(), shownNow = shade.size();
        // pingMeBack must send exactly one pingBack request and post no notification.
        gcm("action", "pingMeBack");
        waitFor(() -> sent("pingBack").size() == pings + 1);
        assertEquals(shownNow, shade.size());
        // Opening the music page from its notification is expected to clear it and lower the badge
        // to 1.
        tap(shade.getNotification(0), SlidingMenuActivity.class);
        waitFor(() -> shade.getNotification(0) == null);
        assertEquals("the music page clears its count", 1, badge());

        SlidingMenuActivity settings = openPage(Commun.FRAGMENT_PAGE_MORE);
        // Turning notifications off takes a confirmation.
        settings.findViewById(R.id.deactivateNotifications_settings).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        manager.cancelAll();
        int badges = shadowOf(app).getBroadcastIntents().size();
        // While off, alerts post nothing and send no broadcast, and pingMeBack sends no ping; this
        // is checked at the end.
        gcm("action", "newmusicalert", "msg", "C");
        gcm("action", "radioIsLive", "msg", "On air");
        gcm("action", "pingMeBack");
        assertEquals(0, shade.size());
        assertEquals(badges, shadowOf(app).getBroadcastIntents().size());
        settings.findViewById(R.id.activateNotifications_settings).performClick();
        // C came in while notifications were off, yet it is not treated as a repeat once they are
        // back on.
        gcm("action", "newmusicalert", "msg", "C");
        assertNotNull("an alert missed while off is shown later", shade.getNotification(0));
        assertEquals(pings + 1, sent("pingBack").size());
    }
}
