/*
 * Downloads one song per work intent into the "afrobeat" folder on external storage, shows a
 * foreground notification with percentage progress, and on success records the file as a local
 * song in the default playlist. onHandleIntent copies the intent's extras into instance fields and
 * starts DownloadFileFromURL. Its doInBackground reads those fields, streams the URL to disk and
 * writes the database row, while onProgressUpdate and onPostExecute reuse the builder,
 * notification manager and finalIntent that doInBackground set up. A partial wake lock is taken
 * when the download starts and released in onPostExecute. The file path is rebuilt from title and
 * artist in four places, and these must stay identical so the stored song link points at the
 * written file.
 */
package com.ixdetia.africanmusic.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.ixdetia.africanmusic.R;
import com.ixdetia.africanmusic.SlidingMenuActivity;
import com.ixdetia.africanmusic.database.AfrobeatDataSource;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.MyAsync;
import com.ixdetia.africanmusic.shared.PlaylistSong;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMusicIntentService extends IntentService {
    private static final String TAG = DownloadMusicIntentService.class.getSimpleName();
    private static final String BACKGROUND_MUSIC_DOWNLOAD_CHANNEL_ID = "Background music download";

    /**
     * Per-download state, overwritten by each call to onHandleIntent and read by the inner task; a
     * missing string extra leaves its field null and a missing int extra gives 0.
     */
    private String title = null;
    private String artist = null;
    private String songUrl = null;
    private int id = 0;
    private boolean overwriting = false;
    private int country = 0;

    /**
     * Set by doInBackground before any progress is published, then read by onProgressUpdate;
     * finalIntent only becomes the tap target once progress reaches 100.
     */
    private Intent finalIntent;
    private Notification notif;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    public DownloadMusicIntentService() {super(TAG); }

    /**
     * Keeps a value to one file-name segment by turning both kinds of slash into underscores, so
     * "AC/DC" becomes "AC_DC" instead of naming a subdirectory; a null value becomes the text
     * "null" through String.valueOf.
     */
    private static String fileNamePart(String value) {
        return String.valueOf(value).replace('/', '_').replace('\\', '_');
    }

    /**
     * The extras are read before the task starts because doInBackground builds the notification,
     * file name and database row from these fields; an exception thrown by ourExecute is
     * swallowed, so the intent simply ends.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        this.artist = workIntent.getStringExtra(Commun.ARTIST);
        this.title = workIntent.getStringExtra(Commun.TITLE);
        this.id = workIntent.getIntExtra(Commun.SONG_ID, 0);
        this.songUrl = workIntent.getStringExtra(Commun.SONG_URL);
        this.overwriting = workIntent.getBooleanExtra(Commun.OVERWRITING, false);
        this.country = workIntent.getIntExtra(Commun.COUNTRY, 0);
        try {
            new DownloadFileFromURL().ourExecute(songUrl);
        } catch (Exception e) {}
    }

    /**
     * Streams the song to disk and drives the notification: doInBackground returns the file path
     * on success or null on failure, and onPostExecute uses that to decide whether to cancel the
     * notification.
     */
    class DownloadFileFromURL extends MyAsync<String, String, String> {

        int count = 0;

        PowerManager pm;
        PowerManager.WakeLock wl;

        /**
         * The wake lock is only created here; doInBackground acquires it and onPostExecute
         * releases it, so the CPU keeps running while the screen is off.
         */
        public DownloadFileFromURL(){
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
                // If the afrobeat directory does not exist, the file cannot be opened, so control
                // lands in the catch block and the task returns null.
                output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/afrobeat/" + fileNamePart(title) + " _ " + fileNamePart(artist) + " _ Afrobeat Android App.mp3");

                // Reads in 1 KB chunks. total is a long so total * 100 cannot overflow: a
                // 31,457,280-byte file reaches 3,145,728,000 at the end, beyond the int maximum of
                // 2,147,483,647.
                byte data[] = new byte[1024];
                long total = 0;

                // Starts at -5 so the first computed 0 differs from it and the 0% update is
                // published.
                int previous = -5;

                // The final tap target opens SlidingMenuActivity on the playlist page, reusing an
                // existing instance rather than stacking a new one; it is only attached at 100%.
                finalIntent = new Intent(DownloadMusicIntentService.this, SlidingMenuActivity.class);
                finalIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                finalIntent.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_PLAYLIST);
                // While downloading, the content intent wraps an empty Intent; onProgressUpdate
                // swaps in finalIntent at 100%.
                PendingIntent pIntentAfrobeat = PendingIntent.getActivity(DownloadMusicIntentService.this, Commun.getNewPendingRequestCode(DownloadMusicIntentService.this), new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

                mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // The channel has low importance with vibration and lights turned off, so the
                // frequent progress updates stay silent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //android 8.0==oreo so we need to do some other stuff
                    NotificationChannel mChannel = new NotificationChannel(BACKGROUND_MUSIC_DOWNLOAD_CHANNEL_ID, BACKGROUND_MUSIC_DOWNLOAD_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
                    mChannel.enableVibration(false);
                    mChannel.enableLights(false);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);

                    mBuilder = new NotificationCompat.Builder(DownloadMusicIntentService.this, BACKGROUND_MUSIC_DOWNLOAD_CHANNEL_ID);
                } else {
                    mBuilder = new NotificationCompat.Builder(DownloadMusicIntentService.this);
                }

                notif = mBuilder.setContentTitle(title + " - " + artist)
                        .setSmallIcon((Commun.SDK < Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setTicker(getResources().getString(R.string.downloadingWord) + " " + title + " - " + artist)
                        .setWhen(0)
                        .setContentIntent(pIntentAfrobeat)
                        .setContentText("0 / 100")
                        .setProgress(100, 0, false)
                        .setVibrate(null)
                        .build();

                // Priority, sound and vibrate are also set on the built object, so the
                // notification is high priority with no sound or vibration.
                notif.priority = Notification.PRIORITY_HIGH;
                notif.sound = null;
                notif.vibrate = null;

                // Promotes the service to the foreground under the same id the progress updates
                // use, so each later notify replaces this notification instead of adding one.
                startForeground(id, notif);

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress.... Without a length from the server it stays at 0
                    // until the end.
                    int current = lengthOfFile > 0 ? (int)((total * 100 )/ lengthOfFile) : 0;
                    // Publishes only new multiples of 5: with a 2,000,000-byte file, 100,000 bytes
                    // give 5 and the next update waits for 10, while a chunk that jumps straight
                    // from 4 to 6 skips 5 entirely. When the total reaches the length the value is
                    // exactly 100.
                    if (current != previous && current % 5 == 0 ) {
                        publishProgress("" + current);
                        previous = current;
                    }
                    //write the file
                    output.write(data, 0, count);
                }
                // With no length from the server the loop only ever published 0, so this final 100
                // is what switches the notification to its finished state.
                if (lengthOfFile <= 0) {
                    publishProgress("100");
                }
                output.flush();
                //close streams
                output.close();
                input.close();

                try {
                    // Asks the media scanner to index the new file so other apps can see it; the
                    // callbacks do nothing and any exception is ignored, so a failed scan never
                    // fails the download.
                    MediaScannerConnection.scanFile(DownloadMusicIntentService.this, new String[]{Environment.getExternalStorageDirectory() + "/afrobeat/" + fileNamePart(title) + " _ " + fileNamePart(artist) + " _ Afrobeat Android App.mp3"}, new String[]{"audio/mp3", "*/*"}, new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {}

                        @Override
                        public void onScanCompleted(String path, Uri uri) {}
                    });
                } catch (Exception ignored) {

                }

                // Clear the pending download list
                Commun.setListDownloadMusic(DownloadMusicIntentService.this, "");
            } catch (Exception e) {
                // Any failure returns before the database write. The null result tells
                // onPostExecute to cancel the notification. The streams opened so far are closed
                // first.
                try { if (output != null) output.close(); } catch (Exception ignored) {}
                try { if (input != null) input.close(); } catch (Exception ignored) {}
                return null;
            }


            // Only reached after a complete download: link points at the written file, remID keeps
            // the server id, and the song goes into the default playlist.
            PlaylistSong song = new PlaylistSong();

            song.localID = 0;
            song.title = title;
            song.artist = artist;
            song.link = Environment.getExternalStorageDirectory()  + "/afrobeat/" + fileNamePart(title) + " _ " + fileNamePart(artist) + " _ Afrobeat Android App.mp3";
            song.musicIsLocal = true;
            song.remID = id;
            song.countPlay = 0;
            song.country = country;
            song.playlistID = Commun.DEFAULT_PLAYLIST_ID;
            song.orderIDInPlaylist = 0;

            AfrobeatDataSource afd = new AfrobeatDataSource(getApplicationContext());
            // With overwriting set, insertNewEntryWithOverwriting is used; otherwise the link
            // check in the default playlist decides between updateOrphanEntry for an existing link
            // and insertNewEntryWithNoOverwriting for a new one.
            if (overwriting) {
                afd.insertNewEntryWithOverwriting(song);
            } else {
                if (afd.linkExistsForPlaylistID(song.link, Commun.DEFAULT_PLAYLIST_ID)) {
                    afd.updateOrphanEntry(song);
                } else {
                    afd.insertNewEntryWithNoOverwriting(song);
                }
            }

            // Notifies MusicPlayService, and through the NEW_SONG_ARRIVED broadcast carrying the
            // playlist id any listening receiver, that the default playlist may have changed.
            MusicPlayService.potentialNewFileInPlaylistOrPlaylistOrderChanged(getApplicationContext(), Commun.DEFAULT_PLAYLIST_ID);

            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(Commun.NEW_SONG_ARRIVED);
            broadCastIntent.putExtra(Commun.PLAYLIST_ID, Commun.DEFAULT_PLAYLIST_ID);
            sendBroadcast(broadCastIntent);

            // A non-null path tells onPostExecute the download succeeded, so the notification is
            // kept.
            return Environment.getExternalStorageDirectory() + "/afrobeat/" + fileNamePart(title) + " _ " + fileNamePart(artist) + " _ Afrobeat Android App.mp3";
        }

        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
            // At 100 the notification becomes dismissable, drops its progress bar, shows the
            // completion text, and opens the playlist page through finalIntent when tapped. Other
            // values redraw "n / 100" with the bar at n. Both branches notify under id, replacing
            // the foreground notification.
            if (Integer.parseInt(progress[0]) == 100) {
                PendingIntent pIntentAfrobeat = PendingIntent.getActivity(DownloadMusicIntentService.this, Commun.getNewPendingRequestCode(DownloadMusicIntentService.this), finalIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notif = mBuilder.setContentIntent(pIntentAfrobeat)
                        .setContentText(getApplicationContext().getString(R.string.DownloadComplete))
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
            // A null or empty result means failure, so the progress notification is removed;
            // errors from cancel are ignored.
            if (file_url == null || file_url.equals("")) {
                try {
                    mNotifyManager.cancel(id);
                } catch(Exception e) {}

            }

            // Passing false leaves the notification on screen after the service leaves the
            // foreground, so a completed download keeps its "complete" notification.
            stopForeground(false);

            // The isHeld check avoids the exception that release throws on a lock that is not
            // held.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    }
}
