/*
 * Tests the music and top-40 pages of the sliding-menu activity against the recorded server
 * requests. The server's account and version check must show a dialog for each bad outcome. A
 * validated visit must report the connection and, once per day, the location. The list must page
 * on scroll, and typed keywords must reach the server only after a pause. Country and area filters
 * must send their codes. An answer to an older search must be dropped, and a tap must open
 * registration before enrolment and the song screen after it. A tap on a row picture must open a
 * picture dialog.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.Song;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MusicSearchTest extends SongsTestBase {

    /**
     * Reads the adapter's items in list order as Song objects and collects their titles; any item
     * that is not a Song throws ClassCastException.
     */
    private static List<String> rows(ListView list) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            res.add(((Song) list.getItemAtPosition(i)).title);
        return res;
    }

    /**
     * Sets the keywords, then advances the main looper clock by thenMs, so only delayed callbacks
     * due within that time run; the debounce checks rely on this.
     */
    private static void type(SlidingMenuActivity a, String text, int thenMs) {
        ((EditText) a.findViewById(R.id.keywords_music)).setText(text);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(thenMs));
    }

    @Test
    public void versionCheckAnswersOneZeroTwoAndNone() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        // With the default setup the version is accepted: the search bar shows and the first page
        // has 10 songs.
        assertTrue(a.isVersionValid);
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_container).getVisibility());
        assertEquals(10, ((ListView) a.findViewById(R.id.listview)).getCount());

        // Lowering the package's version name makes the same page refuse access and hide the
        // search bar.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        a = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        assertEquals(a.getString(R.string.accessDenied) + ": " + a.getString(R.string.upgradeVersion), shown());
        assertEquals(View.GONE, a.findViewById(R.id.search_container).getVisibility());
        press(AlertDialog.BUTTON_POSITIVE);
        // The dialog's positive button opens the store page for this package and closes the
        // activity.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
        // The version is set back so the later cases get past the version step.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";

        // Offline, the check fails with a generic error whose text ends in a space, and its button
        // falls back to the playlists page.
        online(false);
        a = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        assertEquals(a.getString(R.string.error) + ": " + a.getString(R.string.somWentWrong) + " ", shown());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PlaylistsFragment);
        online(true);

        enrol(a);
        // After enrolment the stored key is replaced, so the server answers that the account will
        // be deactivated. The app then resets its table id to the default user and marks the phone
        // as not registered.
        Commun.setKey(Commun.getGCMPreferences(app), app, "notmykey00");
        a = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        assertEquals(a.getString(R.string.yourAccount) + ": " + a.getString(R.string.accountWillBeDeactivated), shown());
        assertEquals(Commun.DEFAULT_USER_AFROBEAT_ANDROID, Commun.getIDInTable(a));
        assertFalse(Commun.isPhoneNumberRegistered(a));
        press(AlertDialog.BUTTON_POSITIVE);
        assertStarted(MainActivity.class, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aValidatedVisitReportsTheConnectionAndTheLocationOncePerDay() throws Exception {
        // The first visit enrols the device and gives its id; each later visit must send one
        // "updateLastConnected" request.
        int id = enrol(openPage(Commun.FRAGMENT_PAGE_MUSICS));
        int connected = sent("updateLastConnected").size();
        openPage(Commun.FRAGMENT_PAGE_MUSICS);
        assertEquals(connected + 1, sent("updateLastConnected").size());
        List<org.json.JSONObject> located = sent("addlocationinfos");
        // The "locationinfos" value is itself a JSON string, so it is parsed a second time to read
        // country and region.
        org.json.JSONObject where = new org.json.JSONObject(located.get(located.size() - 1).optString("locationinfos"));
        assertEquals(id, located.get(located.size() - 1).optInt("deviceid"));
        assertEquals("Nigeria", where.optString("country_name"));
        assertEquals("Lagos", where.optString("region_name"));

        openPage(Commun.FRAGMENT_PAGE_MUSICS);
        assertEquals(connected + 2, sent("updateLastConnected").size());
        // On the third visit the connection is reported again, but no new location request is sent
        // the same day.
        assertEquals(located.size(), sent("addlocationinfos").size());
    }

    @Test
    public void musicPagePagesOnScrollUntilGotNextEndsAndATapOpensTheSongOrRegistration() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        ListView list = a.findViewById(R.id.listview);
        // The first load sends empty keywords, shows 10 rows and keeps the results banner hidden.
        assertEquals("", last("getSongs").optString("keywords"));
        assertEquals(10, list.getCount());
        assertEquals(View.GONE, a.findViewById(R.id.results_infos).getVisibility());
        int pages = sent("nextSongs").size();
        // Selecting rows 9, 19 and 24 reaches the end of each loaded page. The first two
        // selections fetch more songs; the third does not, because the last page said there was no
        // next one.
        for (int end : new int[] {9, 19, 24}) {
            list.setSelection(end);
            idle();
        }
        assertEquals(pages + 2, sent("nextSongs").size());
        // The second page request asks from index 20, the number of songs then loaded, and its
        // answer brings the list to 25 rows.
        assertEquals(20, last("nextSongs").optInt("index"));
        assertEquals(25, list.getCount());

        // Before enrolment a tap opens registration; after enrol the same tap opens the song
        // screen.
        assertStarted(RegistrationActivity.class, tap(a, R.id.listview, 24));
        enrol(a);
        Intent i = tap(a, R.id.listview, 24);
        assertStarted(DownloadAndPreviewActivity.class, i);
        // The song screen gets all 25 songs, the tapped position, no next page, and both index and
        // total at 25.
        assertEquals(25, ((ArrayList<?>) i.getSerializableExtra(Commun.INFOS)).size());
        assertEquals(24, i.getIntExtra(Commun.CURRENT_SONG, -1));
        assertFalse(i.getBooleanExtra(Commun.HAS_NEXT, true));
        assertEquals(25, i.getIntExtra(Commun.INDEX, -1));
        assertEquals(25, i.getIntExtra(Commun.SONGS_NUMBER, -1));
    }

    @Test
    public void keywordsAreDebouncedAndCountriesFilterWithTheAfricanAreasFirst() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        a.findViewById(R.id.search_button_music).performClick();
        a.findViewById(R.id.extend_criteria_music).performClick();
        int searches = sent("getSongs").size();
        // Each edit comes 400 ms after the last and restarts the wait, so no search goes out
        // during the 1200 ms of typing.
        type(a, "a", 400);
        type(a, "ad", 400);
        type(a, "ade", 400);
        assertEquals(searches, sent("getSongs").size());
        // 200 ms later, 600 ms after the last edit, exactly one search leaves, carrying only the
        // final text "ade".
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(searches + 1, sent("getSongs").size());
        assertEquals("ade", last("getSongs").optString("keywords"));
        ListView list = a.findViewById(R.id.listview);
        assertEquals(List.of("Danfo Driver", "Lagos Morning"), rows(list));
        // The banner upper-cases the keywords and counts the rows found.
        assertEquals("2 results found for \" Keywords : ADE \" ", text(a, R.id.results_infos));

        Spinner countries = a.findViewById(R.id.country_music);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < countries.getCount(); i++)
            names.add((String) countries.getItemAtPosition(i));
        // The spinner starts with "All countries" and the five African areas, and the remaining
        // names must already be in the order Commun.asSortedList gives.
        assertEquals(List.of("All countries", "Central Africa", "East Africa", "North Africa", "Southern Africa",
                "West Africa"), names.subList(0, 6));
        assertEquals(Commun.asSortedList(names.subList(6, names.size())), names.subList(6, names.size()));

        countries.setSelection(names.indexOf("Senegal"));
        idle();
        // Choosing Senegal sends code 686 while the keywords stay, and the combined filter finds
        // nothing.
        assertEquals(686, last("getSongs").optInt("country"));
        assertEquals(0, list.getCount());
        assertEquals("No result found for \" Keywords : ADE, Country : SENEGAL \" ", text(a, R.id.results_infos));
        // Cancel drops the keywords; 600 ms later the country-only search returns two songs, and
        // the banner names only the country.
        a.findViewById(R.id.cancel_button_music).performClick();
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of("Dakar Nights", "Teranga"), rows(list));
        assertEquals("2 results found for \" Country : SENEGAL \" ", text(a, R.id.results_infos));
        countries.setSelection(names.indexOf("West Africa"));
        idle();
        // An area is sent as its own code, here Commun.WEST_AFRICA_CODE, and gives 8 rows.
        assertEquals(Commun.WEST_AFRICA_CODE, last("getSongs").optInt("country"));
        assertEquals(8, list.getCount());
    }

    /** The server's event entry (id Commun.EVENT) gets an empty row, which the rows scrolled back to do not reuse. */
    @Test
    public void anEventEntryIsAnEmptyRow() throws Exception {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        ListView list = a.findViewById(R.id.listview);
        // The entry has the event id and empty fields. It is passed as an answer carrying the
        // idQuery of the last "getSongs" request, so the fragment takes it for the current query's
        // answer. Eleven songs with gotNext false means no further page is asked for.
        JSONObject event = new JSONObject("{songID:" + Commun.EVENT + ",hasPic:false,isPromo:false,nbrDownloads:0,artist:'',genre:'',"
                + "songUrl:'',title:'',duration:'',size:'',hot:false,country:0,paid:false,playOnly:false,inTheTop:0}");
        ((MusicFragment) shownPage(a)).parseJSONToSongsInfo(new JSONObject().put("idQuery", last("getSongs").optInt("idQuery"))
                .put("songsNumber", 11).put("index", 11).put("gotNext", false).put("songs", new JSONArray().put(event)));
        ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        // Row 10, the event, is brought on screen before scrolling back.
        list.setSelection(10);
        idle();
        assertEquals(10, list.getLastVisiblePosition());
        list.scrollListBy(-200);
        idle();
        // The first visible row must show the title of its own item.
        assertEquals(rows(list).get(list.getFirstVisiblePosition()), ((TextView) list.getChildAt(0).findViewById(R.id.title_song)).getText().toString());
    }

    @Test
    public void anAnswerToAnOlderSearchIsDropped() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        // Both searches are started before the looper runs, so the "ade" answer can arrive after
        // the "awa" search was issued.
        for (String keywords : new String[] {"ade", "awa"}) {
            ((EditText) a.findViewById(R.id.keywords_music)).setText(keywords);
            a.findViewById(R.id.search_music).performClick();
        }
        idle();
        assertEquals("ade", sent("getSongs").get(sent("getSongs").size() - 2).optString("keywords"));
        // The "ade" request did go out, yet the list holds only the rows for the later "awa"
        // search.
        assertEquals(List.of("Gnawa Moon", "Dakar Nights", "Teranga"), rows(a.findViewById(R.id.listview)));
    }

    @Test
    public void aRowTouchedWhileTheNextSearchIsPendingOpensNothing() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_MUSICS);
        enrol(a);
        ListView list = a.findViewById(R.id.listview);
        int[] row = new int[2];
        // The window position of row 1's title is read so the touch below lands 2 pixels inside
        // it.
        list.getChildAt(1).findViewById(R.id.title_song).getLocationInWindow(row);
        List<Runnable> held = new ArrayList<>();
        // From here background tasks are stored rather than run, holding the search's answer back.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        type(a, "ade", 600); // the debounced search goes out, its answer is not back yet
        // A down and an up at the same point within 10 ms make a tap on that row.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row[0] + 2, row[1] + 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, row[0] + 2, row[1] + 2, 0));
        idle();
        // No activity may start while the newer search is pending.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Once the held tasks run, the list shows the "ade" results.
        held.forEach(Runnable::run);
        idle();
        assertEquals(List.of("Danfo Driver", "Lagos Morning"), rows(list));
    }

    @Test
    public void top40ListsTheMostDownloadedAndATapOpensTheSongOrRegistration() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_TOP40);
        ListView list = a.findViewById(R.id.listview_topforty);
        assertEquals(10, list.getCount());
        // Each pair of neighbouring rows must not rise in download count, so the 10 rows are in
        // descending order.
        for (int i = 1; i < 10; i++)
            assertTrue(((Song) list.getItemAtPosition(i - 1)).nbrDownloads >= ((Song) list.getItemAtPosition(i)).nbrDownloads);
        assertStarted(RegistrationActivity.class, tap(a, R.id.listview_topforty, 3));
        enrol(a);
        Intent i = tap(a, R.id.listview_topforty, 3);
        assertStarted(DownloadAndPreviewActivity.class, i);
        assertEquals(10, ((ArrayList<?>) i.getSerializableExtra(Commun.INFOS)).size());
        assertEquals(3, i.getIntExtra(Commun.CURRENT_SONG, -1));
        assertFalse(i.getBooleanExtra(Commun.HAS_NEXT, true));
    }

    /**
     * ShadowDialog is reset first so that getLatestDialog returns the dialog this tap opened. The
     * second visible row's picture is tapped, and the result must be a plain Dialog, not an
     * AlertDialog, whose content is an ImageView.
     */
    private static void tapPicture(ListView list, int pictureId) {
        ShadowDialog.reset();
        list.getChildAt(1).findViewById(pictureId).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && !(d instanceof AlertDialog));
        assertTrue(((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void aTapOnARowPictureShowsTheFullArtwork() throws Exception {
        tapPicture(openPage(Commun.FRAGMENT_PAGE_TOP40).findViewById(R.id.listview_topforty), R.id.image_song);
        // The two files are created before the playlist page opens, so that page has songs to show
        // and tapPicture finds a second row.
        File songs = new File(Environment.getExternalStorageDirectory(), "afrobeat");
        songs.mkdirs();
        for (String name : new String[] {"Teranga _ Awa Ndiaye", "Lagos Morning _ Ade Okafor"})
            new File(songs, name + " _ Afrobeat Android App.mp3").createNewFile();
        tapPicture(openPage(Commun.FRAGMENT_PAGE_PLAYLIST).findViewById(R.id.listview_high_playlists), R.id.image_playlist);
    }
}
