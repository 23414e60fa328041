/*
 * Downloads one video per work intent into the public Downloads folder and shows a foreground
 * notification with percentage progress; when the download finishes, tapping the notification asks
 * for a video viewer. onHandleIntent copies the extras into fields and starts
 * DownloadVideoFromURL. Its doInBackground streams the URL to fileLocation and builds the
 * notification, onProgressUpdate redraws it from the published percentages, and onPostExecute
 * removes it on failure. fileLocation, the builder, the notification manager and the wake lock are
 * shared by those three methods, so doInBackground sets them up before the first progress update.
 * No database row is written for a video.
 */
package com.ixdetia.africanmusic.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.ixdetia.africanmusic.R;
import com.ixdetia.africanmusic.SlidingMenuActivity;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.MyAsync;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadVideoIntentService extends IntentService {
    private static final String TAG = DownloadVideoIntentService.class.getSimpleName();
    private static final String BACKGROUND_VIDEO_DOWNLOAD_CHANNEL_ID = "Background video download";

    /**
     * Per-download state set by onHandleIntent; fileLocation is filled in by doInBackground and
     * later read both for the FileProvider URI and as the success result.
     */
    private String title = null;
    private String artist = null;
    private String downloadLink = null;
    private int id;
    private String fileLocation = null;

    private Intent finalIntent;
    private Notification notif;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    public DownloadVideoIntentService() {super(TAG); }

    /**
     * Turns both kinds of slash into underscores so title or artist stays a single file-name
     * segment; null becomes "null", so a missing artist gives "Song _ null _ Afrobeat Android
     * App.mp4".
     */
    private static String fileNamePart(String value) {
        return String.valueOf(value).replace('/', '_').replace('\\', '_');
    }

    /**
     * Reads the extras the download needs before starting the task; id doubles as the notification
     * id and the foreground id, and an exception from ourExecute is swallowed so the intent simply
     * ends.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        this.artist = workIntent.getStringExtra(Commun.ARTIST);
        this.title = workIntent.getStringExtra(Commun.TITLE);
        this.id = workIntent.getIntExtra(Commun.VIDEO_ID, 0);
        this.downloadLink = workIntent.getStringExtra(Commun.VIDEO_DOWNLOAD_LINK);
        try {
            new DownloadVideoFromURL().ourExecute(downloadLink);
        } catch (Exception e) {}
    }

    /**
     * Returns fileLocation on success and null on any failure; onPostExecute uses that result to
     * cancel the notification when nothing was saved.
     */
    class DownloadVideoFromURL extends MyAsync<String, String, String> {

        int count = 0;

        PowerManager pm;
        PowerManager.WakeLock wl;

        /**
         * Only creates the partial wake lock; doInBackground acquires it and onPostExecute
         * releases it, so the download continues with the screen off.
         */
        public DownloadVideoFromURL(){
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Download Wake Lock");
        }

        @Override
        protected String doInBackground(String... f_url) {
            wl.acquire();
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lengthOfFile = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(connection.getInputStream());
                // The path is kept in the field because onProgressUpdate needs it to build the
                // content URI at 100%; if the file cannot be created, the catch block returns
                // null.
                fileLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileNamePart(title) + " _ " + fileNamePart(artist) + " _ Afrobeat Android App.mp4";
                output = new FileOutputStream(fileLocation);

                // total is a long so total * 100 stays exact past the int range, which any video
                // over about 21,474,836 bytes would otherwise exceed.
                byte data[] = new byte[1024];
                long total = 0;

                // -5 makes sure the first computed 0 counts as new, so 0% is published.
                int previous = -5;

                finalIntent = new Intent(DownloadVideoIntentService.this, SlidingMenuActivity.class);
                finalIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                finalIntent.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_PLAYLIST);
                // Until completion the content intent wraps an empty Intent; the viewer intent
                // replaces it at 100%.
                PendingIntent pIntentAfrobeat = PendingIntent.getActivity(DownloadVideoIntentService.this, Commun.getNewPendingRequestCode(DownloadVideoIntentService.this), new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

                mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // From Android 8.0 a channel is required; low importance with vibration and lights
                // off keeps the frequent updates quiet.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(BACKGROUND_VIDEO_DOWNLOAD_CHANNEL_ID, BACKGROUND_VIDEO_DOWNLOAD_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
                    mChannel.enableVibration(false);
                    mChannel.enableLights(false);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);

                    mBuilder = new NotificationCompat.Builder(DownloadVideoIntentService.this, BACKGROUND_VIDEO_DOWNLOAD_CHANNEL_ID);
                } else {
                    mBuilder = new NotificationCompat.Builder(DownloadVideoIntentService.this);
                }

                notif = mBuilder.setContentTitle(title + " - " + artist)
                        .setContentIntent(pIntentAfrobeat)
                        .setSmallIcon((Commun.SDK < Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setTicker(getResources().getString(R.string.downloadingWord) + " " + title + " - " + artist)
                        .setWhen(0)
                        .setContentText("0 / 100")
                        .setProgress(100, 0, false)
                        .setVibrate(null)
                        .build();

                // Set on the built object so the notification is high priority and silent.
                notif.priority = Notification.PRIORITY_HIGH;
                notif.sound = null;
                notif.vibrate = null;
                // Starts the foreground under id, the same id later notify calls use, so each
                // update replaces this notification.
                startForeground(id, notif);

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress.... Without a length from the server it stays at 0
                    // until the end.
                    int current = lengthOfFile > 0 ? (int)((total * 100 )/ lengthOfFile) : 0;
                    // Only new multiples of 5 are published: 50% of a 10,000,000-byte file is
                    // 5,000,000 bytes, the next update waits for 55, and any step that a chunk
                    // jumps over is skipped. A complete download of known length ends exactly at
                    // 100.
                    if (current != previous && current % 5 == 0 ) {
                        publishProgress("" + current);
                        previous = current;
                    }
                    //write the file
                    output.write(data, 0, count);
                }
                // With an unknown length the loop published only 0, so this 100 is needed to show
                // the finished notification.
                if (lengthOfFile <= 0) {
                    publishProgress("100");
                }
                output.flush();
                //close streams
                output.close();
                input.close();

            } catch (Exception e) {
                // A null result tells onPostExecute the download failed. The streams opened so far
                // are closed first.
                try { if (output != null) output.close(); } catch (Exception ignored) {}
                try { if (input != null) input.close(); } catch (Exception ignored) {}
                return null;
            }

            return fileLocation;
        }

        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            // At 100 the notification becomes dismissable, and tapping asks for a viewer that
            // handles "video/mp4". The viewer reads the file through the app's FileProvider, as
            // a file:// URI may not leave the app from Android 7.0 on.
            if (Integer.parseInt(progress[0]) == 100) {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);

                intent.setDataAndType(FileProvider.getUriForFile(DownloadVideoIntentService.this, getPackageName() + ".fileprovider", new File(fileLocation)), "video/mp4");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request code 0 with no flags; the read-permission flag added above lets the
                // chosen viewer open the content URI.
                PendingIntent launchIntent = PendingIntent.getActivity(DownloadVideoIntentService.this, 0, intent, 0);
                notif = mBuilder.setContentIntent(launchIntent)
                        .setContentText(getApplicationContext().getString(R.string.videoDownloadComplete))
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setWhen(0)
                        .setVibrate(null)
                        .build();
                notif.priority = Notification.PRIORITY_HIGH;
                notif.sound = null;
                notif.vibrate = null;
                mNotifyManager.notify(id, notif);
            } else {
                // Below 100 the text shows "n / 100" with the bar at n, and the notification stays
                // ongoing so it cannot be swiped away.
                notif = mBuilder.setContentText(progress[0] + " / 100")
                        .setProgress(100, Integer.parseInt(progress[0]), false)
                        .setOngoing(true)
                        .setWhen(0)
                        .setVibrate(null)
                        .build();
                notif.priority = Notification.PRIORITY_HIGH;
                notif.sound = null;
                notif.vibrate = null;
                mNotifyManager.notify(id, notif);
            }
            super.onProgressUpdate(progress);
        }

        /**
         * After completing background task
         * Remove the notification on failure and release the wake lock
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // A null or empty result means the download failed, so the progress notification is
            // cancelled.
            if (file_url == null || file_url.equals("")) {
                try {
                    mNotifyManager.cancel(id);
                } catch (Exception e) {}
            }

            // false keeps the notification after the service leaves the foreground, so the
            // completed one stays visible.
            stopForeground(false);

            // The isHeld guard avoids the exception that release throws on a lock that is not
            // held.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

    }
}
