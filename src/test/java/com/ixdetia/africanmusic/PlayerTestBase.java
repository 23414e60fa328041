package com.ixdetia.africanmusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.widget.FrameLayout;

import com.ixdetia.africanmusic.database.AfrobeatDataSource;
import com.ixdetia.africanmusic.notifications.MusicPlayService;
import com.ixdetia.africanmusic.playlist.DynamicListViewHighAPI;
import com.ixdetia.africanmusic.shared.PlaylistSong;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** Song files in afrobeat/, the playlist page, and the system's part for MusicPlayService. */
public abstract class PlayerTestBase extends AppTestBase {

    /** Every file or address played lasts a minute. */
    protected static final int LENGTH = 60000;
    protected final File folder = new File(Environment.getExternalStorageDirectory(), "afrobeat");
    private ServiceController<MusicPlayService> player;
    private int startId;

    @Before
    public void everyFilePlaysAMinute() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 10));
    }

    @After
    public void stopPlayer() {
        if (player != null)
            player.destroy();
    }

    /** Files "title _ artist _ Afrobeat Android App.mp3" (names with a dot as given), oldest first. */
    protected List<File> files(String... names) throws IOException {
        folder.mkdirs();
        List<File> res = new ArrayList<>();
        for (String n : names) {
            File f = new File(folder, n.contains(".") ? n : n + " _ Afrobeat Android App.mp3");
            f.createNewFile();
            f.setLastModified(1_600_000_000_000L + 1000L * res.size());
            res.add(f);
        }
        return res;
    }

    /** Asa, Bolo and Cele, oldest first: the page lists them Cele, Bolo, Asa. */
    protected List<File> three;

    protected SlidingMenuActivity threeSongs() throws IOException {
        three = files("Asa _ Ann", "Bolo _ Ben", "Cele _ Cy");
        return openPlaylist();
    }

    /** The playlist page once its list is loaded. */
    protected SlidingMenuActivity openPlaylist() {
        SlidingMenuActivity a = openPage(0);
        list(a);
        return a;
    }

    protected static DynamicListViewHighAPI list(SlidingMenuActivity a) {
        idle();
        waitFor(() -> ((DynamicListViewHighAPI) a.findViewById(R.id.listview_high_playlists)).getAdapter() != null);
        idle();
        return a.findViewById(R.id.listview_high_playlists);
    }

    protected static String shown(DynamicListViewHighAPI list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PlaylistSong s = (PlaylistSong) list.getAdapter().getItem(i);
            b.append(i == 0 ? "" : ",").append(s.title).append(s.playStatus == 0 ? "" : s.playStatus == 1 ? ">" : "=");
        }
        return b.toString();
    }

    /** The stored playlist 0, through the app's own query. */
    protected List<PlaylistSong> stored() {
        return new AfrobeatDataSource(app).getAllValidSongsByPlaylistIDAndKeyword(0, "");
    }

    /** The stored playlist 0 as "remID:title:order ..." */
    protected String rows() {
        StringBuilder b = new StringBuilder();
        for (PlaylistSong s : stored())
            b.append(s.remID).append(':').append(s.title).append(':').append(s.orderIDInPlaylist).append(' ');
        return b.toString().trim();
    }

    /** The stand-in's address of that song's file. */
    protected static String url(int id) {
        return server.url().replace(BackendServer.JSON_PATH, "/songs/" + id + ".mp3");
    }

    /** Plays the system: the command the app started reaches the service, parcelled as across processes. */
    protected MusicPlayService deliver() {
        Intent i;
        do {
            i = shadowOf(app).getNextStartedService();
        } while (!i.getComponent().getClassName().equals(MusicPlayService.class.getName()));
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        i = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        if (player == null)
            player = Robolectric.buildService(MusicPlayService.class, i).create();
        player.withIntent(i).startCommand(0, ++startId);
        run(100);
        return player.get();
    }

    /** The running service, or null once it stopped. */
    protected MusicPlayService service() {
        return player == null ? null : player.get();
    }

    /** Lets time pass; a service that stopped itself is then destroyed, as the system does. */
    protected void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        if (player != null && shadowOf(player.get()).isStoppedBySelf()) {
            player.destroy();
            player = null;
            idle();
        }
    }

    /** Taps a button of the player's notification. */
    protected void tapNotification(int button) {
        FrameLayout parent = new FrameLayout(app);
        shadowOf(player.get()).getLastForegroundNotification().contentView.apply(app, parent).findViewById(button).performClick();
        run(100);
    }

    protected static String playing() {
        return MusicPlayService.mediaPlayer == null ? "stopped"
                : MusicPlayService.currentMusic + (MusicPlayService.mediaPlayer.isPlaying() ? ">" : "=")
                + MusicPlayService.mediaPlayer.getCurrentPosition() / 1000;
    }

    protected static DataSource source() {
        return shadowOf(MusicPlayService.mediaPlayer).getDataSource();
    }
}
