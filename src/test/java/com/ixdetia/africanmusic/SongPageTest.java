/*
 * Exercises the song page that opens from row 9 of an enrolled user's music page: its text and
 * votes, the ad, listening through MusicPlayService, starting downloads, the rating prompt,
 * swiping between songs with paging, and the swipe tutorial. Server calls run in order on the
 * calling thread through the base class, so sent() and last() reflect each click right after
 * idle(). Services the page asks for do not run by themselves. The tests read the queued intents
 * with nextService() and drive MusicPlayService through a ServiceController when they need it
 * playing.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixdetia.africanmusic.notifications.DownloadMusicIntentService;
import com.ixdetia.africanmusic.notifications.MusicPlayService;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.PlaylistSong;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SongPageTest extends SongsTestBase {

    /**
     * This is the rating dialog in the form shown() gives it: the title, then ": ", then the
     * message, so it matches only that dialog.
     */
    private static final String RATE = "Take a second to rate the app: ";

    private DownloadAndPreviewActivity douala() {
        SlidingMenuActivity music = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        enrol(music);
        // Row 9 is the last song of the first loaded page; the swipe test shows that the next page
        // starts at index 10.
        return song(music, 9);
    }

    private static int votes(DownloadAndPreviewActivity a, int id) {
        // The vote counters are plain numbers in their TextViews, so parseInt throws
        // NumberFormatException if the page shows anything else.
        return Integer.parseInt(text(a, id));
    }

    @Test
    public void theSongPageShowsTheSongItsVotesAndTheAd() {
        DownloadAndPreviewActivity s = douala();
        assertEquals("Douala Beat", text(s, R.id.title_downloadandpreview));
        assertEquals("Manu Ekambi", text(s, R.id.artist_downloadandpreview));
        assertEquals("Duration 04:30  /  Size 0.26 MB", text(s, R.id.durationsize_downloadandpreview));
        assertEquals(View.VISIBLE, s.findViewById(R.id.votes_container_downloadandpreview).getVisibility());

        int up = R.id.positive_textview_votes_container_downloadandpreview, down = R.id.negative_textview_votes_container_downloadandpreview;
        int p = votes(s, up), n = votes(s, down);
        View plus = s.findViewById(R.id.positive_votes_container_downloadandpreview);
        View minus = s.findViewById(R.id.negative_votes_container_downloadandpreview);
        // tap (1 plus, 2 minus), then the counts shown and the note sent
        int[][] steps = {{1, p + 1, n, 1}, {2, p, n + 1, 2}, {2, p, n, 0}, {1, p + 1, n, 1}};
        for (int[] step : steps) {
            (step[0] == 1 ? plus : minus).performClick();
            idle();
            assertEquals(step[1], votes(s, up));
            assertEquals(step[2], votes(s, down));
            assertEquals(step[3], last("vote").optInt("note"));
        }
        // Reopening the page with the same intent checks that the last vote outlives the activity:
        // the plus count stays p+1 and its box keeps the colour of a chosen vote.
        s = start(DownloadAndPreviewActivity.class, s.getIntent());
        assertEquals(p + 1, votes(s, up));
        assertEquals(0xFF97C30A, ((ColorDrawable) s.findViewById(R.id.positive_votes_container_downloadandpreview).getBackground()).getColor());

        assertEquals(View.VISIBLE, s.findViewById(R.id.downloadAndPreview_adContainer).getVisibility());
        assertEquals("Afro Summer Festival: tickets on sale now", text(s, R.id.adMessage_downloadandpreview));
        // Tapping the ad opens the ad's address as the data of the next started activity.
        s.findViewById(R.id.downloadAndPreview_adContainer).performClick();
        assertEquals("http://www.sponsor.example/festival", shadowOf(s).getNextStartedActivity().getDataString());
    }

    @Test
    public void listenAndPausePlayTheSongThroughMusicPlayService() {
        DownloadAndPreviewActivity s = douala();
        TextView listen = s.findViewById(R.id.prelisten_downloadandpreview);
        // The count is taken before any click, so the end can check that three clicks add just one
        // listening.
        int listenings = sent("increaseListenings").size();

        listen.performClick();
        Intent play = nextService();
        assertStarted(MusicPlayService.class, play);
        // The page sends a list holding only this song, with playlist id -1, and asks to play
        // index 0.
        List<PlaylistSong> one = (ArrayList<PlaylistSong>) play.getSerializableExtra(Commun.SONGS_LIST);
        assertEquals(1, one.size());
        assertEquals("Douala Beat 17 -1", one.get(0).title + " " + one.get(0).remID + " " + one.get(0).playlistID);
        assertEquals(0, play.getIntExtra(Commun.SONG_TO_PLAY, -1));
        DataSource address = DataSource.toDataSource(one.get(0).link);
        // ShadowMediaPlayer plays only sources it has media info for; 270000 ms matches the page's
        // 04:30 duration.
        ShadowMediaPlayer.addMediaInfo(address, new ShadowMediaPlayer.MediaInfo(270000, 0));
        // The test starts the service with the page's intent. Start ids 1, 2 and 3 follow the
        // three clicks.
        ServiceController<MusicPlayService> device = Robolectric.buildService(MusicPlayService.class, play).create().startCommand(0, 1);
        idle();
        assertEquals(address, shadowOf(MusicPlayService.mediaPlayer).getDataSource());
        assertTrue(MusicPlayService.mediaPlayer.isPlaying());
        assertEquals("Pause", listen.getText().toString());
        assertEquals(View.VISIBLE, s.findViewById(R.id.container_play_widget).getVisibility());

        listen.performClick();
        // The second click queues a pause intent, which is handed to the same running service.
        device.withIntent(nextService()).startCommand(0, 2);
        idle();
        assertFalse(MusicPlayService.mediaPlayer.isPlaying());
        assertEquals("Listen", listen.getText().toString());

        listen.performClick();
        Intent resume = nextService();
        // The third click is flagged as play after pause, and the count check below expects it not
        // to send another listening.
        assertTrue(resume.getBooleanExtra(Commun.ACTION_PLAY_AFTER_PAUSE, false));
        device.withIntent(resume).startCommand(0, 3);
        idle();
        assertEquals("Pause", listen.getText().toString());
        assertEquals(listenings + 1, sent("increaseListenings").size());
        device.destroy();
    }

    @Test
    public void downloadStartsTheServiceAsksBeforeOverwritingAndAsksForARating() throws Exception {
        DownloadAndPreviewActivity s = douala();
        // This is the id of this device's account on the server, used to read its download count.
        int me = Commun.getIDInTable(s);
        View download = s.findViewById(R.id.download_downloadandpreview);
        download.performClick();
        idle();
        Intent i = nextService();
        assertStarted(DownloadMusicIntentService.class, i);
        assertEquals("Douala Beat Manu Ekambi 17", i.getStringExtra("title") + " " + i.getStringExtra("artist") + " " + i.getIntExtra(Commun.SONG_ID, -1));
        assertTrue(i.getStringExtra(Commun.SONG_URL).endsWith("/songs/17.mp3"));
        assertFalse(i.getBooleanExtra(Commun.OVERWRITING, true));
        // The country is passed on to the service; SongDownloadTest shows it stored with the row.
        assertEquals(120, i.getIntExtra(Commun.COUNTRY, -1));
        assertEquals(1, server.account(me).getInt("downloads"));
        // The first counted download brings up the rating prompt, and pressing its negative button
        // leaves it for later.
        assertEquals(RATE, shown());
        press(AlertDialog.BUTTON_NEGATIVE);

        // An existing file with the download's name makes the next clicks ask before overwriting.
        File file = new File(Environment.getExternalStorageDirectory(), "afrobeat/Douala Beat _ Manu Ekambi _ Afrobeat Android App.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        // There are two clicks: the first answers no and must start nothing, the second answers
        // yes.
        for (int answer : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            download.performClick();
            idle();
            assertEquals(s.getString(R.string.fileAlreadyExists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            press(answer);
        }
        // Only the yes answer queues a service, with the overwrite flag set, and only it counts a
        // download, bringing the total to 2.
        assertTrue(nextService().getBooleanExtra(Commun.OVERWRITING, false));
        assertNull(nextService());
        assertEquals(2, server.account(me).getInt("downloads"));
        // The latest dialog is still the overwrite question, so this counted download raised no
        // rating prompt.
        assertEquals(s.getString(R.string.fileAlreadyExists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        file.delete();
    }

    @Test
    public void theRatingDialogComesBackEveryFifthTimeAfterLaterAndEveryTenthAfterRating() {
        MainActivity a = start(MainActivity.class, new Intent());
        // There are three rounds. Each answers the prompt, then checks how many calls pass
        // silently before it returns.
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
        // Trace: after "later" (negative) the prompt returns on the 5th call, after four silent
        // ones. After rating (positive) it returns on the 10th call, after nine silent ones. In
        // round three, a "later" after having rated still waits nine calls.
        int[] silentCalls = {4, 9, 9};
        Commun.attemptToRateApp(a);
        for (int round = 0; round < buttons.length; round++) {
            assertEquals(RATE, shown());
            press(buttons[round]);
            // Resetting the shadow makes getLatestAlertDialog return null until a new prompt
            // shows.
            ShadowAlertDialog.reset();
            for (int k = 0; k < silentCalls[round]; k++)
                Commun.attemptToRateApp(a);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            Commun.attemptToRateApp(a);
        }
        assertEquals(RATE, shown());
        // The positive press of round two opened the store page for the app's package, and the
        // assertion expects it to be the first activity queued.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void swipesMoveToTheNextOrPreviousSongFetchingTheNextPageAfterTheLast() {
        SlidingMenuActivity music = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        enrol(music);
        DownloadAndPreviewActivity s = song(music, 8);
        // A 150 px move to the right starts nothing, while the 250 px moves below do.
        assertNull(swipe(s, 100, 250));
        // A leftward swipe goes to the next song: the intent carries index 9 and the current page
        // finishes.
        Intent next = swipe(s, 300, 50);
        assertEquals(9, next.getIntExtra(Commun.CURRENT_SONG, -1));
        assertTrue(s.isFinishing());
        s = start(DownloadAndPreviewActivity.class, next);
        int pages = sent("nextSongs").size();
        next = swipe(s, 300, 50);
        assertEquals(pages + 1, sent("nextSongs").size());
        // From the last loaded row, a leftward swipe asks for songs from index 10. Its intent
        // carries all 20 songs now loaded and an index of 20.
        assertEquals(10, last("nextSongs").optInt("index"));
        assertEquals(20, ((ArrayList<?>) next.getSerializableExtra(Commun.INFOS)).size());
        assertEquals(20, next.getIntExtra(Commun.INDEX, -1));
        s = start(DownloadAndPreviewActivity.class, next);
        assertEquals("Harare Walk", text(s, R.id.title_downloadandpreview));
        // A rightward swipe goes back, here from the first song of the new page to index 9.
        assertEquals(9, swipe(s, 50, 300).getIntExtra(Commun.CURRENT_SONG, -1));
        s = start(DownloadAndPreviewActivity.class, swipe(s, 300, 50));
        s = start(DownloadAndPreviewActivity.class, swipe(s, 300, 50));
        // Two more leftward swipes reach a song without a download button, whose listen button
        // offers only a sample.
        assertEquals("Log Drum Love", text(s, R.id.title_downloadandpreview));
        assertEquals(View.GONE, s.findViewById(R.id.download_downloadandpreview).getVisibility());
        assertEquals(s.getString(R.string.listenSample), text(s, R.id.prelisten_downloadandpreview));

        // The first song has no previous one, so a rightward swipe starts nothing.
        assertNull(swipe(song(music, 0), 50, 300));
        SlidingMenuActivity top = openPage(Commun.FRAGMENT_PAGE_TOP40);
        s = start(DownloadAndPreviewActivity.class, tap(top, R.id.listview_topforty, 9));
        pages = sent("nextSongs").size();
        // On the top 40 list the last row does not page: the swipe starts nothing and no nextSongs
        // request goes out.
        assertNull(swipe(s, 300, 50));
        assertEquals(pages, sent("nextSongs").size());
    }

    @Test
    public void aSwipePastTheLastSongStaysOnItWhenTheNextPageDoesNotCome() {
        DownloadAndPreviewActivity s = douala();
        // the backend answers an error page instead of the next songs, the phone being online
        System.setProperty("africanmusic.backend.url", server.url() + "/gone");
        try {
            assertNull(swipe(s, 300, 50));
        } finally {
            // The property is restored in finally, so the retry below and later tests reach the
            // real backend even if an assertion in the try fails.
            System.setProperty("africanmusic.backend.url", server.url());
        }
        // A failed page fetch keeps the user on the current song instead of finishing the page.
        assertFalse(s.isFinishing());
        assertEquals("Douala Beat", text(s, R.id.title_downloadandpreview));
        // The same swipe again, with the backend back, moves on to index 10 with the 20 songs.
        Intent next = swipe(s, 300, 50);
        assertEquals(10, next.getIntExtra(Commun.CURRENT_SONG, -1));
        assertEquals(20, ((ArrayList<?>) next.getSerializableExtra(Commun.INFOS)).size());
    }

    @Test
    public void theSwipeTutorialShowsUntilTheUserAsksNotToSeeItAgain() {
        SlidingMenuActivity music = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        enrol(music);
        // The base class marks the tutorial as seen before each test; clearing these preferences
        // makes it show again.
        app.getSharedPreferences(SwipeMusicLeftRightTutoActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit().clear().commit();
        for (boolean dontShowAgain : new boolean[] {false, true}) {
            // Opening the song page is what launches the tutorial, as the song page's next started
            // activity.
            Intent tuto = shadowOf(song(music, 0)).getNextStartedActivity();
            assertStarted(SwipeMusicLeftRightTutoActivity.class, tuto);
            // The tutorial receives a height extra, which is expected to be above 50.
            assertTrue(tuto.getIntExtra("height", 0) > 50);
            SwipeMusicLeftRightTutoActivity t = start(SwipeMusicLeftRightTutoActivity.class, tuto);
            ((CheckBox) t.findViewById(R.id.checkbox_swipeleftorrighttuto)).setChecked(dontShowAgain);
            t.goBack(null);
            assertTrue(t.isFinishing());
        }
        // After the box was ticked, opening the song again must leave nothing more queued on the
        // music page.
        song(music, 0);
        assertNull(shadowOf(music).getNextStartedActivity());
    }
}
