package com.ixdetia.africanmusic.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixdetia.africanmusic.AfrobeatOwnNotificationsMessageActivity;
import com.ixdetia.africanmusic.MusicFragment;
import com.ixdetia.africanmusic.R;
import com.ixdetia.africanmusic.SettingsFragment;
import com.ixdetia.africanmusic.SlidingMenuActivity;
import com.ixdetia.africanmusic.VideoFragment;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;

import org.json.JSONException;

import java.util.List;

/**
 * IntentService that turns incoming GCM messages into notifications. Intents are handled one at a
 * time on a single worker thread, so the preference reads and writes in createNotification never
 * overlap within this service.
 */
public class GcmIntentService extends IntentService {
    private static final String PUSH_MESSAGES_CHANNEL_ID = "Push messages";

    /**
     * Constructor for GcmIntentService IntentService
     *
     * Constructor for the GcmIntentService which passes a string name to the
     * IntentService job queue.
     */
    public GcmIntentService() {
        // The name only labels the worker thread.
        super("GcmIntentService");
    }

    /**
     * Handles a GCM intent when it arrives
     *
     * Called when an intent message arrives for the GcmIntentService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Store Notification message into Bundle
        Bundle extras = intent.getExtras();

        // Get Google Cloud Messaging
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // Get Message Type
        String messageType = gcm.getMessageType(intent);

        // An empty bundle carries no action, so nothing is shown and the badge is left as it is.
        if (!extras.isEmpty()) { // If we have received a non-empty Intent bundle

            // Only regular messages create a notification; send errors and deleted messages are ignored
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                createNotification(extras);
            }

        }
    }

    /**
     * Creates a notification for a received push notification
     *
     *
     * Handles multiple types of push notifications
     * - newmusicalert
     * - newvideoalert
     * - simpleInfoFromAfrobeat
     * - radioIsLive
     * - thankyouforreferringafrobeat
     * - pingMeBack
     */
    @SuppressWarnings("deprecation")
    public void createNotification(Bundle extras) {
        // If notifications are not allowed
        if (!isNotificationAllowed()) {
            // When the user has turned notifications off, this returns before anything else
            // happens: the last-alert keys are not updated, the badge is not refreshed and even
            // the pingMeBack reply is not sent.
            return;
        }
        // The action extra picks the branch. An unrecognised action shows nothing but still
        // reaches the badge update at the end.
        String action = extras.getString("action");
        // Get a NotificationManager in order to launch the notification
        NotificationManager manager = (NotificationManager) GcmIntentService.this.getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and later drop a notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(PUSH_MESSAGES_CHANNEL_ID, PUSH_MESSAGES_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // One builder per call; only the matching branch configures it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PUSH_MESSAGES_CHANNEL_ID);

        if (action.equals("newmusicalert")) {
            String msg = extras.getString("msg");
            // Duplicates are detected by message text alone, comparing against the last one shown.
            // For example, alerts "A", "A", "B", "A" show A, B, A.
            if (!GcmIntentService.this.getSharedPreferences(MusicFragment.class.getSimpleName(), 0).getString(Commun.LAST_MUSIC_ALERT, "").equals(msg)) {
                // Remembers the last music alert so the same one is not shown twice
                GcmIntentService.this.getSharedPreferences(MusicFragment.class.getSimpleName(), 0).edit().putString(Commun.LAST_MUSIC_ALERT, msg).commit();
                Intent notificationIntent = new Intent(GcmIntentService.this, SlidingMenuActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing SlidingMenuActivity and delivers
                // this intent to it, instead of stacking a new copy.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // which_fragment picks the screen opened on tap. It is put as an int: 1 for music,
                // 2 for video, 4 for radio and 6 for referrals.
                notificationIntent.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_MUSICS);
                // With FLAG_UPDATE_CURRENT, a PendingIntent that matches an existing one (same
                // request code and intent) keeps its identity but takes these extras. The request
                // code comes from Commun.getNewPendingRequestCode.
                PendingIntent pintent = PendingIntent.getActivity(GcmIntentService.this, Commun.getNewPendingRequestCode(GcmIntentService.this), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentTitle(getApplicationContext().getString(R.string.newmusicalert)).setContentText(msg);
                // Below API 21 the full launcher icon is used. From 21 on, small icons are drawn
                // as a white silhouette from the alpha channel, so a separate notification icon is
                // used.
                builder.setSmallIcon(Commun.SDK < 21 ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif);
                builder.setContentIntent(pintent);
                builder.setAutoCancel(true);
                builder.setTicker(getApplicationContext().getString(R.string.newmusicalert) + " " + msg);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                Notification notification = builder.build();
                // 0 for music, 1 for video
                manager.notify(Commun.NEW_MUSIC_ID, notification);
                // The count is set to 1, not incremented, so any number of music alerts adds only
                // 1 to the badge.
                GcmIntentService.this.getSharedPreferences(MusicFragment.class.getSimpleName(), 0).edit().putInt(Commun.NOTIFICATIONS_NUMBER, 1).commit();
            }
        } else if (action.equals("newvideoalert")) {
            String msg = extras.getString("msg");
            // The last-video key is kept in the MusicFragment preferences file, while its count
            // below goes to the VideoFragment file.
            if (!GcmIntentService.this.getSharedPreferences(MusicFragment.class.getSimpleName(), 0).getString(Commun.LAST_VIDEO_ALERT, "").equals(msg)) {
                // Remembers the last video alert so the same one is not shown twice
                GcmIntentService.this.getSharedPreferences(MusicFragment.class.getSimpleName(), 0).edit().putString(Commun.LAST_VIDEO_ALERT, msg).commit();
                Intent notificationIntent = new Intent(GcmIntentService.this, SlidingMenuActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_VIDEOS);
                PendingIntent pintent = PendingIntent.getActivity(GcmIntentService.this, Commun.getNewPendingRequestCode(GcmIntentService.this), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentTitle(getApplicationContext().getString(R.string.newvideoalert)).setContentText(msg);
                builder.setSmallIcon(Commun.SDK < 21 ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif);
                builder.setContentIntent(pintent);
                builder.setAutoCancel(true);
                builder.setTicker(getApplicationContext().getString(R.string.newvideoalert) + " " + msg);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                Notification notification = builder.build();
                // 0 for music, 1 for video
                manager.notify(Commun.NEW_VIDEO_ID, notification);
                // setTotalBadge reads this file together with the MusicFragment one.
                GcmIntentService.this.getSharedPreferences(VideoFragment.class.getSimpleName(), 0).edit().putInt(Commun.NOTIFICATIONS_NUMBER, 1).commit();
            }
        } else if (action.equals("simpleInfoFromAfrobeat")) {
            String msg = extras.getString("msg");
            // The "pic" value is passed to the message activity as is; it is null if the payload
            // has no "pic".
            String msgIcon = extras.getString("pic");
            Intent notificationIntent = new Intent(GcmIntentService.this, AfrobeatOwnNotificationsMessageActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra(Commun.AFROBEAT_MESSAGE, msg);
            notificationIntent.putExtra(Commun.AFROBEAT_MESSAGE_IMAGE, msgIcon);
            PendingIntent pintent = PendingIntent.getActivity(GcmIntentService.this, Commun.getNewPendingRequestCode(GcmIntentService.this), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentTitle(getApplicationContext().getString(R.string.afrobeatsmessage)).setContentText(msg);
            builder.setSmallIcon(Commun.SDK < 21 ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif);
            builder.setContentIntent(pintent);
            builder.setAutoCancel(true);
            builder.setTicker(getApplicationContext().getString(R.string.afrobeatsmessage) + " - " + msg);
            // An ongoing notification cannot be swiped away. Because auto-cancel is also set,
            // tapping it is how it gets removed.
            builder.setOngoing(true);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            Notification notification = builder.build();
            // IDs 2, 3 and 4 are one slot each, so a newer message of the same kind replaces the
            // previous one in the shade. These kinds are not de-duplicated.
            manager.notify(Commun.NEW_SIMPLE_MESSAGE_ID, notification);
        } else if (action.equals("radioIsLive")) {
            String msg = extras.getString("msg");
            Intent notificationIntent = new Intent(GcmIntentService.this, SlidingMenuActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_RADIO);
            PendingIntent pintent = PendingIntent.getActivity(GcmIntentService.this, Commun.getNewPendingRequestCode(GcmIntentService.this), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentTitle(getApplicationContext().getString(R.string.radioisonair)).setContentText(msg);
            // Before API 21 the radio alert uses its own icon, not the launcher icon.
            builder.setSmallIcon(Commun.SDK < 21 ? R.drawable.radio_icon : R.drawable.ic_launcher_notif);
            builder.setContentIntent(pintent);
            builder.setAutoCancel(true);
            builder.setTicker(getApplicationContext().getString(R.string.radioisonair) + " - " + msg);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            Notification notification = builder.build();
            manager.notify(Commun.NEW_RADIO_ON_AIR, notification);
        } else if (action.equals("thankyouforreferringafrobeat")) {
            // The count arrives as a string and is formatted into youHaveReferredPerson unchanged.
            String numberOfReferrence = extras.getString("numberOfReferrence");
            Intent notificationIntent = new Intent(GcmIntentService.this, SlidingMenuActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_REFER);
            PendingIntent pintent = PendingIntent.getActivity(GcmIntentService.this, Commun.getNewPendingRequestCode(GcmIntentService.this), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentTitle(getApplicationContext().getString(R.string.thankyouforreferring)).setContentText(getApplicationContext().getString(R.string.youHaveReferredPerson, numberOfReferrence));
            builder.setSmallIcon(Commun.SDK < 21 ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif);
            builder.setContentIntent(pintent);
            builder.setAutoCancel(true);
            builder.setTicker(getApplicationContext().getString(R.string.thankyouforreferring));
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            Notification notification = builder.build();
            manager.notify(Commun.NEW_REFERRING, notification);
        } else if (action.equals("pingMeBack")) {
            // pingMeBack shows no notification; it only sends a ping-back JSON through
            // GetJsonAsync. If building the JSON fails, nothing is sent and nothing is reported.
            try {
                new GetJsonAsync() {
                }.execute(Commun.createPingBackJSONObject(), GcmIntentService.this);
            } catch (JSONException e) {
                // Do nothing
            }
        }
        // In case it has been cancelled
        GcmIntentService.setTotalBadge(this);

    }

    /**
     * Queries user preference to return whether notifications should be activated
     *
     * @return True if notifications allowed, false otherwise
     */
    public boolean isNotificationAllowed() {
        // Defaults to true, so notifications stay on until the user turns the setting off.
        return getSharedPreferences(SettingsFragment.class.getSimpleName(), 0).getBoolean(Commun.NOTIFICATIONS_ALLOWED, true);
    }

    /**
     * Sets the badge for the application
     *
     * Sets a badge for the application by broadcasting a badge count update intent.
     *
     * @param context  Android context of the GcmIntentService Service
     * @param count  Integer value badge count to set
     */
    public static void setBadge(Context context, int count) {
        // Without a launcher activity for this package there is nothing to badge, so no broadcast
        // is sent.
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        // BADGE_COUNT_UPDATE is not a platform action. Launchers that do not listen for it ignore
        // the broadcast.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    /**
     * Gets the launcher class for the application
     *
     * @param context  Android context of the GcmIntentService Service
     * @return String of the launcher class name, or null if none was found
     */
    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists every launcher activity on the device. The first one whose package matches this
        // app, ignoring case, is used.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Updates badge for the new total notification count
     *
     * Sums the music and video notification counts and sets the badge to it.
     */
    public static void setTotalBadge(Context context) {
        // createNotification only ever writes 1 to these counts, so from that path the badge is 0,
        // 1 or 2.
        int musicCount = context.getSharedPreferences(MusicFragment.class.getSimpleName(), 0).getInt(Commun.NOTIFICATIONS_NUMBER, 0);
        int videoCount = context.getSharedPreferences(VideoFragment.class.getSimpleName(), 0).getInt(Commun.NOTIFICATIONS_NUMBER, 0);
        GcmIntentService.setBadge(context, musicCount + videoCount);
    }
}
