package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ixdetia.africanmusic.notifications.MusicPlayService;
import com.ixdetia.africanmusic.shared.Commun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What every app test shares: the backend stand-in, started once and given to the app through its
 * address properties and, for the picture hosts, Java's HTTP proxy properties, and waiting for the
 * app's server calls, which run on real threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final BackendServer server = BackendServer.start();

    static {
        System.setProperty("africanmusic.backend.url", server.url());
        System.setProperty("africanmusic.location.url", server.locationUrl());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Commun caches the account id for the process; each test starts with fresh preferences. */
    @Before
    public void forgetCachedAccount() {
        Commun.getIDInTableWithContext(app);
    }

    /** MusicPlayService keeps its playback state in statics, which outlive a test in this JVM. */
    @Before
    public void freshPlayer() {
        MusicPlayService.songs = null;
        MusicPlayService.currentMusic = -1;
        MusicPlayService.mediaPlayer = null;
        MusicPlayService.isOnPause = false;
        MusicPlayService.repeatShuffle = 0;
        MusicPlayService.searchField = "";
        MusicPlayService.playlistChangedWithSearch = false;
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> c : started) {
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /** The main screen showing the given page (Commun.FRAGMENT_PAGE_*). */
    protected SlidingMenuActivity openPage(int page) {
        Intent i = new Intent().putExtra(Commun.WHICH_FRAGMENT, page);
        SlidingMenuActivity a = start(SlidingMenuActivity.class, i);
        idle();
        return a;
    }

    /** An account made by the stand-in through the app's requestID, and the phone marked registered. */
    protected static int enrol(Activity a) {
        Commun.requestID(a);
        waitFor(() -> Commun.getIDInTable(a) != Commun.DEFAULT_USER_AFROBEAT_ANDROID);
        Commun.setPhoneNumberRegistered(a, true);
        return Commun.getIDInTable(a);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, the app's server calls finishing meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The requests the app sent the stand-in with that action, oldest first. */
    protected static List<JSONObject> sent(String action) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject r : server.requests())
            if (action.equals(r.optString("action")))
                res.add(r);
        return res;
    }

    protected static JSONObject last(String action) {
        List<JSONObject> all = sent(action);
        return all.get(all.size() - 1);
    }

    protected static void assertStarted(Class<?> type, Intent i) {
        assertEquals(type.getName(), i.getComponent().getClassName());
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static Fragment shownPage(SlidingMenuActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Waits until the latest alert dialog shown has that title, and returns it. */
    protected static AlertDialog waitForAlert(String title) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
