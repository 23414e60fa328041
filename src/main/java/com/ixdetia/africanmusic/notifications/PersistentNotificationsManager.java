package com.ixdetia.africanmusic.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixdetia.africanmusic.R;

/**
 * PersistentNotificationsManager
 * <p/>
 * This class manages persistent notifications to be displayed when a specific activity/service has started up
 * It is not to be confused with {@link GcmIntentService} which shows notifications in reaction to a push notification
 * sent from the server
 */
public class PersistentNotificationsManager {

    /**
     * Keep this ID stable. The system keys a channel's user settings by it, and a new ID creates a
     * separate channel.
     */
    private static final String BACKGROUND_MEDIA_PLAYER_CHANNEL_ID = "Background music player";

    /**
     * Creates the notification channel and puts the service in the foreground at the start of the service,
     * on Android O and above only
     *
     * @param service      Service that wants a permanent notification. This method only supports MusicPlayService.
     * @param notification Currently unused
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void launchNotificationAtMusicPlayServiceStart(MusicPlayService service, Notification notification) {
        //Android O and above
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with this ID keeps the user's importance
            // setting, so calling this on every service start is harmless.
            NotificationChannel channel = new NotificationChannel(BACKGROUND_MEDIA_PLAYER_CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            // The ID passed to startForeground must not be 0. On O and above the foreground
            // notification needs a channel, hence the channel-aware builder, and a small icon, the
            // one the app's other notifications use from API 21 on.
            service.startForeground(1, new NotificationCompat.Builder(service, BACKGROUND_MEDIA_PLAYER_CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher_notif).setContentTitle("Foreground title")
                    .setContentText("Foreground text").build());
        }

    }
}
