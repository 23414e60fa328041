package com.ixdetia.africanmusic.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixdetia.africanmusic.AfrobeatOwnNotificationsMessageActivity;
import com.ixdetia.africanmusic.R;
import com.ixdetia.africanmusic.SlidingMenuActivity;
import com.ixdetia.africanmusic.shared.Commun;

/**
 * Builds its own notification for each message whose click action it recognises. This runs whether
 * the app is in the foreground, in the background or killed.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";
    private static final String PUSH_MESSAGES_CHANNEL_ID = "Push messages";

    // Tells us what to do when the service receives the
    // notification when the app is in the background
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        //Both launch notif + something happens when the user clicks. We can't have both if we implement our own way.
        //This code always get called in all cases, app in foreground, background, killed, so for the moment I opt
        //for my own way. This can be implemented anytime having access to remoteMessage Extra data.
        showNotif(remoteMessage);

    }

    /**
     * When the user clicks the notification shows the fragment
     *
     */
    private void showNotif(RemoteMessage remoteMessage) {
        // Only two click actions are handled. Any other value, including "" when none is set,
        // shows nothing.
        if (getClickAction(remoteMessage).equals("openSlidingMenu")) {
            // Comes from the data payload as a string and is passed on as a string extra; it is
            // null if absent.
            String fragmentNumber = remoteMessage.getData().get("which_fragment");
            Intent notificationIntent = new Intent(this, SlidingMenuActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra(Commun.WHICH_FRAGMENT, fragmentNumber);
            generateNotif(remoteMessage,notificationIntent);
        } else if (getClickAction(remoteMessage).equals("simpleInfoFromAfrobeat")) {
            Intent notificationIntent = new Intent(this, AfrobeatOwnNotificationsMessageActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra(Commun.AFROBEAT_MESSAGE, remoteMessage.getData().get("AFROBEAT_MESSAGE"));
            notificationIntent.putExtra(Commun.AFROBEAT_MESSAGE_IMAGE, remoteMessage.getData().get("AFROBEAT_MESSAGE_IMAGE"));
            generateNotif(remoteMessage,notificationIntent);
        }
    }

    /**
     * The notification payload's click action takes precedence over the data payload's
     * "clickAction". Returns "" when neither is set, so callers can call equals without a null
     * check.
     */
    private static String getClickAction(final RemoteMessage remoteMessage) {

        //From the notification bundle, click action
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getClickAction() != null) {
            return remoteMessage.getNotification().getClickAction();
            //Otherwise the click action can come from the data bundle
        } else if (remoteMessage.getData().get("clickAction") != null) {
            return remoteMessage.getData().get("clickAction");
        } else {
            return "";
        }

    }

    private void generateNotif(RemoteMessage remoteMessage, Intent intent) {

        // FLAG_UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent with this
        // intent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                Commun.getNewPendingRequestCode(this), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Android 8.0 and later drop a notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(PUSH_MESSAGES_CHANNEL_ID, PUSH_MESSAGES_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Title, body and tag are taken from the notification payload, not from the data payload.
        // A data-only message has no notification payload, so they are null.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, PUSH_MESSAGES_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notification == null ? null : notification.getTitle())
                .setContentText(notification == null ? null : notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The ID is derived from the notification tag, so messages that map to the same ID replace
        // each other. Without a tag it is NOTIF_ID_DEFAULT.
        notificationManager.notify(Commun.getRightNotifIDForSlidingMenu(notification == null ? null : notification.getTag()), notificationBuilder.build());
    }

    public void updateBadgeAndNotifsCount() {
    }

}
