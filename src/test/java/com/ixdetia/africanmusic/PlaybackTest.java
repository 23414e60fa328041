/*
 * Tests playback by MusicPlayService as list taps, notification buttons, headset keys and alarms
 * drive it. Each test opens a three-song playlist page and taps a row. Simulated time is advanced,
 * and the state is read back as a string such as "1>0": ">" after the song position when playing,
 * "=" when paused, or "stopped". The service is checked to be gone when playback stops. The state
 * is shared through MusicPlayService's static fields, which some tests read or set directly.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetia.africanmusic.notifications.CancelAfterLongPauseService;
import com.ixdetia.africanmusic.notifications.MusicPlayService;
import com.ixdetia.africanmusic.notifications.PersistentNotificationsManager;
import com.ixdetia.africanmusic.playlist.DynamicListViewHighAPI;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.PlaylistSong;
import com.ixdetia.africanmusic.shared.RemoteControlReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class PlaybackTest extends PlayerTestBase {

    private static final int PLAY_PAUSE = R.id.custom_prelistening_play_pause_small;

    /** A headset button, as the system hands it to the app's media button receiver. */
    private void mediaButton(int key) {
        // The broadcast is addressed to RemoteControlReceiver with a key-down event; the 100 ms
        // run lets the receiver and service handle it.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, RemoteControlReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        run(100);
    }

    @Test
    public void aRowPlaysTheListToItsEndCountingEachSong() throws Exception {
        shadowOf(list(threeSongs())).performItemClick(0);
        MusicPlayService s = deliver();
        // Row 0 plays the third entry of three, and row 1 later plays the second.
        assertEquals(DataSource.toDataSource(three.get(2).getPath()), source());
        assertEquals("0>0", playing());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Cele - Cy", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Pausing and then letting a full song length pass leaves position 0 paused, so time does
        // not run on while paused.
        tapNotification(PLAY_PAUSE);
        run(LENGTH);
        assertEquals("0=0", playing());
        tapNotification(PLAY_PAUSE);
        assertEquals("0>0", playing());
        // Resumed, the song ends after LENGTH and row 1 follows.
        run(LENGTH);
        assertEquals(DataSource.toDataSource(three.get(1).getPath()), source());
        assertEquals("1>0", playing());
        // Two more lengths finish rows 1 and 2; then playback stops and the service is gone.
        run(2 * LENGTH);
        assertEquals("stopped", playing());
        assertNull(service());
        // Each song was counted once, although the first one was paused and resumed.
        for (PlaylistSong p : stored())
            assertEquals(p.title, 1, p.countPlay);
    }

    @Test
    public void nextAndPreviousKeepTheFiveSecondRule() throws Exception {
        DynamicListViewHighAPI list = list(threeSongs());
        shadowOf(list).performItemClick(0);
        deliver();
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("1>0", playing());
        // After 8 s of a song, previous restarts that same song.
        run(8000);
        tapNotification(R.id.custom_prelistening_previous_small);
        assertEquals("after 5 s: the same song again", "1>0", playing());
        // After only 3 s, previous goes to the song before.
        run(3000);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("within 5 s: the song before", "0>0", playing());
        run(8000);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("the first song back to its start", "0>0", playing());
        // A second previous within 5 s on the first song has no song before it, so playback stops.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("stopped", playing());
        assertNull(service());

        shadowOf(list).performItemClick(2);
        deliver();
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("2=0", playing());
        // Next from the last row, here while paused, stops instead of wrapping.
        tapNotification(R.id.custom_prelistening_next_small);
        assertEquals("next after the last song", "stopped", playing());
    }

    /** Next releases the player it leaves; previous within 5 s, once a search hid the song, plays it again. */
    @Test
    public void nextReleasesTheOldPlayerAndPreviousAfterASearchStillPlays() throws Exception {
        SlidingMenuActivity a = threeSongs();
        shadowOf(list(a)).performItemClick(0);
        deliver();
        MediaPlayer first = MusicPlayService.mediaPlayer;
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("1>0", playing());
        // The player left by next is released, its shadow state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        a.findViewById(R.id.search_button_playlist).performClick();
        ((TextView) a.findViewById(R.id.keywords_playlists)).setText("asa");
        // Typing "asa" and running 600 ms filters the list to one row and sets the
        // playlistChangedWithSearch flag; all of this happens within 5 s of the next.
        run(600);
        assertEquals("Asa", shown(list(a)));
        assertTrue(MusicPlayService.playlistChangedWithSearch);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("1>0", playing());
    }

    /** The foreground notification that the music service may start with has the small icon the system needs. */
    @Test
    public void theStartNotificationHasASmallIcon() {
        // The service is only created, not started; the notification call gets null as its second
        // argument, and destroy ends the service afterwards.
        ServiceController<MusicPlayService> c = Robolectric.buildService(MusicPlayService.class).create();
        PersistentNotificationsManager.launchNotificationAtMusicPlayServiceStart(c.get(), null);
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification().getSmallIcon());
        c.destroy();
    }

    @Test
    public void theRepeatModesDecideWhatFollowsTheLastSong() throws Exception {
        DynamicListViewHighAPI list = list(threeSongs());
        View repeat = ((View) list.getParent().getParent()).findViewById(R.id.repeat_shuffle_playlists);
        shadowOf(list).performItemClick(2);
        deliver();
        // The first click on the repeat button gives repeat one: the last row plays again after it
        // ends, and even next keeps it.
        repeat.performClick();
        run(LENGTH);
        assertEquals("repeat one", "2>0", playing());
        run(30000);
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("2>0", playing());
        // The second click gives repeat all: the end of the last song wraps to row 0, previous
        // from row 0 wraps to row 2, and next wraps back.
        repeat.performClick();
        run(LENGTH);
        assertEquals("repeat all", "0>0", playing());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("2>0", playing());
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("0>0", playing());
    }

    @Test
    public void aOneSongPreviewGoesOnWithRandomGoodSongs() {
        enrol(openPage(0));
        // Shuffle mode 2 is set before the preview starts, so the test can see the service reset
        // it to 0.
        MusicPlayService.repeatShuffle = 2;
        PlaylistSong song = new PlaylistSong();
        song.title = "Lagos Morning";
        song.artist = "Ade Okafor";
        song.link = url(1);
        song.remID = 1;
        song.playlistID = -1;
        // A single song with playlistID -1 and remID 1 is started as a preview list.
        app.startService(new Intent(app, MusicPlayService.class).putExtra(Commun.SONGS_LIST, new ArrayList<>(List.of(song)))
                .putExtra(Commun.SONG_TO_PLAY, 0));
        deliver();
        assertEquals(DataSource.toDataSource(song.link), source());
        assertEquals("no repeat for a preview", 0, MusicPlayService.repeatShuffle);
        run(LENGTH);
        // Polled because the songs that follow come from a server request; the request excludes
        // the preview's remID "1", and the list grows to four songs.
        waitFor(() -> playing().equals("1>0"));
        List<JSONObject> asked = sent("getNewRandomGoodSongs");
        assertEquals("1", asked.get(asked.size() - 1).optString("notIn"));
        assertEquals(4, MusicPlayService.songs.size());
        PlaylistSong next = MusicPlayService.songs.get(1);
        assertEquals(DataSource.toDataSource(next.link), source());
        // the server sends its promoted songs first, and those cannot be skipped: no buttons
        assertFalse(next.canSkip);
        // The notification's view is inflated to read the next button, which shows no picture when
        // the song cannot be skipped.
        View n = shadowOf(service()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertNull(((ImageView) n.findViewById(R.id.custom_prelistening_next_small)).getDrawable());
    }

    @Test
    public void fiveMinutesOfPauseStopThePlayer() throws Exception {
        DynamicListViewHighAPI list = list(threeSongs());
        shadowOf(list).performItemClick(0);
        deliver();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        tapNotification(PLAY_PAUSE);
        // Pausing schedules an alarm five minutes ahead, within a 1 s margin.
        assertEquals(5 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 1000);
        tapNotification(PLAY_PAUSE);
        assertNull("playing again cancels the countdown", alarms.peekNextScheduledAlarm());
        tapNotification(PLAY_PAUSE);
        // Five minutes of simulated time alone do not stop the player: the stop needs the alarm
        // fired and the service it starts run.
        run(5 * 60000);
        assertNotNull(service());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Intent fired = shadowOf(app).getNextStartedService();
        assertStarted(CancelAfterLongPauseService.class, fired);
        // The fired intent is run by hand through a new CancelAfterLongPauseService, because the
        // started service is only recorded.
        Robolectric.buildService(CancelAfterLongPauseService.class, fired).create().startCommand(0, 1);
        run(100);
        assertEquals("stopped", playing());
        assertNull(service());
        // Stopping leaves the playlist rows in their order.
        assertEquals("Cele,Bolo,Asa", shown(list));
    }

    /** The cover and its overlay are still on their way when the player stops: they come too late to change it. */
    @Test
    public void aCoverArrivingAfterTheStopIsDropped() throws Exception {
        DynamicListViewHighAPI list = list(threeSongs());
        List<Runnable> fetches = new ArrayList<>();
        // Background fetches are stored so that they only run after the stop.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        try {
            shadowOf(list).performItemClick(2);
            deliver();
            tapNotification(R.id.custom_prelistening_next_small);
            assertEquals("stopped", playing());
            // Held tasks run one at a time in order, with the looper idled after each; a task that
            // queues another is still run because the list is checked again.
            while (!fetches.isEmpty()) {
                fetches.remove(0).run();
                idle();
            }
            assertEquals("stopped", playing());
        } finally {
            // The executor is reset even on failure, so later tests run their tasks normally.
            ShadowPausedAsyncTask.reset();
        }
    }
}
