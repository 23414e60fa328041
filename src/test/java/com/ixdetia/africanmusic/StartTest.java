/*
 * Checks the launch path: the splash hands over to the main screen after its delay, but only while
 * it is in the foreground. The main screen then opens the page named by WHICH_FRAGMENT. The splash
 * tests advance the main looper by 2600 ms instead of sleeping, which these tests treat as past
 * the splash timer. WHICH_FRAGMENT may be an int constant or a string name, given on a fresh start
 * or by onNewIntent to a screen already open.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixdetia.africanmusic.shared.Commun;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartTest extends AppTestBase {

    @Test
    public void splashEndsOnTheMainScreenShowingThePlaylist() {
        MainActivity splash = start(MainActivity.class, new Intent());
        // The looper time runs the splash's delayed hand-over, which starts the main screen and
        // finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertStarted(SlidingMenuActivity.class, next);
        assertTrue(splash.isFinishing());
        assertTrue(shownPage(start(SlidingMenuActivity.class, next)) instanceof PlaylistsFragment);
    }

    @Test
    public void leavingTheSplashKeepsTheMainScreenBackUntilTheUserReturns() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Leaving before the delay elapses holds the hand-over back; it happens once the user
        // returns and the activity resumes.
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.restart().resume();
        idle();
        assertStarted(SlidingMenuActivity.class, shadowOf(c.get()).getNextStartedActivity());
        c.pause().stop().destroy();

        c = Robolectric.buildActivity(MainActivity.class).setup();
        // Pressing back on the splash closes it for good: even after the delay, nothing is
        // started.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void whichFragmentOpensThePageGivenAsAnIntOrAString() {
        assertTrue(shownPage(openPage(Commun.FRAGMENT_PAGE_BOOK_DJ)) instanceof BookDJFragment);
        SlidingMenuActivity a = start(SlidingMenuActivity.class,
                new Intent().putExtra(Commun.WHICH_FRAGMENT, "newVideo"));
        assertTrue(shownPage(a) instanceof VideoFragment);

        // A notification reaching the screen that is already open (CLEAR_TOP and SINGLE_TOP)
        ActivityController<SlidingMenuActivity> c = Robolectric.buildActivity(SlidingMenuActivity.class).setup();
        // newIntent reaches the screen that is already open, as a notification tap would, and
        // switches its page.
        c.newIntent(new Intent().putExtra(Commun.WHICH_FRAGMENT, "newTop40"));
        idle();
        assertTrue(shownPage(c.get()) instanceof Top40Fragment);
        c.newIntent(new Intent().putExtra(Commun.WHICH_FRAGMENT, Commun.FRAGMENT_PAGE_MORE));
        idle();
        assertTrue(shownPage(c.get()) instanceof SettingsFragment);
        c.pause().stop().destroy();
    }
}
