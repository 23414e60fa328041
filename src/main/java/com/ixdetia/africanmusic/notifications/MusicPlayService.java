/*
 * Plays a list of songs through one shared MediaPlayer and keeps a foreground notification, a
 * media session and a set of broadcasts in step with playback. Callers start the service with an
 * intent that carries a song list and an index. onStartCommand then pauses, resumes, toggles the
 * same song, or replaces the list and calls play. play builds a fresh player: its prepared
 * listener starts audio and posts the notification, and its completion listener picks the next
 * index. The playlist state (songs, currentMusic, repeatShuffle, isOnPause, mediaPlayer) is
 * static, so other classes can read it and reshape it. Each pause arms a five-minute alarm for
 * CancelAfterLongPauseService, and each resume cancels it; prelistening lists grow through a JSON
 * request when their last song is reached.
 */
package com.ixdetia.africanmusic.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.ixdetia.africanmusic.DownloadAndPreviewActivity;
import com.ixdetia.africanmusic.R;
import com.ixdetia.africanmusic.SlidingMenuActivity;
import com.ixdetia.africanmusic.database.AfrobeatDataSource;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.GetJsonAsync;
import com.ixdetia.africanmusic.shared.PlaylistSong;
import com.ixdetia.africanmusic.shared.PrelisteningBroadcastReceiver;
import com.ixdetia.africanmusic.shared.RemoteControlReceiver;
import com.ixdetia.africanmusic.shared.SimpleDownloadImagesTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlayService extends Service {
    /**
     * Partial wake lock held only while audio is playing. acquireLock and releaseLock check isHeld
     * first, so repeated calls never acquire twice and never release a lock that is not held.
     */
    private PowerManager.WakeLock wl = null;
    private PrelisteningBroadcastReceiver receiver;
    /**
     * Set only when an incoming or outgoing call paused playback, so the end of the call resumes
     * only in that case. Unplugging a headset clears it, so a call that ends after an unplug does
     * not restart the music.
     */
    private boolean wasPlayingBeforeCall = false;
    /**
     * Index into songs of the current track, with -1 meaning nothing is selected. Before nextSong,
     * the wrap-around paths set it to -1 so that the increment inside nextSong lands on 0.
     */
    public static int currentMusic = -1;
    /**
     * Compared against Commun's REPEAT_SHUFFLE constants by every navigation path. onStartCommand
     * resets it to nothing whenever a prelistening list starts.
     */
    public static int repeatShuffle = Commun.REPEAT_SHUFFLE_NOTHING;
    /**
     * Refreshed from the player each time playback starts or resumes.
     */
    public static int currentDuration = 1;
    /**
     * The active list. onStartCommand and potentialNewFileInPlaylistOrPlaylistOrderChanged replace
     * it as a whole, and handleRandomGoodSongsResult appends to it.
     */
    public static ArrayList<PlaylistSong> songs;
    private static final String BACKGROUND_MEDIA_PLAYER_CHANNEL_ID = "Background music player";

    /**
     * When true, forward navigation stops the service instead of advancing, previousSong replays
     * the same index, and playlist refreshes are ignored. play() clears it.
     */
    public static boolean playlistChangedWithSearch = false;
    /**
     * One id shared by startForeground and setNotificationStop, so each new notification replaces
     * the previous one instead of stacking beside it.
     */
    private static final int musicPreviewIDForNotifications = -100000;
    private static NotificationCompat.Builder mBuilder;
    private static NotificationManager mNotifyManager;
    public static String searchField = "";
    private static RemoteViews contentViewBig;
    private static RemoteViews contentViewSmall;
    /**
     * Rebuilt from scratch by setNotificationPlay and setNotificationPause, and handed to
     * startForeground after each rebuild.
     */
    private static Notification notif;
    /**
     * Replaced on every play(). It becomes null only in stopPlaying, and the null checks in other
     * methods rely on that.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * True only between a pause and the next resume. Every resume path checks it, so a player that
     * was stopped or is still preparing is never started by a resume.
     */
    public static boolean isOnPause = false;
    private Intent finalIntent;
    ComponentName mediaButtonReceiver = null;
    /**
     * Hardware media buttons are routed to RemoteControlReceiver, and transport controls to
     * mediaSessionCompatCallback.
     */
    MediaSessionCompat mediaSession = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The session is created before any playback because both notification builders set its
        // playback state. onDestroy deactivates and releases it.
        mediaButtonReceiver = new ComponentName(getApplicationContext(), RemoteControlReceiver.class);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "Afrobeat", mediaButtonReceiver, null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(mediaSessionCompatCallback);
        mediaSession.setActive(true);


        // Music-stream focus is requested once per service creation. The listener ignores every
        // focus change, so losing focus does not pause playback.
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is only created here. It is first acquired when a prepared song starts playing.
        wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Music Wake Lock");



        // One receiver handles the notification buttons, headset unplug, phone-state changes and
        // MUSIC_OFF from other players. Each action is matched by string equality against the
        // intent's action.
        receiver = new PrelisteningBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Commun.PRELISTEN_STOP)) {
                    myTypicalStopSelf(true);
                } else if (intent.getAction().equals(Commun.PRELISTEN_PREVIOUS)) {
                    goToPreviousSong();
                } else if (intent.getAction().equals(Commun.PRELISTEN_NEXT)) {
                    goToNextSong();
                } else if (intent.getAction().equals(Commun.PRELISTEN_PLAY_PAUSE)) {
                    pause(false);
                } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    // A state extra of 0 means the headset was unplugged. pause(true) can only
                    // pause, so plugging a headset back in never restarts playback.
                    if (intent.getIntExtra("state", -1) == 0) {
                        // Headset has been disconnected
                        pause(true);
                        wasPlayingBeforeCall = false;
                    }
                } else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    // Changes to the call state are read from the EXTRA_STATE string.
                    String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                    if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                 // Resumes only if the call itself caused the pause and the player is still
                 // paused. If the user resumed during the call, isOnPause is already false.
                 if (wasPlayingBeforeCall && isOnPause) {
                    acquireLock();
                    currentDuration = mediaPlayer.getDuration();
                    mediaPlayer.start();

                    isOnPause = false;
                    wasPlayingBeforeCall = false;

                    setNotificationPlay();
                    // The pause during the call left foreground, so foreground is restored along
                    // with the playing notification.
                    MusicPlayService.this.startForeground(musicPreviewIDForNotifications, notif);
                    Intent newintent = new Intent();
                    newintent.setAction(Commun.PLAYING_STARTED);
                    sendBroadcast(newintent);
                }
            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) || phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    isOnPause = true;

                    wasPlayingBeforeCall = true;

                    setNotificationPause();
                    // Keeps the paused notification visible while the service leaves foreground.
                    // Unlike pause(), no countdown alarm is armed here.
                    MusicPlayService.this.stopForeground(false);
                    Intent newintent = new Intent();
                    newintent.setAction(Commun.PLAYING_PAUSED);
                    sendBroadcast(newintent);

                    releaseLock();
                }
            }
        } else if (intent.getAction().equals(Commun.MUSIC_OFF)) {
            // The broadcaster extra is read back as a Byte. onPrepared sends MUSIC_OFF with this
            // service's own id, and the first test skips that broadcast, so starting a song does
            // not stop the service itself.
            byte caller = (Byte) intent.getSerializableExtra("broadcaster");
            if (caller != Commun.MUSIC_PLAY_SERVICE_BROADCAST_ID || caller == Commun.BROADCAST_ID_TO_KILL_RADIO_ON_PAUSE) {
                myTypicalStopSelf(true);
            }
        }
    }
};
// The filter lists exactly the actions handled above. onDestroy unregisters the receiver.
IntentFilter intentFilter = new IntentFilter();
intentFilter.addAction(Commun.PRELISTEN_STOP);
intentFilter.addAction(Commun.PRELISTEN_PREVIOUS);
intentFilter.addAction(Commun.PRELISTEN_NEXT);
intentFilter.addAction(Commun.PRELISTEN_PLAY_PAUSE);
intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
intentFilter.addAction(Commun.MUSIC_OFF);
intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(receiver, intentFilter);

        }

/**
 * At the first song with neither repeat mode set, pressing previous within 5000 ms stops the
 * service; later than that, it restarts the song. Otherwise, within 5 s the index moves back, and
 * later the same index replays on a new player. Example with no repeat at index 4: at 3200 ms,
 * previousSong(true) plays index 3; at 12000 ms, previousSong(false) plays index 4 again.
 */
private void goToPreviousSong() {
        if (currentMusic == 0 && repeatShuffle != Commun.REPEAT_SHUFFLE_REPEAT_SONG && repeatShuffle != Commun.REPEAT_SHUFFLE_REPEAT_PLAYLIST) {
        if (mediaPlayer.getCurrentPosition() <= 5000) {
        myTypicalStopSelf(true);
        } else {
        mediaPlayer.seekTo(0);
        }
        } else {
        if (mediaPlayer.getCurrentPosition() <= 5000) {
        mediaPlayer.stop();
        previousSong(true);
        } else {
        mediaPlayer.stop();
        previousSong(false);
        }
        }
        }

/**
 * Example with 5 songs. At index 2, nextSong plays 3. At index 4 with repeat-playlist, the index
 * becomes -1 and nextSong plays 0. At index 4 with repeat-song, the same player seeks to 0. At the
 * end of a prelistening list, nextSong fetches more songs. Any other case stops the service.
 */
private void goToNextSong() {
        if (songs.size() != currentMusic + 1 && !playlistChangedWithSearch) {
        mediaPlayer.stop();
        nextSong();
        } else if (repeatShuffle == Commun.REPEAT_SHUFFLE_REPEAT_PLAYLIST && songs.size() == currentMusic + 1 && !playlistChangedWithSearch) {
        currentMusic = -1;
        mediaPlayer.stop();
        nextSong();
        } else if (repeatShuffle == Commun.REPEAT_SHUFFLE_REPEAT_SONG && songs.size() == currentMusic + 1 && !playlistChangedWithSearch) {
        mediaPlayer.seekTo(0);
        } else if (songs.size() == currentMusic + 1 && songs.get(0).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING) {
        nextSong();
        } else {
        myTypicalStopSelf(true);
        }
        }

/**
 * Safe to call repeatedly: the isHeld check keeps the lock from being acquired twice.
 */
public void acquireLock() {
        if (wl != null && !wl.isHeld()) {
        wl.acquire();
        }
        }

public void releaseLock() {
        if (wl != null && wl.isHeld()) {
        wl.release();
        }
        }

/**
 * The Intent and request code 0 match those in cancelCountdownTimer, so both methods refer to the
 * same PendingIntent. A later set replaces the earlier alarm instead of adding a second one.
 * Example: a pause at 10:00 wakes the device at 10:05.
 */
public void startCountdownTimer() {
        Intent intent = new Intent(this, CancelAfterLongPauseService.class);
        PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // stop the service after 5 minutes of pause
        calendar.add(Calendar.MINUTE, 5);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }

/**
 * Cancelling when no alarm is pending has no effect, so every resume path calls this without
 * checking.
 */
public void cancelCountdownTimer() {
        Intent intent = new Intent(this, CancelAfterLongPauseService.class);
        PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        }

/**
 * Works as a toggle. A playing player is paused. A paused one resumes only when onlyPause is
 * false. A player that is neither playing nor paused, such as one still preparing, is left alone.
 */
public void pause(boolean onlyPause) {
        if (mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
        isOnPause = true;

        // setNotificationPause ends with startForeground. The stopForeground(false) that follows
        // must stay after it, so the service leaves foreground but the paused notification stays.
        setNotificationPause();
        MusicPlayService.this.stopForeground(false);
        Intent newintent = new Intent();
        newintent.setAction(Commun.PLAYING_PAUSED);
        sendBroadcast(newintent);

        // The lock is released and the five-minute stop alarm armed only after a real pause. A
        // paused service therefore neither keeps the CPU awake nor lives forever.
        releaseLock();
        startCountdownTimer();
        } else if (!onlyPause) {
        if (isOnPause == true) {
        cancelCountdownTimer();
        acquireLock();
        // The resume path mirrors onPrepared: cancel the alarm, take the lock, start the player,
        // then post the playing notification and return to foreground.
        currentDuration = mediaPlayer.getDuration();
        mediaPlayer.start();

        isOnPause = false;
        setNotificationPlay();
        MusicPlayService.this.startForeground(musicPreviewIDForNotifications, notif);
        Intent newintent = new Intent();
        newintent.setAction(Commun.PLAYING_STARTED);
        sendBroadcast(newintent);
        }
        }
        }

/**
 * With true, a PLAYING_STOPPED_FOR_PLAYLIST broadcast goes out before stopSelf. Releasing the
 * player, the lock and the session is left to onDestroy.
 */
public void myTypicalStopSelf(boolean fromThisService) {
        if (fromThisService) {
        Intent newintent = new Intent();
        newintent.setAction(Commun.PLAYING_STOPPED_FOR_PLAYLIST);
        sendBroadcast(newintent);
        }
        stopSelf();
        }

@Override
public void onTaskRemoved(Intent rootIntent) {
        // Stops the player first, so PLAYING_STOPPED is broadcast and the notification is removed
        // before the service ends with the task.
        stopPlaying();
        myTypicalStopSelf(true);
        super.onTaskRemoved(rootIntent);
        }

@Override
public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // A normal start carries the full list and the index to play. The pause and resume intents
        // below return before the list is read.
        ArrayList<PlaylistSong> newS = (ArrayList<PlaylistSong>) intent.getSerializableExtra(Commun.SONGS_LIST);
        int songToPlay = intent.getIntExtra(Commun.SONG_TO_PLAY, 0);
        searchField = intent.getStringExtra(Commun.KEYWORD);

        // Same steps as pause() for a playing player. Nothing happens if the player is already
        // paused.
        if (intent.getBooleanExtra(Commun.ACTION_PAUSE, false) == true) {
        if (mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
        isOnPause = true;
        setNotificationPause();
        MusicPlayService.this.stopForeground(false);
        Intent newintent = new Intent();
        newintent.setAction(Commun.PLAYING_PAUSED);
        sendBroadcast(newintent);

        releaseLock();
        startCountdownTimer();
        }
        return START_NOT_STICKY;
        }
        // Same steps as the resume branch of pause(). Nothing happens unless a pause is in effect.
        if (intent.getBooleanExtra(Commun.ACTION_PLAY_AFTER_PAUSE, false) == true) {
        if (isOnPause) {
        cancelCountdownTimer();
        acquireLock();
        currentDuration = mediaPlayer.getDuration();
        mediaPlayer.start();
        isOnPause = false;
        setNotificationPlay();
        MusicPlayService.this.startForeground(musicPreviewIDForNotifications, notif);
        Intent newintent = new Intent();
        newintent.setAction(Commun.PLAYING_STARTED);
        sendBroadcast(newintent);
        }
        return START_NOT_STICKY;
        }

        if (songs != null && currentMusic != -1) {
        // The requested song counts as the current one when remID, link and playlistID all match.
        // The size test keeps currentMusic within the old list before get is called.
        if (songs.size() >= currentMusic + 1 && songs.get(currentMusic).remID == newS.get(songToPlay).remID && songs.get(currentMusic).link.equals(newS.get(songToPlay).link) && songs.get(currentMusic).playlistID == newS.get(songToPlay).playlistID) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
        // Tapping the current song while it plays pauses it.
        pause(true);
        } else {
        // If the current song is paused or finished, tapping it adopts the new list and restarts
        // the song on a new player; playback does not resume from the paused position.
        currentMusic = songToPlay;
        songs = newS;
        play(false);
        }
        return START_NOT_STICKY;
        }
        }

        currentMusic = songToPlay;
        songs = newS;
        // The old player is stopped and released before play creates the new one, so two players
        // never sound together.
        stopPlaying();
        play(false);
        // play only starts asynchronous preparation, so resetting the mode after it still applies
        // before the song starts.
        if (songs.get(currentMusic).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING) {
        repeatShuffle = Commun.REPEAT_SHUFFLE_NOTHING;
        }
        return START_NOT_STICKY;
    }

@Override
public void onDestroy() {

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // The catch lets the rest of the cleanup run.
        try {
        unregisterReceiver(receiver);
        } catch (Exception e) {
        }

        releaseLock();

        stopPlaying();

        mediaSession.setActive(false);
        mediaSession.release();

        super.onDestroy();
        }

/**
 * A new MediaPlayer is created on every call, and the one it replaces is released. The prepared
 * and completion listeners must be set before prepareMediaPlayer calls prepareAsync.
 */
private void play(final boolean comingFromNextOrPrevious) {
        // Clears the search flag, so navigation works normally on the list being played.
        playlistChangedWithSearch = false;
        // The previous player is released before it is replaced, so its native resources are freed
        // even when it was never stopped.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
@Override
public void onPrepared(MediaPlayer mp) {
        // Runs once the data source is ready. The countdown alarm is cancelled before the lock is
        // taken, so a pause alarm from the earlier song cannot stop this one.
        cancelCountdownTimer();
        acquireLock();
        currentDuration = mp.getDuration();
        mediaPlayer.start();
        setNotificationPlay();
        MusicPlayService.this.startForeground(musicPreviewIDForNotifications, notif);
        Intent newintent = new Intent();
        newintent.setAction(Commun.PLAYING_STARTED);

        // Listeners use this flag to tell a skip or an automatic advance from a direct start.
        if (comingFromNextOrPrevious) newintent.putExtra(Commun.COMING_WITH_PREVIOUS_OR_NEXT, true);

        sendBroadcast(newintent);

        // Announces to other players that music started. This service's receiver ignores its own
        // id.
        Intent musicOffIntent = new Intent();
        musicOffIntent.setAction(Commun.MUSIC_OFF);
        musicOffIntent.putExtra("broadcaster", Commun.MUSIC_PLAY_SERVICE_BROADCAST_ID);
        sendBroadcast(musicOffIntent);

            // Songs with a positive remID get a per-song cache file name and cover. All others
            // share the default cover.
            String whichFileName = "others_def_cover";
            String imageUrlCover = "http://images.sample-host.example/images/others/def_cover.png";
            if (songs.get(currentMusic).remID > 0) {
                whichFileName = "m" + songs.get(currentMusic).remID;
                imageUrlCover = "http://images.sample-host.example/images/" + songs.get(currentMusic).remID +".jpg";
            }
            // the cover is loaded first, then the overlay; the session metadata gets the cover
            new SimpleDownloadImagesTask() {
                    @Override
                    protected void onPostExecute(final Bitmap result) {
                        new SimpleDownloadImagesTask() {
                                @Override
                                protected void onPostExecute(Bitmap bm) {
                                    // Session metadata is set only when the cover loaded and the
                                    // player was not stopped meanwhile. Otherwise the previous metadata stays.
                                    if (result != null && mediaPlayer != null) {
                                        // Below API 26 the artist is folded into the title and the
                                        // artist key is left null. For prelistening lists or
                                        // negative playlist ids, the duration is -1.
                                        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, Build.VERSION.SDK_INT < 26 ? null : songs.get(currentMusic).artist)
                                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, Build.VERSION.SDK_INT < 26 ? songs.get(currentMusic).title + " - " + songs.get(currentMusic).artist : songs.get(currentMusic).title)
                                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, (songs.get(0).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING || songs.get(0).playlistID < 0) ? -1 : mediaPlayer.getDuration())
                                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, result)
                                                .build());
                                    }
                                }
                            }.setPotentialLocalFileName("overlay").setRemoteUrl("http://images.sample-host.example/images/others/overlay.png").checkIfImageInCache().execute();
                        }
                    }.setPotentialLocalFileName(whichFileName).setRemoteUrl(imageUrlCover).checkIfImageInCache().execute();
        }
        });
                                    // Counts the play, then chooses the next step as goToNextSong
                                    // does. Here, though, both repeat branches are skipped for
                                    // prelistening lists. At the last song in repeat-song mode,
                                    // nextSong keeps the index and plays the same song again.
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            new AfrobeatDataSource(getApplicationContext()).incrementCountPlay(songs.get(currentMusic).remID, songs.get(currentMusic).playlistID);
                                            if ((songs.size() != currentMusic + 1 && !playlistChangedWithSearch)) {
                                                mp.stop();
                                                nextSong();
                                            } else if ((repeatShuffle == Commun.REPEAT_SHUFFLE_REPEAT_PLAYLIST && songs.size() == currentMusic + 1 && !playlistChangedWithSearch) && songs.get(0).playlistID != Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING) {
                                                currentMusic = -1;
                                                mp.stop();
                                                nextSong();
                                            } else if ((repeatShuffle == Commun.REPEAT_SHUFFLE_REPEAT_SONG && songs.size() == currentMusic + 1 && !playlistChangedWithSearch) && songs.get(0).playlistID != Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING) {
                                                mp.stop();
                                                nextSong();
                                            } else if ((songs.size() == currentMusic + 1 && songs.get(0).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING)) {
                                                // end of a random songs list: fetch more songs
                                                newRandomGoodSongsRetrieving(true);
                                            } else {
                                                myTypicalStopSelf(true);
                                            }
                                        }
                                    });
                                    // The listeners are in place first, so a fast prepare cannot
                                    // go unnoticed.
                                    prepareMediaPlayer();
                    }
/**
 * Sends every remID already in the list to the request. Example: ids 12, 40 and 7 give "-12-40-7",
 * and substring(1) sends "12-40-7".
 */
private void newRandomGoodSongsRetrieving(final boolean takeActionAfterRetrieving) {
        String preferences = "";
        for (PlaylistSong song : songs) {
        preferences += "-" + song.remID;
        }
        try {
        new GetJsonAsync() {
@Override
protected void onPostExecute(JSONObject firstResponseJsonObject) {
        if (firstResponseJsonObject != null) {
        try {
        // A malformed response is logged and the list is left as it was. The check below then
        // finds no new song and stops the service.
        handleRandomGoodSongsResult(firstResponseJsonObject);
        } catch (JSONException e) {
        e.printStackTrace();
        }
        if (takeActionAfterRetrieving) {
        // If the list still ends at the current song after appending, nothing new arrived and the
        // service stops.
        if (songs.size() == currentMusic + 1 && songs.get(0).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING) {
        myTypicalStopSelf(true);
        } else {
        mediaPlayer.stop();
        // The index advances only after new songs were appended, so it stays in range.
        currentMusic++;

        new SimpleDownloadImagesTask() {
@Override
protected void onPostExecute(Bitmap bm) {
        // play(true) runs once the small cover download finishes, whether or not it succeeded.
        play(true);
        }
        }.setPotentialLocalFileName("m" + songs.get(currentMusic).remID + "_").setRemoteUrl("http://images.sample-host.example/images/" + songs.get(currentMusic).remID + "_s.jpg").checkIfImageInCache().execute();
        }
        }
        } else {
        // A failed request stops the service only when the caller asked for an action. Otherwise
        // the list stays as it is.
        if (takeActionAfterRetrieving) {
        myTypicalStopSelf(true);
        }
        }
        }
        }.ourExecute(Commun.createGetNewRandomGoodSongsJSONObject(preferences.substring(1)), MusicPlayService.this);
        } catch (JSONException e) {
        e.printStackTrace();
        }
        }

/**
 * Each entry is parsed on its own, so one malformed song is logged and skipped while the rest are
 * added. A missing songs array throws to the caller. Every added song is marked as prelistening,
 * which keeps the list on the prelistening paths.
 */
private void handleRandomGoodSongsResult(JSONObject resultJsonObject) throws JSONException {
        JSONArray jSonSongs = resultJsonObject.getJSONArray("songs");
        for (int i = 0; i < jSonSongs.length(); i++) {
        try {
        JSONObject remSong = jSonSongs.getJSONObject(i);
        PlaylistSong song = new PlaylistSong();
        song.title = remSong.getString("title");
        song.artist = remSong.getString("artist");
        song.link = remSong.getString("songUrl");
        song.remID = remSong.getInt("songID");
        song.canSkip = remSong.getBoolean("canSkip");
        song.playlistID = Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING;
        songs.add(song);
        } catch (JSONException e) {
        e.printStackTrace();
        }
        }
        }

/**
 * After the first call the player is null, so a second call does nothing and does not broadcast
 * again. stopForeground(true) also removes the notification, and the broadcast's extra asks
 * listeners to end prelistening.
 */
private void stopPlaying() {
        if (mediaPlayer != null) {
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
        setNotificationStop();
        MusicPlayService.this.stopForeground(true);
        Intent intent = new Intent();
        intent.setAction(Commun.PLAYING_STOPPED);
        intent.putExtra("KILL_PRELISTENING_SERVICE", true);
        sendBroadcast(intent);
        }
        }

/**
 * A downloaded file at afrobeat/<title> _ <artist> _ Afrobeat Android App.mp3 is preferred, and
 * otherwise the link is streamed. If one of the caught exceptions occurs, the player stays
 * unprepared and the service stops, as it does when nothing more can be played.
 */
public void prepareMediaPlayer() {
        try {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The local file name is built from the current song's title and artist. A file already
        // downloaded under that name is played instead of the link.
        String potentialSongFileName = Environment.getExternalStorageDirectory() + "/afrobeat/" + songs.get(currentMusic).title + " _ " + songs.get(currentMusic).artist + " _ Afrobeat Android App.mp3";
        File fileAppSong = new File(potentialSongFileName);
        if (DownloadAndPreviewActivity.fileAlreadyExists(fileAppSong)) {
        mediaPlayer.setDataSource(potentialSongFileName.replace("\\s", "%20"));
        } else {
        mediaPlayer.setDataSource(songs.get(currentMusic).link);
        }
        // prepareAsync returns at once. Playback begins only in the prepared listener set in
        // play().
        mediaPlayer.prepareAsync();

        } catch (IOException e) {
        myTypicalStopSelf(true);
        } catch (IllegalArgumentException e1) {
        myTypicalStopSelf(true);
        } catch (IllegalStateException ise) {
        myTypicalStopSelf(true);
        }
        }

/**
 * Returns a new bitmap with bmp1's size and config: bmp1 is drawn at the origin and bmp2 centred
 * on it. Example: a 200x200 bmp1 and a 50x30 bmp2 give an offset of (75, 85) by integer division.
 * If bmp2 is larger, the offsets go negative and its edges are clipped.
 */
public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, (bmp1.getWidth() - bmp2.getWidth()) / 2, (bmp1.getHeight() - bmp2.getHeight()) / 2, null);
        return bmOverlay;
        }

/**
 * Transport controls from the session. Play and pause both call pause(false), which acts on the
 * player's current state rather than on the command itself.
 */
MediaSessionCompat.Callback mediaSessionCompatCallback = new MediaSessionCompat.Callback() {
@Override
public void onSeekTo(long position) {
        // Seeking only reaches the base class; the player position is not changed.
        super.onSeekTo(position);
        }

@Override
public void onPlay() {
        super.onPlay();
        pause(false);
        }

@Override
public void onPause() {
        super.onPause();
        pause(false);
        }

@Override
public void onSkipToPrevious() {
        super.onSkipToPrevious();
        goToPreviousSong();
        }

@Override
public void onSkipToNext() {
        super.onSkipToNext();
        goToNextSong();
        }
        };

public void previousSong(boolean fromCompletion) {

        // When the flag is false, the same index is played again from the start. When it is true,
        // the index moves back one song. With repeat mode 2, index 0 wraps to the last song, and
        // with repeat mode 1 the index stays the same. After a search changed the list, the same
        // index is played again as well.
        if (fromCompletion) {
        if (!playlistChangedWithSearch) {
        if (repeatShuffle == Commun.REPEAT_SHUFFLE_REPEAT_PLAYLIST) {
        if (currentMusic != 0) {
        currentMusic--;
        play(true);
        } else {
        currentMusic = songs.size() - 1;
        play(true);
        }
        } else if (repeatShuffle == Commun.REPEAT_SHUFFLE_REPEAT_SONG) {
        play(true);
        } else {
        // No lower bound is applied here. goToPreviousSong reaches this path at index 0 only when
        // a repeat mode is set, and then the other branches run.
        currentMusic--;
        play(true);
        }
        } else {
        play(true);
        }
        } else {
        play(true);
        }
        }

/**
 * Callers that wrap set currentMusic to -1 first. Prelistening lists fetch more songs at the end.
 * Otherwise the index advances, after the small cover under the cache name m<remID>_ is requested,
 * which is the name the notification builders look up. Other lists advance unless repeat-song is
 * set, then play.
 */
public void nextSong() {

        if (songs.get(0).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING) {
        if (songs.size() == currentMusic + 1) {
        newRandomGoodSongsRetrieving(true);
        } else {
        currentMusic++;
        new SimpleDownloadImagesTask() {
@Override
protected void onPostExecute(Bitmap bm) {
        play(true);
        }
        }.setPotentialLocalFileName("m" + songs.get(currentMusic).remID + "_").setRemoteUrl("http://images.sample-host.example/images/" + songs.get(currentMusic).remID + "_s.jpg").checkIfImageInCache().execute();
        }
        } else {
        if (repeatShuffle != Commun.REPEAT_SHUFFLE_REPEAT_SONG) {
        currentMusic++;
        }
        play(true);
        }
        }

public void setNotificationPlay() {
        Intent notificationIntent = new Intent(this, SlidingMenuActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification opens the musics page for prelistening or an empty state, and the
        // playlist page otherwise. A new request code each time, with FLAG_UPDATE_CURRENT, keeps
        // the pending intents apart.
        if (songs == null || songs.size() == 0 || currentMusic == -1 || songs.get(currentMusic).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING) {
        notificationIntent.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_MUSICS);
        } else {
        notificationIntent.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_PLAYLIST);
        }
        PendingIntent intentContent = PendingIntent.getActivity(this, Commun.getNewPendingRequestCode(this), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        contentViewSmall = new RemoteViews(getPackageName(), R.layout.custom_prelistening_notification_small);
        contentViewBig = new RemoteViews(getPackageName(), R.layout.custom_prelistening_notification_big);

        // The cached small cover is used if present. Otherwise the launcher icon is shown.
        if (new File(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_").exists()) {
        contentViewSmall.setImageViewBitmap(R.id.custom_prelistening_image_small, BitmapFactory.decodeFile(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_"));
        contentViewBig.setImageViewBitmap(R.id.custom_prelistening_image_big, BitmapFactory.decodeFile(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_"));
        } else {
        contentViewSmall.setImageViewResource(R.id.custom_prelistening_image_small, R.drawable.ic_launcher);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_image_big, R.drawable.ic_launcher);
        }

        contentViewSmall.setImageViewResource(R.id.custom_prelistening_play_pause_small, R.drawable.ic_pause);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_play_pause_big, R.drawable.ic_pause);

        contentViewSmall.setImageViewResource(R.id.custom_prelistening_previous_small, R.drawable.player_previous);
        contentViewSmall.setImageViewResource(R.id.custom_prelistening_next_small, R.drawable.player_next);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_previous_big, R.drawable.player_previous);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_next_big, R.drawable.player_next);

        // For a prelistening song with canSkip false, every control image is set to resource -1
        // and the session's playback state is cleared to null. Every other song advertises pause
        // and both skips.
        if (songs.get(currentMusic).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING) {
        if (songs.get(currentMusic).canSkip == false) {
        contentViewSmall.setImageViewResource(R.id.custom_prelistening_play_pause_small, -1);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_play_pause_big, -1);
        contentViewSmall.setImageViewResource(R.id.custom_prelistening_previous_small, -1);
        contentViewSmall.setImageViewResource(R.id.custom_prelistening_next_small, -1);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_previous_big, -1);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_next_big, -1);

        mediaSession.setPlaybackState(null);
        } else {
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 0).setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).build());
        }
        } else {
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 0).setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).build());
        }

        contentViewSmall.setTextViewText(R.id.custom_prelistening_title_small, songs.get(currentMusic).title);
        contentViewSmall.setTextViewText(R.id.custom_prelistening_artist_small, songs.get(currentMusic).artist);
        contentViewBig.setTextViewText(R.id.custom_prelistening_title_big, songs.get(currentMusic).title);
        contentViewBig.setTextViewText(R.id.custom_prelistening_artist_big, songs.get(currentMusic).artist);

        // Each button sends a broadcast with its own action. The receiver registered in onCreate
        // handles these, so differing actions keep the PendingIntents apart despite the shared
        // request code 0.
        PendingIntent stopPendingIntent = PendingIntent
        .getBroadcast(MusicPlayService.this, 0, new Intent(
        Commun.PRELISTEN_STOP), 0);
        contentViewBig.setOnClickPendingIntent(R.id.custom_prelistening_stop_big, stopPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.custom_prelistening_stop_small, stopPendingIntent);

        PendingIntent previousPendingIntent = PendingIntent
        .getBroadcast(MusicPlayService.this, 0, new Intent(
        Commun.PRELISTEN_PREVIOUS), 0);
        contentViewBig.setOnClickPendingIntent(R.id.custom_prelistening_previous_big, previousPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.custom_prelistening_previous_small, previousPendingIntent);

        PendingIntent nextPendingIntent = PendingIntent
        .getBroadcast(MusicPlayService.this, 0, new Intent(
        Commun.PRELISTEN_NEXT), 0);
        contentViewBig.setOnClickPendingIntent(R.id.custom_prelistening_next_big, nextPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.custom_prelistening_next_small, nextPendingIntent);

        PendingIntent playPendingIntent = PendingIntent
        .getBroadcast(MusicPlayService.this, 0, new Intent(
        Commun.PRELISTEN_PLAY_PAUSE), 0);
        contentViewBig.setOnClickPendingIntent(R.id.custom_prelistening_play_pause_big, playPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.custom_prelistening_play_pause_small, playPendingIntent);
        // From API 26 a channel is required. Creating it again with the same id on every rebuild
        // is allowed by the platform, and it keeps the channel's existing importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
// Create the NotificationChannel
        CharSequence name = BACKGROUND_MEDIA_PLAYER_CHANNEL_ID;
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(BACKGROUND_MEDIA_PLAYER_CHANNEL_ID, name, importance);
        channel.enableVibration(false);
        channel.enableLights(false);
// Register the channel with the system
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        notif = new NotificationCompat.Builder(this, BACKGROUND_MEDIA_PLAYER_CHANNEL_ID)
        .setContentTitle(getApplicationContext().getString(R.string.prelistening) + " ...")
        .setContentText(songs.get(currentMusic).title + " - " + songs.get(currentMusic).artist)
        .setSmallIcon(Commun.SDK < 21 ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif)
        .setLargeIcon(new File(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_").exists() ? BitmapFactory.decodeFile(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_") : null)
        .setAutoCancel(false)
        .setOngoing(true)
        .setContentIntent(intentContent)
        .setTicker(getResources().getString(R.string.playingnow) + "  " + songs.get(currentMusic).title + " - " + songs.get(currentMusic).artist)
        .setWhen(0)
        .setContent(contentViewSmall)
        .setVibrate(null)
        .build();
        // Custom big views and priority fields exist from API 16, so they are set only there.
        if (Commun.SDK >= 16) {
        notif.bigContentView = contentViewBig;
        notif.priority = Notification.PRIORITY_HIGH;
        notif.sound = null;
        notif.vibrate = null;
        }
        } else {
        // Below API 26 the builder needs no channel id. The content is the same as in the branch
        // above.
        mBuilder = new NotificationCompat.Builder(this)
        .setContentTitle(getApplicationContext().getString(R.string.prelistening) + " ...")
        .setContentText(songs.get(currentMusic).title + " - " + songs.get(currentMusic).artist)
        .setSmallIcon(Commun.SDK < 21 ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif)
        .setLargeIcon(new File(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_").exists() ? BitmapFactory.decodeFile(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_") : null)
        .setAutoCancel(false)
        .setOngoing(true)
        .setContentIntent(intentContent)
        .setTicker(getResources().getString(R.string.playingnow) + "  " + songs.get(currentMusic).title + " - " + songs.get(currentMusic).artist)
        .setWhen(0)
        .setContent(contentViewSmall);

        notif = mBuilder.build();
        if (Commun.SDK >= 16) {
        notif.bigContentView = contentViewBig;
        notif.priority = Notification.PRIORITY_HIGH;
        notif.sound = null;
        notif.vibrate = null;
        }
        }
        setImageRemotelyTheGlideWay();
        }

/**
 * Mirrors setNotificationPlay with a play icon and a PAUSED session state that offers play. It is
 * not ongoing, so it can be dismissed after the caller drops foreground. For prelistening or when
 * no song is selected, the content intent wraps an empty Intent.
 */
public void setNotificationPause() {

        PendingIntent intentContent;

        if (songs != null && songs.size() != 0 && currentMusic != -1 && songs.get(currentMusic).playlistID != Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING) {
        Intent notificationIntent = new Intent(this, SlidingMenuActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_PLAYLIST);
        intentContent = PendingIntent.getActivity(this, Commun.getNewPendingRequestCode(this), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
        intentContent = PendingIntent.getActivity(this, Commun.getNewPendingRequestCode(this), new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }


        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        contentViewSmall = new RemoteViews(getPackageName(), R.layout.custom_prelistening_notification_small);
        contentViewBig = new RemoteViews(getPackageName(), R.layout.custom_prelistening_notification_big);

        if (new File(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_").exists()) {
        contentViewSmall.setImageViewBitmap(R.id.custom_prelistening_image_small, BitmapFactory.decodeFile(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_"));
        contentViewBig.setImageViewBitmap(R.id.custom_prelistening_image_big, BitmapFactory.decodeFile(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_"));
        } else {
        contentViewSmall.setImageViewResource(R.id.custom_prelistening_image_small, R.drawable.ic_launcher);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_image_big, R.drawable.ic_launcher);
        }

        contentViewSmall.setImageViewResource(R.id.custom_prelistening_play_pause_small, R.drawable.ic_play);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_play_pause_big, R.drawable.ic_play);

        contentViewSmall.setImageViewResource(R.id.custom_prelistening_previous_small, R.drawable.player_previous);
        contentViewSmall.setImageViewResource(R.id.custom_prelistening_next_small, R.drawable.player_next);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_previous_big, R.drawable.player_previous);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_next_big, R.drawable.player_next);

        if (songs.get(currentMusic).playlistID == Commun.PLAYLIST_ID_FOR_MUSIC_PRELISTENING) {
        if (songs.get(currentMusic).canSkip == false) {
        contentViewSmall.setImageViewResource(R.id.custom_prelistening_play_pause_small, -1);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_play_pause_big, -1);
        contentViewSmall.setImageViewResource(R.id.custom_prelistening_previous_small, -1);
        contentViewSmall.setImageViewResource(R.id.custom_prelistening_next_small, -1);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_previous_big, -1);
        contentViewBig.setImageViewResource(R.id.custom_prelistening_next_big, -1);

        mediaSession.setPlaybackState(null);
        } else {
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 0).setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).build());
        }
        } else {
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 0).setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).build());
        }

        contentViewSmall.setTextViewText(R.id.custom_prelistening_title_small, songs.get(currentMusic).title);
        contentViewSmall.setTextViewText(R.id.custom_prelistening_artist_small, songs.get(currentMusic).artist);
        contentViewBig.setTextViewText(R.id.custom_prelistening_title_big, songs.get(currentMusic).title);
        contentViewBig.setTextViewText(R.id.custom_prelistening_artist_big, songs.get(currentMusic).artist);

        PendingIntent stopPendingIntent = PendingIntent
        .getBroadcast(MusicPlayService.this, 0, new Intent(
        Commun.PRELISTEN_STOP), 0);
        contentViewBig.setOnClickPendingIntent(R.id.custom_prelistening_stop_big, stopPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.custom_prelistening_stop_small, stopPendingIntent);

        PendingIntent previousPendingIntent = PendingIntent
        .getBroadcast(MusicPlayService.this, 0, new Intent(
        Commun.PRELISTEN_PREVIOUS), 0);
        contentViewBig.setOnClickPendingIntent(R.id.custom_prelistening_previous_big, previousPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.custom_prelistening_previous_small, previousPendingIntent);

        PendingIntent nextPendingIntent = PendingIntent
        .getBroadcast(MusicPlayService.this, 0, new Intent(
        Commun.PRELISTEN_NEXT), 0);
        contentViewBig.setOnClickPendingIntent(R.id.custom_prelistening_next_big, nextPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.custom_prelistening_next_small, nextPendingIntent);

        PendingIntent playPendingIntent = PendingIntent
        .getBroadcast(MusicPlayService.this, 0, new Intent(
        Commun.PRELISTEN_PLAY_PAUSE), 0);
        contentViewBig.setOnClickPendingIntent(R.id.custom_prelistening_play_pause_big, playPendingIntent);
        contentViewSmall.setOnClickPendingIntent(R.id.custom_prelistening_play_pause_small, playPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
// Create the NotificationChannel
        CharSequence name = BACKGROUND_MEDIA_PLAYER_CHANNEL_ID;
        // The channel has the same id as in setNotificationPlay. After the first creation, the
        // importance already set on the channel stays in effect.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(BACKGROUND_MEDIA_PLAYER_CHANNEL_ID, name, importance);
// Register the channel with the system
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        notif = new NotificationCompat.Builder(this, BACKGROUND_MEDIA_PLAYER_CHANNEL_ID)
        .setContentTitle(getApplicationContext().getString(R.string.prelistening) + " ...")
        .setContentText(songs.get(currentMusic).title + " - " + songs.get(currentMusic).artist)
        .setSmallIcon(Commun.SDK < 21 ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif)
        .setLargeIcon(new File(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_").exists() ? BitmapFactory.decodeFile(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_") : null)
        .setAutoCancel(false)
        .setOngoing(false)
        .setContentIntent(intentContent)
        .setTicker(getResources().getString(R.string.playingnow) + "  " + songs.get(currentMusic).title + " - " + songs.get(currentMusic).artist)
        .setWhen(0)
        .setContent(contentViewSmall)
        .setVibrate(null)
        .build();
        notif.bigContentView = contentViewBig;
        notif.priority = Notification.PRIORITY_HIGH;
        notif.sound = null;
        notif.vibrate = null;
        } else {
        mBuilder = new NotificationCompat.Builder(this)
        .setContentTitle(getApplicationContext().getString(R.string.prelistening) + " ...")
        .setContentText(songs.get(currentMusic).title + " - " + songs.get(currentMusic).artist)
        .setSmallIcon(Commun.SDK < 21 ? R.drawable.ic_launcher : R.drawable.ic_launcher_notif)
        .setLargeIcon(new File(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_").exists() ? BitmapFactory.decodeFile(android.os.Environment.getExternalStorageDirectory() + "/afrobeat/cache/m" + songs.get(currentMusic).remID + "_") : null)
        .setAutoCancel(false)
        .setOngoing(false)
        .setContentIntent(intentContent)
        .setTicker(getResources().getString(R.string.playingnow) + "  " + songs.get(currentMusic).title + " - " + songs.get(currentMusic).artist)
        .setWhen(0)
        .setContent(contentViewSmall);

        notif = mBuilder.build();
        if (Commun.SDK >= 16) {
        notif.bigContentView = contentViewBig;
        notif.priority = Notification.PRIORITY_HIGH;
        }
        }

        setImageRemotelyTheGlideWay();
        // Restarts foreground with the paused notification. Callers then call
        // stopForeground(false), which keeps it on screen but lets the service leave foreground.
        MusicPlayService.this.startForeground(musicPreviewIDForNotifications, notif);
        }

/**
 * Cancels by the shared id, which removes both the playing and the paused notification.
 */
public void setNotificationStop() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(musicPreviewIDForNotifications);
        }

private void setImageRemotelyTheGlideWay() {
}


    /**
     * Called when a playlist's contents or order change. Nothing is reloaded after a search
     * changed the list, or when the list being played belongs to a different playlist. The reload
     * applies the current search keyword.
     */
    public static void potentialNewFileInPlaylistOrPlaylistOrderChanged(Context context, int playlistIDJustUpdated) {
        if (playlistChangedWithSearch) return;
        if (songs == null || songs.size() <= 0 || songs.get(0).playlistID == playlistIDJustUpdated) {
            ArrayList<PlaylistSong> newSongs = new AfrobeatDataSource(context).getAllValidSongsByPlaylistIDAndKeyword(playlistIDJustUpdated, searchField);
            // With nothing playing or paused, or with the current song from another playlist, the
            // new list is simply adopted.
            if (mediaPlayer == null || (!mediaPlayer.isPlaying() && !isOnPause) || currentMusic == -1 || songs.get(currentMusic).playlistID != playlistIDJustUpdated) {
                songs = newSongs;
                return;
            } else {
                // The current song is found in the new list by title and artist. Example: B plays
                // at index 1 of [A, B, C]; after a reorder to [C, A, B], currentMusic becomes 2.
                for (int i = 0; i < newSongs.size(); i++) {
                    if (songs.get(currentMusic).title.equals(newSongs.get(i).title) && songs.get(currentMusic).artist.equals(newSongs.get(i).artist)) {
                        currentMusic = i;
                        songs = newSongs;
                        return;
                    }
                }
            }
            // If the current song is no longer in the list, the index moves to the last new song,
            // and navigation treats the track as the list's end. An empty new list leaves the old
            // list and index unchanged.
            if (newSongs.size() > 0) {
                currentMusic = newSongs.size() - 1;
                songs = newSongs;
            }
        }
    }
    }
