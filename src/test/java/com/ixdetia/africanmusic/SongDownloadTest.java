/*
 * Checks the song download service end to end against the playlist that lists stored songs. The
 * download helper builds the same extras the song page sends, runs DownloadMusicIntentService
 * under Robolectric and waits for it to leave the foreground, so each test can then read the
 * finished file, the stored rows and the completion notification. Each row string from rows()
 * reads as id, title and a third number. The assertions expect that number to grow with each new
 * or repeated download, and the rows to be listed from the highest number down.
 */
package com.ixdetia.africanmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixdetia.africanmusic.notifications.DownloadMusicIntentService;
import com.ixdetia.africanmusic.playlist.DynamicListViewHighAPI;
import com.ixdetia.africanmusic.shared.Commun;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class SongDownloadTest extends PlayerTestBase {

    /** The download the song page starts, run to its end. */
    private DownloadMusicIntentService download(int id, String title, String artist, boolean overwriting) {
        Intent i = new Intent(app, DownloadMusicIntentService.class).putExtra("artist", artist).putExtra("title", title)
                .putExtra(Commun.SONG_ID, id).putExtra(Commun.SONG_URL, url(id)).putExtra(Commun.OVERWRITING, overwriting).putExtra(Commun.COUNTRY, 234);
        DownloadMusicIntentService s = Robolectric.buildIntentService(DownloadMusicIntentService.class, i).create().startCommand(0, 1).get();
        // The helper waits until the service is no longer in the foreground, then idles the main
        // looper so that posted list updates run before the caller checks rows.
        waitFor(() -> shadowOf(s).isForegroundStopped());
        idle();
        return s;
    }

    @Test
    public void aDownloadedSongLandsInAfrobeatAndOnTheShownPlaylist() throws Exception {
        SlidingMenuActivity a = openPlaylist();
        assertTrue(a.findViewById(R.id.playlistnosongs).isShown());
        download(1, "Lagos Morning", "Ade Okafor", false);
        // The file name joins title and artist with " _ " and a fixed app suffix, inside the
        // folder set up by the base class.
        File f = new File(folder, "Lagos Morning _ Ade Okafor _ Afrobeat Android App.mp3");
        try (InputStream in = new URL(url(1)).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(f.toPath()));
        }
        assertEquals("1:Lagos Morning:1", rows());
        assertEquals(f.getPath(), stored().get(0).link);
        assertEquals(234, stored().get(0).country);
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(a.getString(R.string.DownloadComplete), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the completion notification is expected to reopen the main screen with
        // WHICH_FRAGMENT 0.
        assertEquals(0, shadowOf(done.contentIntent).getSavedIntent().getIntExtra(Commun.WHICH_FRAGMENT, -1));
        DynamicListViewHighAPI list = a.findViewById(R.id.listview_high_playlists);
        assertEquals("Lagos Morning", shown(list));
        assertTrue(list.isShown());
        assertFalse(a.findViewById(R.id.playlistnosongs).isShown());
    }

    @Test
    public void theRowIsNewOrFollowsTheLinkAlreadyStored() throws Exception {
        download(1, "Lagos Morning", "Ade Okafor", false);
        // This first download runs before openPlaylist, while there is no folder yet. The
        // assertions expect no file and no row from it, so the later rows start from empty.
        assertFalse("no afrobeat folder yet: nothing is stored", folder.exists());
        assertEquals("", rows());

        openPlaylist();
        download(1, "Lagos Morning", "Ade Okafor", false);
        download(2, "Danfo Driver", "Ade Okafor", false);
        assertEquals("2:Danfo Driver:2 1:Lagos Morning:1", rows());
        download(1, "Lagos Morning", "Ade Okafor", false);
        // Downloading song 1 again gives it the next number, 3, so it moves to the head even
        // though its id is lower.
        assertEquals("the same link moves up", "1:Lagos Morning:3 2:Danfo Driver:2", rows());
        download(2, "Danfo Driver", "Ade Okafor", true);
        // With the overwrite flag set, the existing row of song 2 keeps its number 2 instead of
        // taking 4.
        assertEquals("overwriting keeps the place", "1:Lagos Morning:3 2:Danfo Driver:2", rows());
    }
}
