package com.ixdetia.africanmusic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.widget.ListView;

import com.ixdetia.africanmusic.shared.GetJsonAsync;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The song lists, the song page and the subscription page. The app's server calls run on the
 * calling thread here, so their answers come back in the order they were asked, at the next idle.
 */
public abstract class SongsTestBase extends AppTestBase {

    private final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo connected = network.getActiveNetworkInfo();

    @Before
    public void serverCallsInOrder() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.getSharedPreferences(SwipeMusicLeftRightTutoActivity.class.getSimpleName(), Context.MODE_PRIVATE)
                .edit().putBoolean("swipe_tuto_seen", true).commit();
    }

    @After
    public void threadsAgain() {
        ShadowPausedAsyncTask.reset();
    }

    protected void online(boolean on) {
        shadowOf(network).setActiveNetworkInfo(on ? connected : null);
    }

    /** Taps a row of the page's list and returns the intent it started. */
    protected static Intent tap(Activity page, int listId, int row) {
        ((ListView) page.findViewById(listId)).performItemClick(null, row, row);
        return shadowOf(page).getNextStartedActivity();
    }

    /** The song page of that row of the music page. */
    protected DownloadAndPreviewActivity song(SlidingMenuActivity music, int row) {
        return start(DownloadAndPreviewActivity.class, tap(music, R.id.listview, row));
    }

    protected static void call(JSONObject request, Activity a) {
        new GetJsonAsync().ourExecute(request, a);
        idle();
    }

    /** "title: message" of the latest alert. */
    protected static String shown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    protected static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** A finger moved across the song's title, from x to x. */
    protected static Intent swipe(DownloadAndPreviewActivity a, float from, float to) {
        int[] at = new int[2];
        a.findViewById(R.id.title_downloadandpreview).getLocationInWindow(at);
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, at[1] + 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, to, at[1] + 2, 0));
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    protected Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }
}
