// Stand-in for the Facebook SDK's app events: adds up the time the app is active.
package com.facebook.appevents;

import android.content.Context;
import android.os.SystemClock;

public final class AppEventsLogger {
    private static long activeSince = -1, activeMillis;

    public static synchronized void activateApp(Context context) {
        if (activeSince < 0) activeSince = SystemClock.elapsedRealtime();
    }

    public static synchronized void deactivateApp(Context context) {
        if (activeSince >= 0) activeMillis += SystemClock.elapsedRealtime() - activeSince;
        activeSince = -1;
    }
}
