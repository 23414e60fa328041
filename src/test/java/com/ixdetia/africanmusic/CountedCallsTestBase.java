package com.ixdetia.africanmusic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs the app's AsyncTasks on the host's threads while counting them, so a test can wait until all are done. */
public abstract class CountedCallsTestBase extends AppTestBase {

    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    @Before
    public void countBackgroundCalls() {
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            running.incrementAndGet();
            threads.execute(() -> {
                try { r.run(); } finally { running.decrementAndGet(); }
            });
        });
    }

    /** Runs the main looper (a second of its time first) until the app's background work is done and its results handled. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
