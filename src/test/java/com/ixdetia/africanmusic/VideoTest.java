/*
 * Tests the videos page of the main screen and the song page's share, both of which go through the
 * Facebook login screen the app starts for a result. videos() opens the screen on another page,
 * optionally enrols the user, then switches to videos and settles so the first search is answered.
 * Rows are read through the adapter, and facebookAnswers plays the login screen by feeding back a
 * chosen result. The server calls and their fields are read with sent() and last(), so each test
 * compares counts before and after an action. Covered are paging on scroll, debounced keyword and
 * country searches, dropping stale answers, per-row play, download and share, access without an
 * account, event rows and thumbnail links.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareLinkContent;
import com.ixdetia.africanmusic.notifications.DownloadVideoIntentService;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.Song;
import com.ixdetia.africanmusic.shared.Video;
import com.ixdetia.africanmusic.shared.VideosArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 12: the videos page, and the song page's share that takes the same Facebook path. */
public class VideoTest extends CountedCallsTestBase {

    /** The main screen on the videos page, reached by a user with an account or by one without. */
    private SlidingMenuActivity videos(boolean registered) {
        // The screen opens on another page first, so that the switch to videos below goes through
        // displayView.
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_BOOK_DJ);
        if (registered)
            enrol(a);
        a.displayView(Commun.FRAGMENT_PAGE_VIDEOS);
        settle();
        return a;
    }

    private static List<String> titles(Activity a) {
        ListView list = a.findViewById(R.id.listviewVideo);
        List<String> res = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            res.add(((Video) list.getAdapter().getItem(i)).title);
        return res;
    }

    /** A row's button; the row as the list's adapter draws it. */
    private static View row(Activity a, int i, int id) {
        ListView list = a.findViewById(R.id.listviewVideo);
        // This is a fresh view from getView, not the one on screen; clicking it runs the row's
        // listeners for item i.
        return list.getAdapter().getView(i, null, list).findViewById(id);
    }

    private static String resultsLine(Activity a) {
        TextView t = a.findViewById(R.id.results_infos_video);
        // The helper returns null while the results line is hidden, as it is before any keyword or
        // country search.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /** Plays Facebook: the login screen the app started returns this result. */
    private static void facebookAnswers(Activity a, int resultCode, Intent data) {
        idle();
        // The app must have started the Facebook login for a result, asking only for the publish
        // permission.
        IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertStarted(FacebookActivity.class, login.intent);
        assertEquals(Arrays.asList("publish_actions"), login.intent.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS));
        // Handing the result back runs the page's result handling, and settle then lets the share
        // and the server calls finish.
        shadowOf(a).receiveResult(login.intent, resultCode, data);
        settle();
    }

    private static Intent loggedIn() {
        // This is the result data of a login that grants the publish permission.
        return FacebookActivity.loginData(new ArrayList<>(Arrays.asList("publish_actions")));
    }

    @Test
    public void theListPagesOnScrollAndFollowsKeywordsAndCountry() {
        SlidingMenuActivity a = videos(false);
        List<String> first = titles(a);
        assertEquals(10, first.size());
        assertEquals("Teranga", first.get(0)); // the promoted video leads
        assertNull(resultsLine(a));

        ListView list = a.findViewById(R.id.listviewVideo);
        // Selecting the last of the ten rows is the scroll that asks for the next page from index
        // 10, and one more video comes back.
        list.setSelection(9);
        settle();
        assertEquals(10, last("nextVideos").optInt("index"));
        assertEquals(11, titles(a).size());
        assertEquals("Lagos Morning", titles(a).get(10));

        // typing is debounced: only the last text is searched
        int searches = sent("getVideos").size();
        EditText keywords = a.findViewById(R.id.keywords_video);
        // Two texts are set in quick succession; settle runs the debounce, so only "lagos" is
        // searched, and only once.
        keywords.setText("lag");
        keywords.setText("lagos");
        settle();
        assertEquals(searches + 1, sent("getVideos").size());
        assertEquals("lagos", last("getVideos").optString("keywords"));
        assertEquals(Arrays.asList("Lagos Morning"), titles(a));
        // The results line repeats the criteria in upper case, together with the count of results.
        assertEquals("1 results found for \" Keywords : LAGOS \" ", resultsLine(a));

        keywords.setText("zzz");
        settle();
        assertEquals(0, titles(a).size());
        assertEquals("No result found for \" Keywords : ZZZ \" ", resultsLine(a));

        // After cancel, the country search below shows only the country in its results line.
        a.findViewById(R.id.cancel_button_video).performClick();
        a.findViewById(R.id.extend_criteria_video).performClick();
        settle();
        Spinner countries = a.findViewById(R.id.country_video);
        assertEquals("West Africa", countries.getItemAtPosition(5));
        countries.setSelection(5);
        settle();
        // The sixth spinner entry sends 100000 in the country field of the search.
        assertEquals(100000, last("getVideos").optInt("country"));
        assertEquals(Arrays.asList("Teranga", "Palm Wine Evening", "Lagos Morning"), titles(a));
        assertEquals("3 results found for \" Country : WEST AFRICA \" ", resultsLine(a));
    }

    @Test
    public void aRowsPlayTouchedWhileTheNextSearchIsPendingDoesNothing() {
        SlidingMenuActivity a = videos(true);
        // This is the screen position of the play icon on the second visible row, taken before the
        // search changes the list.
        int[] play = new int[2];
        ((ListView) a.findViewById(R.id.listviewVideo)).getChildAt(1).findViewById(R.id.icon_videos).getLocationInWindow(play);
        List<Runnable> held = new ArrayList<>();
        // Holding the executor queues the server calls, so the search goes out but its answer
        // waits in this list.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ((EditText) a.findViewById(R.id.keywords_video)).setText("lagos");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the debounced search goes out, its answer is not back yet
        // A tap on that icon while the answer is still pending must start no viewer.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, play[0] + 5, play[1] + 5, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, play[0] + 5, play[1] + 5, 0));
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        // Releasing the held calls delivers the search answer, which then replaces the list.
        held.forEach(Runnable::run);
        settle();
        assertEquals(Arrays.asList("Lagos Morning"), titles(a));
    }

    @Test
    public void playCountsTheViewStopsTheMusicAndShowsTheVideo() throws Exception {
        SlidingMenuActivity a = videos(true);
        row(a, 0, R.id.icon_videos).performClick();
        settle();
        // Playing counts a view of video 2, which is the first row.
        assertEquals(2, last("increaseDownloadsVideos").optInt("videoID"));
        Intent musicOff = null;
        // The loop keeps the last broadcast with action MUSIC_OFF, whose broadcaster extra is
        // expected to be the byte 1.
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("MUSIC_OFF".equals(b.getAction()))
                musicOff = b;
        assertEquals((byte) 1, musicOff.getSerializableExtra("broadcaster"));
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertStarted(YoutubeViewerActivity.class, viewer);
        // The id passed to the viewer is the part of the video link after v=.
        assertEquals("tRnGa2aWa02", viewer.getStringExtra("video_id"));
        YoutubeViewerActivity y = start(YoutubeViewerActivity.class, viewer);
        // The viewer loads the embed page for that id in its WebView.
        assertEquals("https://www.youtube.com/embed/tRnGa2aWa02",
                shadowOf((WebView) y.findViewById(R.id.youtube_webview)).getLastLoadedUrl());
    }

    @Test
    public void withoutAnAccountPlayIsDeniedAndDownloadAsksForRegistration() {
        SlidingMenuActivity a = videos(false);
        // Both counting calls are summed, so that neither may grow without an account.
        int counted = sent("increaseDownloadsVideos").size() + sent("increaseVideoDownloads").size();
        row(a, 0, R.id.icon_videos).performClick();
        settle();
        // Play is refused with the access denied dialog and opens no viewer.
        assertEquals(a.getString(R.string.accessDeniedUpdate),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        row(a, 0, R.id.download_videoslayout).performClick();
        settle();
        // Download sends the user to registration instead, counts nothing and starts no service.
        assertStarted(RegistrationActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals(counted, sent("increaseDownloadsVideos").size() + sent("increaseVideoDownloads").size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void downloadCountsAndStoresTheFileWhoseNotificationOpensIt() {
        // as on a device, the public Download folder is inside the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        SlidingMenuActivity a = videos(true);
        int me = Commun.getIDInTable(a);
        row(a, 0, R.id.download_videoslayout).performClick();
        settle();
        // The download is counted on the server with the video id and this device's account id.
        assertEquals(2, last("increaseVideoDownloads").optInt("videoID"));
        assertEquals(me, last("increaseVideoDownloads").optInt("deviceid"));
        Intent job = shadowOf(app).getNextStartedService();
        assertStarted(DownloadVideoIntentService.class, job);
        // the host runs the service the app asked for
        Robolectric.buildService(DownloadVideoIntentService.class, job).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String done = a.getString(R.string.videoDownloadComplete);
        // The service works off the main thread, so the test waits until notification 2 carries
        // the completion text.
        waitFor(() -> shadowOf(nm).getNotification(2) != null
                && done.equals(String.valueOf(shadowOf(shadowOf(nm).getNotification(2)).getContentText())));
        settle();
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Teranga _ Awa Ndiaye _ Afrobeat Android App.mp4");
        // The file lands in Downloads under title, artist and the app suffix, with the expected
        // 65536 bytes.
        assertEquals(65536, video.length());
        Notification n = shadowOf(nm).getNotification(2);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("the viewer reads the file through the app", ContentResolver.SCHEME_CONTENT, open.getData().getScheme());
        // The viewer is granted read access to the content URI, and a query on that URI returns
        // the file's name and size.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor file = app.getContentResolver().query(open.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(video.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(65536, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("video/mp4", open.getType());
    }

    @Test
    public void shareOnFacebookPostsTheLinkOrLogsOutOnError() throws Exception {
        SlidingMenuActivity a = videos(true);
        // Counting the shares made so far lets the post below be picked as this test's.
        int shared = ShareApi.getShared().size();
        row(a, 0, R.id.share_videos).performClick();
        facebookAnswers(a, Activity.RESULT_OK, loggedIn());
        ShareLinkContent post = ShareApi.getShared().get(shared);
        assertEquals("Awa Ndiaye - Teranga", post.getContentTitle());
        // The post's title is artist, a dash, then the title, and its address is the watch page of
        // the video.
        assertTrue(post.getContentUrl().toString().endsWith("/watch?v=tRnGa2aWa02"));
        assertEquals(2, last("sharingAttempt").optInt("mediaID"));
        // Type 2 marks a video share, against 1 for a song shared from the song page.
        assertEquals(2, last("sharingAttempt").optInt("type"));

        row(a, 1, R.id.share_videos).performClick();
        // A login error clears the access token, shows the sharing error toast and posts nothing.
        facebookAnswers(a, Activity.RESULT_FIRST_USER, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "network"));
        assertNull(LoginManager.getInstance().getAccessToken());
        assertEquals(a.getString(R.string.errorFacebookSharing), ShadowToast.getTextOfLatestToast());
        assertEquals(shared + 1, ShareApi.getShared().size());
    }

    @Test
    public void theSongPageSharesThroughTheSameLogin() throws Exception {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_BOOK_DJ);
        enrol(a);
        a.displayView(Commun.FRAGMENT_PAGE_MUSICS);
        settle();
        ListView songs = a.findViewById(R.id.listview);
        songs.performItemClick(null, 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        // The song the page opens on is the first one in the list it is handed.
        Song song = ((ArrayList<Song>) open.getSerializableExtra(Commun.INFOS)).get(0);
        DownloadAndPreviewActivity page = start(DownloadAndPreviewActivity.class, open);
        settle();
        int shared = ShareApi.getShared().size();
        page.findViewById(R.id.share_downloadandpreview).performClick();
        facebookAnswers(page, Activity.RESULT_OK, loggedIn());
        assertEquals(song.artist + " - " + song.title, ShareApi.getShared().get(shared).getContentTitle());
        assertEquals(song.id, last("sharingAttempt").optInt("mediaID"));
        assertEquals(1, last("sharingAttempt").optInt("type"));
    }

    @Test
    public void anAnswerToAnOlderRequestIsDropped() {
        SlidingMenuActivity a = videos(false);
        int pages = sent("nextVideos").size();
        ((ListView) a.findViewById(R.id.listviewVideo)).setSelection(9);
        // the scroll asks for the next page, whose wait dialog shows; a new search goes out before the page is back
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // A search is sent while the next-page answer is still pending, and settle then delivers
        // both answers.
        a.findViewById(R.id.search_video).performClick();
        settle();
        assertEquals(pages + 1, sent("nextVideos").size());
        // The next-page request went out once, yet only the ten search results show, so the page
        // answer for the earlier request was dropped.
        assertEquals(10, titles(a).size());
    }

    /** The server's event entry (id Commun.EVENT) gets an empty row, which the rows scrolled back to do not reuse. */
    @Test
    public void anEventEntryIsAnEmptyRow() throws Exception {
        SlidingMenuActivity a = videos(false);
        ListView list = a.findViewById(R.id.listviewVideo);
        // This is an event entry with every other field empty. The answer below carries the latest
        // search's idQuery so it counts as current, and adds the event as the 11th of 11 videos
        // with no next page.
        JSONObject event = new JSONObject("{videoID:" + Commun.EVENT + ",isPromo:false,nbrViews:0,artist:'',genre:'',link:'',title:'',downloadLink:''}");
        ((VideoFragment) shownPage(a)).parseJSONToVideosInfo(new JSONObject().put("idQuery", last("getVideos").optInt("idQuery"))
                .put("videosNumber", 11).put("index", 11).put("gotNext", false).put("videos", new JSONArray().put(event)));
        ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
        // Selecting row 10 scrolls to the end, so the event row is drawn.
        list.setSelection(10);
        settle();
        assertEquals(10, list.getLastVisiblePosition());
        // Scrolling back 200 px reuses views. The first visible row must show its own title, not
        // the empty event row.
        list.scrollListBy(-200);
        settle();
        assertEquals(titles(a).get(list.getFirstVisiblePosition()), ((TextView) list.getChildAt(0).findViewById(R.id.title_videos)).getText().toString());
    }

    @Test
    public void theVideoIdIsTheLinksPartAfterV() {
        ArrayList<Video> list = new ArrayList<>();
        // One link is a watch link with v= and the other an embed link without it.
        for (String link : new String[]{"http://host/watch?v=abc123", "http://host/embed/abc123"}) {
            Video v = new Video();
            v.link = link;
            v.title = v.artist = "x";
            list.add(v);
        }
        Activity a = start(Activity.class, new Intent());
        VideosArrayAdapter adapter = new VideosArrayAdapter(a, list);
        // The thumbnail address put in the icon's tag uses the id after v=, while a link without
        // v= gives the default image.
        assertEquals("http://img.youtube.com/vi/abc123/hqdefault.jpg",
                adapter.getView(0, null, null).findViewById(R.id.icon_videos).getTag(R.string.imageTagOne));
        assertEquals("http://img.youtube.com/vi/default.jpg",
                adapter.getView(1, null, null).findViewById(R.id.icon_videos).getTag(R.string.imageTagOne));
    }
}
