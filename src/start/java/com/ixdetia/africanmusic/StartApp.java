/*
 * Drives the launch by hand. The launcher gets 2.6 seconds of virtual main-looper time to schedule
 * its next screen, whose recorded intent is then started and given two more seconds. After that,
 * the shown fragment, the subtitle and the visible texts are printed.
 */
package com.ixdetia.africanmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

/**
 * The app's start here: runs the launcher, MainActivity, in Robolectric against the backend
 * stand-in, lets the splash end and prints the screen it reaches.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

    @Test
    public void run() {
        MainActivity splash = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // Robolectric does not launch the next activity itself, so the intent it recorded from the
        // splash is taken here and started explicitly.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = start(SlidingMenuActivity.class, next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Backend stand-in: " + server.url());
        System.out.println("Screen: " + screen.getClass().getSimpleName()
                + ", page: " + ((SlidingMenuActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.frame_container).getClass().getSimpleName()
                + ", title: " + ((SlidingMenuActivity) screen).getSupportActionBar().getSubtitle());
        printTexts(screen.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and skips a hidden view together with its whole subtree,
     * because isShown is false when the view or any ancestor is hidden.
     */
    private static void printTexts(View v) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
