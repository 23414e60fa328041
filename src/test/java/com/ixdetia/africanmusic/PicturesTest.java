package com.ixdetia.africanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.request.Request;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.Song;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The pictures come from the picture hosts, here the backend stand-in reached as the HTTP proxy. */
public class PicturesTest extends CountedCallsTestBase {

    /** The picture an image view shows once its Glide request has ended. */
    private static Drawable loaded(ImageView image) {
        Request request = (Request) image.getTag();
        waitFor(() -> request.isComplete() || request.isFailed());
        return image.getDrawable();
    }

    /** A picture that was fetched, not one of the app's drawables. */
    private static boolean fromHost(Drawable d) {
        return d != null && shadowOf(d).getCreatedFromResId() == -1;
    }

    /** The full-artwork dialog's picture, after a tap on that row's picture. */
    private static Drawable fullArtwork(ListView songs, int row) {
        songs.getChildAt(row).findViewById(R.id.image_song).performClick();
        idle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return loaded((ImageView) content.getChildAt(0));
    }

    @Test
    public void listsAndTheArtworkDialogShowTheHostsPicturesAndNotThoseItLacks() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_VIDEOS);
        settle();
        ListView videos = a.findViewById(R.id.listviewVideo);
        assertTrue(videos.getChildCount() > 0);
        for (int i = 0; i < videos.getChildCount(); i++) {
            ImageView thumbnail = videos.getChildAt(i).findViewById(R.id.icon_videos);
            assertTrue(fromHost(thumbnail.getDrawable()));
            File cached = new File(Environment.getExternalStorageDirectory(), "afrobeat/cache/" + thumbnail.getTag(R.string.imageTagTwo));
            assertTrue(cached.isFile());
        }

        a.displayView(Commun.FRAGMENT_PAGE_MUSICS);
        settle();
        ((EditText) a.findViewById(R.id.keywords_music)).setText("Karim Fathy");
        settle();
        ListView songs = a.findViewById(R.id.listview);
        assertEquals("Cairo Streets", ((Song) songs.getItemAtPosition(0)).title); // a song with a picture
        assertEquals("Nile Rhythm", ((Song) songs.getItemAtPosition(1)).title); // one without
        assertTrue(fromHost(loaded(songs.getChildAt(0).findViewById(R.id.image_song))));
        assertTrue(fromHost(fullArtwork(songs, 0)));
        assertFalse(fromHost(loaded(songs.getChildAt(1).findViewById(R.id.image_song))));
        assertFalse(fromHost(fullArtwork(songs, 1)));
    }
}
