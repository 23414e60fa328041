/*
 * Plays an internet radio stream through a local file. An async task downloads the remote stream
 * into that file, a local proxy serves it over localhost, and a MediaPlayer plays from the proxy
 * once the first bytes land. A broadcast receiver, registered when a player is built, reacts to
 * several events: a stop request or another player's MUSIC_OFF stops the service, a headset unplug
 * or an incoming call halts playback, and the end of a call resumes it. While playing, a handler
 * timer polls the metadata link every 30 seconds and refreshes an ongoing notification. Stopping
 * tears down the timer, the player, the proxy and the download task, in that order.
 */
package com.ixdetia.africanmusic.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.ixdetia.africanmusic.R;
import com.ixdetia.africanmusic.SlidingMenuActivity;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.HeaderParserForTitleAndArtist;
import com.ixdetia.africanmusic.shared.MyAsync;
import com.ixdetia.africanmusic.shared.PrelisteningBroadcastReceiver;
import com.ixdetia.africanmusic.shared.StreamProxy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class RadioPlayService extends Service
{
	/**
	 * Static so other components can read it; set when an unplug or a call halts playback, and
	 * cleared when playback resumes after a call.
	 */
	public static boolean isOnPause = false;
	private static NotificationManager mNotifyManager = null;
	private static NotificationCompat.Builder mBuilder = null;
	private static Notification notif = null;
	private static RemoteViews contentView;
	/**
	 * Null means no playback is set up: play builds a player only when this is null, and
	 * resetMediaPlayer sets it back to null.
	 */
	public static MediaPlayer mediaPlayer = null;
    private PrelisteningBroadcastReceiver receiver;
    private IntentFilter filter;
    /**
     * True only when a ringing or off-hook state interrupted active playback; an unplug clears it,
     * so the end of a later call does not resume the stream.
     */
    private boolean wasPlayingBeforeCall;

	/**
	 * A fixed id, so each setNotificationPlay call replaces the same notification and
	 * setNotificationStop removes it.
	 */
	private static final int radioIDForNotifications = -100001;
	private static final String RADIO_CHANNEL_ID = "Radio";
	/**
	 * Both are set by onStartCommand: streamingLink feeds the download task, and streamingLinkMeta
	 * is polled for track details.
	 */
	private static String streamingLink = null, streamingLinkMeta = null;
	/**
	 * An empty string means unknown; the notification then falls back to the station name
	 * resource. myTypicalStopSelf clears both.
	 */
	public static String title = "", artist = "";

    private PowerManager.WakeLock wl = null;
    /**
     * Relies on wl being created in onCreate first.
     */
    public void acquireLock() { wl.acquire(); }
    /**
     * Guarded by isHeld, so a second release (for example in onDestroy after a call pause) does
     * not throw.
     */
    public void releaseLock() { if (wl != null && wl.isHeld()) wl.release(); }
    private StreamProxy strmProx;

    private RadioStreaming rStreaming = null;

	@Override
	public void onCreate() {
		super.onCreate();

        final PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so the download and
        // playback go on; it is taken at creation, before playback starts.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Music Wake Lock");
        acquireLock();

        // reset every flag of state
        wasPlayingBeforeCall = false;

        // play creates a new proxy if resetServer has nulled this one.
        strmProx = new StreamProxy();

        // Built once here, but registered only in play when a new player is set up, and
        // unregistered in myTypicalStopSelf.
        receiver = new PrelisteningBroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(Commun.RADIO_STOP)){
                    myTypicalStopSelf();
                }
                else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
                    // The extra is 0 for unplugged and 1 for plugged; the default of -1 falls
                    // through untouched.
                    int state = intent.getIntExtra("state", -1);
                    if (state == 0) { // headset disconnected
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            // An unplug releases the player fully but leaves the service running,
                            // with no automatic resume.
                            isOnPause = true;
                            releaseLock();
                            stopPlaying();
                            wasPlayingBeforeCall = false;
                        }
                    }
                }
                else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
                    String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                    if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                        // Both flags must be set: an unplug sets isOnPause but leaves
                        // wasPlayingBeforeCall false, so only a call-caused pause resumes here.
                        if (wasPlayingBeforeCall && isOnPause){
                            // stopPlaying nulled the player, so play builds a fresh player, proxy
                            // and download from the saved streamingLink.
                            play();
                            isOnPause = false;
                            wasPlayingBeforeCall = false;
                            startForeground(0, null);
                            acquireLock();
                            Intent i = new Intent();
                            i.setAction(Commun.RADIO_STARTED);
                            sendBroadcast(i);
                        }
                    }
                    else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                        // A ringing-to-off-hook sequence reaches here twice; the second time the
                        // player is null, so the flags set by the first pass stay as they are.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            wasPlayingBeforeCall = true;
                            isOnPause = true;
                            releaseLock();
                            stopPlaying();
                            // Passing false keeps the notification shown while playback is halted.
                            stopForeground(false);
                            Intent i = new Intent();
                            i.setAction(Commun.RADIO_STOPPED);
                            sendBroadcast(i);
                        }
                    }
                }
                else if (intent.getAction().equals(Commun.MUSIC_OFF)){
                    // 2 identifies this radio service as the broadcaster
                    if (((Byte)intent.getSerializableExtra("broadcaster")).byteValue() != Commun.RADIO_SERVICE_BROADCAST_ID)
                        myTypicalStopSelf();
                }
            }
        };
        // Lists the same four actions that onReceive branches on.
        filter = new IntentFilter();
        filter.addAction(Commun.RADIO_STOP);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Commun.MUSIC_OFF);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	}

    /**
     * The unregister is wrapped because it throws if the receiver is not registered. stopSelf
     * leads to onDestroy, which releases the player and the wake lock.
     */
    public void myTypicalStopSelf(){
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {}
        setNotificationStop();
        stopSelf();
        title = ""; artist = "";
    }

    @Override
    public void onDestroy() {
        // Announces the stop first, then releases the lock and tears down playback.
        Intent i = new Intent(); i.setAction(Commun.RADIO_STOPPED); sendBroadcast(i);
        releaseLock();
        stopPlaying();
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A second start while playing overwrites both links, but play does nothing, so the stream
		// is not restarted; only metadata polling picks up the new meta link.
		streamingLink = intent.getStringExtra(Commun.STREAMING_LINK);
		streamingLinkMeta = intent.getStringExtra(Commun.STREAMING_LINK_META);
				
		play();
        return Service.START_NOT_STICKY;
	}
	
	private void play() {
		if (mediaPlayer == null) {
            registerReceiver(receiver, filter);

            MediaPlayer.OnErrorListener myErrorListener = new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Only an IO error reported with an unknown cause ends the service; other
                    // errors are swallowed by returning true, which also keeps onCompletion from
                    // firing.
                    if (extra == MediaPlayer.MEDIA_ERROR_IO && what == MediaPlayer.MEDIA_ERROR_UNKNOWN){
                        errorDetected();
                    }
                    return true;
                }
            };
			
			// Deletes the previous session's file, so the proxy cannot serve stale audio before
			// the new download writes.
			new File(Commun.STREAMING_FILE_PATH).delete();
	    	
			try {
				mediaPlayer = new MediaPlayer();		
		    	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The player reads from the local proxy on port 8888 at the same path the download
				// task writes to, so the proxy is started before the task.
				mediaPlayer.setDataSource("http://localhost:8888" + Commun.STREAMING_FILE_PATH);
				mediaPlayer.setOnErrorListener(myErrorListener);
				// Fires after the download task calls prepareAsync on its first chunk.
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer.start();
					    Intent i = new Intent();
					    i.setAction(Commun.RADIO_STARTED);
					    sendBroadcast(i);
						setNotificationPlay(true);
						// Posts the first metadata poll at once; the runnable then repeats itself.
						startTimer();

						// Simulate a broadcast "MUSIC_OFF" so that each player stops !
						Intent j = new Intent();
					    j.setAction(Commun.MUSIC_OFF);
					    // Tags the broadcast with this service's id, so its own receiver ignores
					    // it in the MUSIC_OFF branch.
					    j.putExtra("broadcaster", Commun.RADIO_SERVICE_BROADCAST_ID);
					    sendBroadcast(j);
					}
				});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						myTypicalStopSelf();
					}
				});
				// resetServer leaves this null after any earlier stop.
				if (strmProx == null)
					strmProx = new StreamProxy();
                strmProx.start();
                rStreaming = new RadioStreaming();
                // Starts the download with the link taken from the start intent.
                rStreaming.ourExecute(new String[]{streamingLink});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Cancels the timer first so no later poll rebuilds the notification, then releases the player
	 * and proxy. It then cancels the task without interrupting it and closes its streams, which
	 * ends the blocking read.
	 */
	private void stopPlaying(){
		if (mediaPlayer != null) {
			try {
                cancelTimer();
                resetMediaPlayer();
                resetServer();
                try {
                    // Kept in its own try, so a failure here does not skip the outer steps.
                    rStreaming.cancel(false);
                    rStreaming.closeConnections();
                } catch (Exception e) { e.printStackTrace(); }
            } catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * makeSound only adds ticker text; the metadata refresh passes false, so updates stay silent.
	 */
	public void setNotificationPlay(boolean makeSound){
        Intent intent = new Intent(this, SlidingMenuActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_RADIO);
        // A fresh request code each time keeps this PendingIntent from reusing another one's
        // extras.
        PendingIntent contIntent = PendingIntent.getActivity(this, Commun.getNewPendingRequestCode(this),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        contentView = new RemoteViews(getPackageName(), R.layout.custom_radio_notification);
        contentView.setImageViewResource(R.id.custom_radio_image, R.drawable.radio_icon);

        // Falls back to the station name while no title is known.
        if (RadioPlayService.title != null && !RadioPlayService.title.equals("")) {
            contentView.setTextViewText(R.id.custom_radio_title, RadioPlayService.title);
        }
        else {
            contentView.setTextViewText(R.id.custom_radio_title, getApplicationContext().getString(R.string.afrobeatloveradio));

        }
        if (RadioPlayService.artist != null && !RadioPlayService.artist.equals("")) {
            contentView.setTextViewText(R.id.custom_radio_artist, RadioPlayService.artist);
        }
        // Android 8.0 and later drop a notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id has no effect, so repeated
            // calls are harmless.
            mNotifyManager.createNotificationChannel(new NotificationChannel(RADIO_CHANNEL_ID, RADIO_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        mBuilder = new NotificationCompat.Builder(this, RADIO_CHANNEL_ID)
                .setContentTitle(getApplicationContext().getString(R.string.prelistening)+" ...")
                .setContentText(RadioPlayService.title+" / "+RadioPlayService.artist)
                .setSmallIcon(Commun.SDK < 21 ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(contIntent)
                .setWhen(0)
                .setContent(contentView);

        if (makeSound){
            mBuilder.setTicker(getResources().getString(R.string.afrobeatloveradio));
        }
        notif = mBuilder.build();
        // The bigContentView and priority fields exist only from API 16.
        if (Commun.SDK >= 16) {
            notif.bigContentView = contentView;
            notif.priority = Notification.PRIORITY_HIGH;
        }
        // Reusing the same id replaces the earlier notification instead of adding another.
        mNotifyManager.notify(radioIDForNotifications, notif);
	}
	
    public void setNotificationStop(){
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyManager.cancel(radioIDForNotifications);
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    private void updateTitleAndArtist(){
        new GetTrackTitleArtist().ourExecute();
    }

    private Handler timerHandler = new Handler();
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTitleAndArtist();
            // Reschedules itself every 30000 ms until cancelTimer removes it.
            timerHandler.postDelayed(this, 30000);
        }
    };

    private void startTimer(){
        timerHandler.post(timerRunnable);
    }
    private void cancelTimer(){
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Fetches the current track details off the main thread and publishes them when they change.
     */
    public class GetTrackTitleArtist extends MyAsync<java.lang.Void, java.lang.Void, java.lang.Void> {

        @Override
        protected java.lang.Void doInBackground(java.lang.Void... params) {
            try{
                URL stream = new URL(streamingLinkMeta);

                HeaderParserForTitleAndArtist parser = new HeaderParserForTitleAndArtist();
                HeaderParserForTitleAndArtist.TrackData data = parser.getTrackDetails(stream);
                String newTitle = data.title;
                String newArtist = data.artist;
                // Skips the update when both values are unchanged.
                if (!title.equals(newTitle) || !artist.equals(newArtist)){
                    // Rejects only the case where both values are empty: title "A" with artist ""
                    // passes, because the artist differs from the title.
                    if (!newArtist.equals(newTitle) || !newArtist.equals(""))
                    {
                        title = newTitle; artist = newArtist;
                        // Rebuilds the notification from the background thread without a ticker,
                        // then tells listeners about the new track.
                        setNotificationPlay(false);
                        Intent i = new Intent(); i.setAction(Commun.RADIO_TITLE_ARTIST_CHANGED); sendBroadcast(i);
                    }
                }
            }
            catch(Exception e){ }
            return null;
        }
    }

    class RadioStreaming extends MyAsync<String,String,String> {

        /**
         * Held as fields so closeConnections, which stopPlaying calls from outside the task, can
         * close them.
         */
        InputStream input = null;
        FileOutputStream output = null;

        @Override
        protected String doInBackground(String... f_url) {
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();

                HttpURLConnection rc = (HttpURLConnection) connection;
                // Only a 404 is reported; any other status goes on to read the body.
                if (rc.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    errorDetected();
                    return null;
                }

                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(new File(Commun.STREAMING_FILE_PATH));

                // A 98304-byte buffer, which is 96 KiB per read.
                byte data[] = new byte[98304];
                int count;
                boolean alreadyPlaying = false;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    if (!alreadyPlaying){
                        // Called once, after the first chunk is written, so the proxy has data
                        // when the player asks for it.
                        mediaPlayer.prepareAsync();
                        alreadyPlaying = true;
                    }
                }
                // Finished streaming: dismiss notification then stop the service
                Intent i = new Intent();
                i.setAction(Commun.RADIO_STOPPED);
                sendBroadcast(i);
                setNotificationStop(); closeConnections();
                // The end of the stream runs the same teardown steps as an error stop, and then
                // stops the service.
                resetServer(); resetMediaPlayer(); myTypicalStopSelf();
            }
            catch (Exception e) {
                // stopPlaying cancels the task before closing the streams: the read it breaks is no error
                if (!isCancelled()) errorDetected();
            }
            return null;
        }

        private void closeConnections(){
            try{
                if (output != null) {
                    // Flushes before closing, so bytes already written reach the file the proxy
                    // serves.
                    output.flush();
                    output.close();
                    output = null;
                }
                if (input != null){
                    input.close();
                    input = null;
                }
            } catch (Exception e){}
        }
    }

    /**
     * Tells listeners that nothing is broadcasting, then stops the whole service.
     */
    private void errorDetected(){
        Intent i = new Intent();
        i.setAction(Commun.NO_BROADCAST_CURRENTLY);
        sendBroadcast(i);
        myTypicalStopSelf();
    }

    private void resetMediaPlayer(){
        try {
            // stop throws if the player was never prepared; the catch and the finally still null
            // the field, so play can build again.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        catch (Exception e){ e.printStackTrace(); }
        finally { mediaPlayer = null; }
    }

    private void resetServer(){
        try {
            // The proxy is always dropped, even if stopping it fails, so play starts a new one.
            strmProx.stop();
        } catch (Exception e){ e.printStackTrace(); }
        finally { strmProx = null; }
    }
}
