/*
 * Exercises the playlist page under Robolectric. Song files are created in the afrobeat folder,
 * the page is opened, and the checks compare three things: the rendered rows (shown), the stored
 * playlist (rows, stored) and the player (playing, source). The touch helpers build MotionEvents
 * for long presses, drags and seeker taps. deliver() hands each command the page sends to
 * MusicPlayService, and run() advances the main looper so that delayed work can fire, such as the
 * keyword search or a song's end. The last test also reads the requests recorded by the backend
 * server.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetia.africanmusic.notifications.MusicPlayService;
import com.ixdetia.africanmusic.playlist.DynamicListViewHighAPI;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.PlaylistSong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PlaylistTest extends PlayerTestBase {

    /**
     * Down time and event time are both the current uptime and the meta state is 0, and the event
     * goes straight to the view's dispatchTouchEvent.
     */
    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A long press on a row, then a move to another row (or none) and release. */
    private void longPress(DynamicListViewHighAPI list, int row, int toRow) {
        // Each y is 5 px below the top of a visible child, so row and toRow index on-screen
        // children, not adapter positions.
        float y = list.getChildAt(row).getTop() + 5, to = list.getChildAt(toRow).getTop() + 5;
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        // Holding for a full second of looper time before any move or release lets the long-press
        // timeout fire, so the gesture is not taken as a tap.
        run(1000);
        // Without a move, the release opens the row's long-press menu, which delete() relies on.
        // With a move, the dragged row is dropped at toRow.
        if (toRow != row)
            touch(list, MotionEvent.ACTION_MOVE, 10, to);
        touch(list, MotionEvent.ACTION_UP, 10, to);
        idle();
    }

    /** The long-press menu's delete, answered yes or no. */
    private void delete(DynamicListViewHighAPI list, int row, boolean yes) {
        longPress(list, row, row);
        // The first menu entry is expected to be delete, and the title check below confirms the
        // right dialog followed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // The latest dialog is now the confirmation rather than the menu, so its title is checked
        // before one of its buttons is pressed.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete song", shadowOf(ask).getTitle().toString());
        ask.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static int icon(View v) {
        // Compares icons by the R.drawable id the drawable was created from.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theFirstRunScansTheFolderOnce() throws Exception {
        // Of these five files only Old, Loud and New are expected to be listed. The name without
        // the title/artist separator and the .txt file are left out, while the upper-case .MP3 is
        // kept.
        List<File> f = files("Old _ Ann", "noseparator.mp3", "Tune _ Dan _ x.txt", "Loud _ Eve _ Afrobeat Android App.MP3", "New _ Cat");
        SlidingMenuActivity a = openPlaylist();
        assertEquals("New,Loud,Old", shown(list(a)));
        // The newest file comes first and gets remID -10000 and order 4, and the next ones count
        // down: Loud -10001:3, Old -10002:2.
        assertEquals("-10000:New:4 -10001:Loud:3 -10002:Old:2", rows());
        // The artist is the part after " _ ", so "New _ Cat" stores Cat.
        assertEquals("Cat", stored().get(0).artist);
        // Old's file is removed and Late is added after the first scan. Reloading must neither
        // pick up Late nor keep Old's row.
        f.get(0).delete();
        files("Late _ Fay");
        a.displayView(0);
        assertEquals("no second scan, and no row without its file", "New,Loud", shown(list(a)));
    }

    @Test
    public void theKeywordsFilterTheList() throws Exception {
        files("O'Neil Blues _ Ann", "Lagos _ Ben", "Accra _ Cy");
        SlidingMenuActivity a = openPlaylist();
        DynamicListViewHighAPI list = list(a);
        // The list is Accra, Lagos, O'Neil Blues, so position 2 starts O'Neil Blues.
        shadowOf(list).performItemClick(2);
        deliver();
        TextView keywords = a.findViewById(R.id.keywords_playlists);
        a.findViewById(R.id.search_button_playlist).performClick();
        assertTrue(keywords.isShown());
        keywords.setText("ben");
        // The filter is read only after 600 ms of looper time have passed.
        run(600);
        assertEquals("Lagos", shown(list(a)));
        // A pause and a resume from the notification must leave the filtered list as it was.
        tapNotification(R.id.custom_prelistening_play_pause_small);
        tapNotification(R.id.custom_prelistening_play_pause_small);
        assertEquals("Lagos", shown(list(a)));
        keywords.setText("o'neil");
        run(600);
        assertEquals("O'Neil Blues>", shown(list(a)));
        // The apostrophe is matched, and the results line echoes the keyword in upper case.
        assertEquals(" Keywords : O'NEIL", ((TextView) a.findViewById(R.id.results_infos_playlist)).getText().toString());
        keywords.setText("zzz");
        run(600);
        assertEquals("", shown(list(a)));
        assertTrue("no hits keep the list", list.isShown());
        a.findViewById(R.id.cancel_button_playlists).performClick();
        run(600);
        // Cancelling the search brings back the full list with the playing mark still on O'Neil
        // Blues.
        assertEquals("Accra,Lagos,O'Neil Blues>", shown(list(a)));
    }

    @Test
    public void theRowMarksSeekAndRepeatFollowThePlayer() throws Exception {
        SlidingMenuActivity a = threeSongs();
        DynamicListViewHighAPI list = list(a);
        View player = a.findViewById(R.id.player_container), repeat = a.findViewById(R.id.repeat_shuffle_playlists);
        // In the order Cele, Bolo, Asa, position 1 is Bolo.
        shadowOf(list).performItemClick(1);
        deliver();
        assertEquals("Cele,Bolo>,Asa", shown(list));
        assertTrue(player.isShown());
        // The repeat button cycles disabled, repeat one, repeat all, then back to repeatShuffle 0
        // on the third click.
        assertEquals(R.drawable.repeat_disabled, icon(repeat));
        repeat.performClick();
        assertEquals(R.drawable.repeat_one_enabled, icon(repeat));
        repeat.performClick();
        assertEquals(R.drawable.repeat_enabled, icon(repeat));
        repeat.performClick();
        assertEquals(0, MusicPlayService.repeatShuffle);

        // A tap on the playing row pauses it ("=") and hides the player container. A further tap
        // resumes it.
        shadowOf(list).performItemClick(1);
        deliver();
        assertEquals("Cele,Bolo=,Asa", shown(list));
        assertFalse(player.isShown());
        shadowOf(list).performItemClick(1);
        deliver();
        assertEquals("Cele,Bolo>,Asa", shown(list));

        run(1000);
        View seeker = a.findViewById(R.id.general_seeker_playlist);
        float middle = (seeker.getWidth() - 48) / 2f;
        touch(seeker, MotionEvent.ACTION_DOWN, middle, 5);
        touch(seeker, MotionEvent.ACTION_UP, middle, 5);
        idle();
        // A tap at this x is expected to seek Bolo, which is index 1, to 29 s of the 60 s song,
        // while it is still playing: "1>29".
        assertEquals("1>29", playing());
        assertEquals("00 : 29", ((TextView) a.findViewById(R.id.general_time_playlist)).getText().toString());

        // Stop clears every mark and hides both the player and the repeat button.
        tapNotification(R.id.custom_prelistening_stop_small);
        assertEquals("Cele,Bolo,Asa", shown(list));
        assertFalse(player.isShown() || repeat.isShown());
    }

    @Test
    public void aDraggedRowKeepsItsNewPlaceAndThePlayerFollows() throws Exception {
        SlidingMenuActivity a = threeSongs();
        DynamicListViewHighAPI list = list(a);
        shadowOf(list).performItemClick(1);
        deliver();
        // Cele is dragged from the top to the bottom. The current index follows Bolo to 0, and 1.1
        // s of looper time so far (deliver 100 ms plus the 1000 ms press) reads as "0>1".
        longPress(list, 0, 2);
        assertEquals("Bolo>,Asa,Cele", shown(list));
        assertEquals("0>1", playing());
        // Reopening the page must show the dragged order, so it was stored.
        a.displayView(0);
        assertEquals("Bolo>,Asa,Cele", shown(list(a)));
        // Once the 60 s song ends, the next row, Asa, plays. Asa is three.get(0) because files()
        // returns the oldest first.
        run(LENGTH);
        assertEquals(DataSource.toDataSource(three.get(0).getPath()), source());
        assertTrue(playing().startsWith("1>"));
    }

    @Test
    public void theLongPressMenuDeletesTheSongAndItsFile() throws Exception {
        SlidingMenuActivity a = threeSongs();
        DynamicListViewHighAPI list = list(a);
        // Answering no keeps the row. Answering yes removes the row, its file and its stored
        // entry.
        delete(list, 1, false);
        assertEquals("Cele,Bolo,Asa", shown(list(a)));
        delete(list, 1, true);
        assertEquals("Cele,Asa", shown(list(a)));
        assertFalse(three.get(1).exists());
        assertEquals(2, stored().size());

        shadowOf(list).performItemClick(0);
        deliver();
        delete(list, 0, true);
        // Deleting the song that is playing sends another service command, which has to be
        // delivered before the next song plays.
        deliver();
        assertEquals("the next song plays", DataSource.toDataSource(three.get(0).getPath()), source());
        assertEquals("Asa>", shown(list));
    }

    @Test
    public void addMusicOpensTheMusicPage() {
        SlidingMenuActivity a = openPlaylist();
        a.findViewById(R.id.playlistaddmusic).performClick();
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof MusicFragment);
    }

    @Test
    public void orphansGetTheirServerIdsAndTheWeeklyListGoesUpInBatchesOf20() throws Exception {
        // The first 21 catalogue songs become files named "title _ artist".
        JSONArray catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/catalogue.json")), "UTF-8")).getJSONArray("songs");
        String[] names = new String[21];
        for (int i = 0; i < names.length; i++)
            names[i] = catalogue.getJSONObject(i).getString("title") + " _ " + catalogue.getJSONObject(i).getString("artist");
        files(names);
        // Baseline count of weekly uploads sent before the page opens.
        int uploaded = sent("updateListOfSongs").size();
        SlidingMenuActivity a = openPlaylist();
        waitFor(() -> a.getSharedPreferences("PlaylistsFragment", Context.MODE_PRIVATE).getBoolean("orphan_parents_got_from_server", false));
        List<String> batches = new ArrayList<>();
        // Keeps only the orphan lookups holding the first or the last of these songs, so requests
        // from elsewhere are ignored.
        for (JSONObject r : sent("getForOrphans"))
            if (r.optString("artistsAndTitles").matches(".*(Lagos Morning|Gnawa Moon).*"))
                batches.add(r.optString("artistsAndTitles"));
        assertEquals(2, batches.size());
        // Entries have the form "artist---title" and are joined by "###". The 21 songs go in two
        // batches, 20 and then 1.
        assertEquals(20, batches.get(0).split("###").length);
        assertTrue(batches.get(0).startsWith("Ade Okafor---Lagos Morning###"));
        assertEquals("Yasmine Alaoui---Gnawa Moon", batches.get(1));
        for (PlaylistSong s : stored()) {
            // Each stored song's remID is expected to be its 1-based catalogue position, and its
            // title and country are expected to come from that entry.
            JSONObject c = catalogue.getJSONObject(s.remID - 1);
            assertEquals(c.getString("title") + c.getInt("country"), s.title + s.country);
        }
        assertEquals("no account yet: no upload", uploaded, sent("updateListOfSongs").size());

        // The upload waits until an account id replaces the default user.
        waitFor(() -> Commun.getIDInTable(a) != Commun.DEFAULT_USER_AFROBEAT_ANDROID);
        a.displayView(0);
        list(a);
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(a).getInt("previousWeekListOfSongsWasUpdated", -1) == Commun.getWeekOfTheYear());
        List<JSONObject> up = sent("updateListOfSongs").subList(uploaded, uploaded + 2);
        // Two uploads are expected: index 0 with 20 entries starting from remID 21 downwards, then
        // index 20 with the one that is left, "1-0".
        assertTrue(up.get(0).optInt("index") == 0 && up.get(0).optString("listOfSongs").startsWith("21-0,20-0,"));
        assertEquals(20, up.get(0).optString("listOfSongs").split(",").length);
        assertEquals("20 1-0", up.get(1).optInt("index") + " " + up.get(1).optString("listOfSongs"));
        a.displayView(0);
        list(a);
        // A second visit in the same week sends nothing more.
        assertEquals("once a week", uploaded + 2, sent("updateListOfSongs").size());
    }
}
