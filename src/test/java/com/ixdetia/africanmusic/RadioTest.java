package com.ixdetia.africanmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetia.africanmusic.notifications.RadioPlayService;
import com.ixdetia.africanmusic.shared.Commun;
import com.ixdetia.africanmusic.shared.HeaderParserForTitleAndArtist;
import com.ixdetia.africanmusic.shared.StreamProxy;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 13: the radio page, RadioPlayService, StreamProxy and the ICY title and artist. */
public class RadioTest extends CountedCallsTestBase {

    /**
     * Id of the radio's notification, as the tests expect it.
     */
    private static final int NOTIFICATION = -100001;
    /**
     * The full answer to a GET without Range. partial() reuses it from Content-Type onwards.
     */
    private static final String HEADER = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nConnection: close\r\n\r\n";
    private static final List<String> TRACKS = Arrays.asList("Ade Okafor - Lagos Morning", "Awa Ndiaye - Teranga",
            "Thabo Dlamini - Soweto Groove", "Papa Lukeba - Kinshasa Dance");

    /** The proxy's answer to a player's "Range: bytes=from-": the rest of the growing file. */
    private static String partial(long from) {
        return "HTTP/1.0 206 Partial Content\r\nContent-Range: bytes " + from + "-9223372036854775806/*\r\n" + HEADER.substring(HEADER.indexOf("Content-Type"));
    }

    /** Taps play; the host runs the service the page starts, its player playing the proxy's address. */
    private static ServiceController<RadioPlayService> play(SlidingMenuActivity a) {
        a.findViewById(R.id.play_stop_radio).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // The wait peeks, so the intent stays queued for getNextStartedService below.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Commun fixed this path in the storage of the test that loaded it; the host keeps the app's folders there
        new File(Commun.STREAMING_FILE_PATH).getParentFile().mkdirs();
        // One hour, 3600000 ms, for the proxy address on localhost:8888 that the service gives its
        // player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8888" + Commun.STREAMING_FILE_PATH),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        return Robolectric.buildService(RadioPlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The host ends the service that stopped itself. */
    private static void ended(ServiceController<RadioPlayService> radio) {
        // The service must stop itself. It is then destroyed and pending work is allowed to
        // finish.
        waitFor(() -> shadowOf(radio.get()).isStoppedBySelf());
        radio.destroy();
        settle();
    }

    /**
     * The request is written as ISO-8859-1 and the socket is returned unread. The 5 s timeout
     * turns a silent proxy into a failure instead of a hang.
     */
    private static Socket ask(String request) throws IOException {
        Socket s = new Socket("127.0.0.1", 8888);
        s.setSoTimeout(5000);
        s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
        return s;
    }

    private static byte[] read(Socket s, int n) throws IOException {
        byte[] b = new byte[n];
        // readFully blocks until n bytes arrive, or throws EOFException if the stream ends first.
        new DataInputStream(s.getInputStream()).readFully(b);
        return b;
    }

    private static int icon(SlidingMenuActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.play_stop_radio)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playStreamsThroughTheProxyShowsTitleAndArtistAndStops() throws Exception {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_RADIO);
        settle();
        // Baseline of userStreaming reports, so that exactly one more is expected after play.
        int streaming = sent("userStreaming").size();
        ServiceController<RadioPlayService> radio = play(a);
        waitFor(() -> RadioPlayService.mediaPlayer != null && RadioPlayService.mediaPlayer.isPlaying());
        idle();
        assertEquals(R.drawable.radiostop, icon(a));
        waitFor(() -> sent("userStreaming").size() == streaming + 1);

        // the player's source: the proxy serves the streaming file, the copy of the stand-in's stream
        byte[] file = Files.readAllBytes(new File(Commun.STREAMING_FILE_PATH).toPath());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF3, 0x18, (byte) 0xC0}, Arrays.copyOf(file, 4));
        // For a range from byte 36, the proxy must answer with partial(36) and then file bytes 36
        // to 1035.
        try (Socket s = ask("GET " + Commun.STREAMING_FILE_PATH + " HTTP/1.1\r\nRange: bytes=36-\r\n\r\n")) {
            assertEquals(partial(36), new String(read(s, partial(36).length()), StandardCharsets.ISO_8859_1));
            assertArrayEquals(Arrays.copyOfRange(file, 36, 1036), read(s, 1000));
        }

        TextView title = a.findViewById(R.id.title_radio), artist = a.findViewById(R.id.artist_radio);
        waitFor(() -> title.getText().length() > 0);
        // Artist and title are expected to come from one of the TRACKS entries split at " - ". For
        // example, "Ade Okafor - Lagos Morning" gives the artist Ade Okafor.
        assertTrue(TRACKS.contains(artist.getText() + " - " + title.getText()));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification text reads "title / artist", and its channel must exist.
        assertEquals(title.getText() + " / " + artist.getText(),
                shadowOf(shadowOf(nm).getNotification(NOTIFICATION)).getContentText().toString());
        assertNotNull(nm.getNotificationChannel(String.valueOf(shadowOf(nm).getNotification(NOTIFICATION).getChannelId())));

        // A second tap stops the radio. The service stops itself and the page goes back to the
        // play icon with the title hidden. The notification is gone and no toast appears.
        a.findViewById(R.id.play_stop_radio).performClick();
        ended(radio);
        assertEquals(R.drawable.radioplay, icon(a));
        assertEquals(View.GONE, title.getVisibility());
        assertNull(shadowOf(nm).getNotification(NOTIFICATION));
        assertEquals(0, ShadowToast.shownToastCount()); // stopping is no "no broadcast"
        // Once the radio stops, a connection to port 8888 must be refused.
        try (Socket s = new Socket("127.0.0.1", 8888)) {
            fail("the proxy still listens");
        } catch (ConnectException expected) {
        }
    }

    /** As on a device, startForeground with id 0 only ends the foreground state (the host's throws on its null notification). */
    @Implements(Service.class)
    public static class ShadowServiceOfADevice extends ShadowService {
        @Implementation
        @Override
        protected void startForeground(int id, Notification notification) throws Exception {
            // Id 0 leaves the foreground state and keeps the notification, since the flag passed
            // is false.
            if (id == 0) stopForeground(false);
            else super.startForeground(id, notification);
        }
    }

    @Test
    @Config(shadows = ShadowServiceOfADevice.class)
    public void aCallPausesTheRadioItsEndResumesItAndTheEndOfTheStreamStopsIt() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_RADIO);
        settle();
        ServiceController<RadioPlayService> radio = play(a);
        waitFor(() -> RadioPlayService.mediaPlayer != null && RadioPlayService.mediaPlayer.isPlaying());
        // A ringing call is expected to release the player and show the play icon. The return to
        // idle restarts playback.
        a.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertNull(RadioPlayService.mediaPlayer);
        assertEquals(R.drawable.radioplay, icon(a));
        a.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        waitFor(() -> RadioPlayService.mediaPlayer != null && RadioPlayService.mediaPlayer.isPlaying());
        idle();
        assertEquals(R.drawable.radiostop, icon(a));
        // The stream ending must stop the service without a toast. onAir is reset in finally so
        // later tests have a live stream.
        server.onAir = false; // the stream ends
        try {
            ended(radio);
        } finally {
            server.onAir = true;
        }
        assertEquals(R.drawable.radioplay, icon(a));
        assertEquals(0, ShadowToast.shownToastCount()); // neither the call nor the end is "no broadcast"
    }

    @Test
    public void offAirTheRadioSaysNoBroadcastOnce() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_RADIO);
        settle();
        // Off air, playing yields exactly one NoBroadcastingCurrently toast, and the service still
        // ends.
        server.onAir = false;
        try {
            // the link fetched on air now answers 404
            ended(play(a));
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.NoBroadcastingCurrently), ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.radioplay, icon(a));

            // off air the link is empty
            a.displayView(Commun.FRAGMENT_PAGE_RADIO);
            settle();
            a.findViewById(R.id.play_stop_radio).performClick();
            settle();
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.NoBroadcastingCurrently), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            assertEquals(View.VISIBLE, a.findViewById(R.id.play_stop_radio).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.loading_radio).getVisibility());
        } finally {
            server.onAir = true;
        }
    }

    @Test
    public void theWebPageLinkRecordsUserStreaming() {
        SlidingMenuActivity a = openPage(Commun.FRAGMENT_PAGE_RADIO);
        settle();
        int streaming = sent("userStreaming").size();
        // The web page link must record one userStreaming report and open the page with
        // ACTION_VIEW.
        a.findViewById(R.id.link_to_webpage_radio).performClick();
        settle();
        assertEquals(streaming + 1, sent("userStreaming").size());
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.radio-site.example/Live", web.getDataString());
    }

    @Test
    public void icyMetadataGivesArtistAndTitle() throws Exception {
        // a stream sends 16 bytes of audio, then a block of (first byte x 16) bytes of metadata, when asked to
        HttpServer icy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // For example, "Jingle" gives the 21-byte text "StreamTitle='Jingle';", a length byte of
        // 2, and a 32-byte block. The body is then 16 + 1 + 32 = 49 bytes.
        icy.createContext("/", x -> {
            String meta = x.getRequestURI().getQuery();
            byte[] text = meta == null ? new byte[0] : ("StreamTitle='" + meta + "';").getBytes(StandardCharsets.UTF_8);
            byte[] body = new byte[16 + 1 + (text.length + 15) / 16 * 16];
            body[16] = (byte) ((text.length + 15) / 16);
            System.arraycopy(text, 0, body, 17, text.length);
            // icy-metaint is sent only when the client asks with Icy-MetaData: 1 and the path is
            // not /plain, which stands for a stream that has no metadata.
            if ("1".equals(x.getRequestHeaders().getFirst("Icy-MetaData")) && !x.getRequestURI().getPath().equals("/plain"))
                x.getResponseHeaders().set("icy-metaint", "16");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        icy.start();
        try {
            String base = "http://127.0.0.1:" + icy.getAddress().getPort();
            HeaderParserForTitleAndArtist parser = new HeaderParserForTitleAndArtist();
            // "Fela Kuti - Zombie" splits into artist and title. A title without " - " leaves the
            // artist empty.
            HeaderParserForTitleAndArtist.TrackData d = parser.getTrackDetails(new URL(base + "/?Fela%20Kuti%20-%20Zombie"));
            assertEquals("Fela Kuti|Zombie", d.artist + "|" + d.title);
            d = parser.getTrackDetails(new URL(base + "/?Jingle"));
            assertEquals("|Jingle", d.artist + "|" + d.title);
            for (String none : new String[]{"/", "/plain?A%20-%20B"}) { // an empty block; no metadata
                d = parser.getTrackDetails(new URL(base + none));
                assertEquals("|", d.artist + "|" + d.title);
            }
        } finally {
            icy.stop(0);
        }
    }

    @Test
    public void theProxyServesTheGrowingFileFromTheRangeAskedAndOnlyToGet() throws Exception {
        File folder = new File(Commun.STREAMING_FILE_PATH).getParentFile();
        folder.mkdirs();
        // One file is in the streaming folder and one in the default temp folder. The proxy is
        // expected to serve only the first.
        File f = File.createTempFile("stream", ".mp3", folder), elsewhere = File.createTempFile("stream", ".mp3");
        byte[] bytes = new byte[150];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        // The served file starts with 100 bytes, and the outside file has all 150.
        Files.write(f.toPath(), Arrays.copyOf(bytes, 100));
        Files.write(elsewhere.toPath(), bytes);
        StreamProxy proxy = new StreamProxy();
        proxy.start();
        try {
            // From byte 40 the proxy sends bytes 40 to 99. The 50 bytes appended next must arrive
            // on the same connection, so the proxy keeps following the growing file.
            try (Socket s = ask("GET " + f.getPath() + " HTTP/1.1\r\nRange: bytes=40-\r\n\r\n")) {
                assertEquals(partial(40), new String(read(s, partial(40).length()), StandardCharsets.ISO_8859_1));
                assertArrayEquals(Arrays.copyOfRange(bytes, 40, 100), read(s, 60));
                try (FileOutputStream more = new FileOutputStream(f, true)) {
                    more.write(bytes, 100, 50);
                }
                assertArrayEquals(Arrays.copyOfRange(bytes, 100, 150), read(s, 50));
            }
            settle(); // the player hung up: its task ends
            // Without Range the answer is HEADER followed by all 150 bytes.
            try (Socket s = ask("GET " + f.getPath() + " HTTP/1.1\r\n\r\n")) {
                assertEquals(HEADER, new String(read(s, HEADER.length()), StandardCharsets.ISO_8859_1));
                assertArrayEquals(bytes, read(s, 150));
            }
            // A HEAD request and a GET outside the folder must get no byte within 1 s. The read
            // timeout is the passing outcome.
            for (String request : new String[]{"HEAD " + f.getPath(), "GET " + elsewhere.getPath()}) {
                try (Socket s = ask(request + " HTTP/1.1\r\n\r\n")) {
                    s.setSoTimeout(1000);
                    s.getInputStream().read();
                    fail("answered " + request);
                } catch (SocketTimeoutException expected) {
                }
            }
        } finally {
            proxy.stop();
            f.delete();
            elsewhere.delete();
        }
    }

    @Test
    public void aProxyWhosePortIsTakenEndsWithoutCrashing() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from threads without their own handler are collected instead of ending the
        // run. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try (ServerSocket taken = new ServerSocket(8888, 0, InetAddress.getByName("127.0.0.1"))) {
            StreamProxy proxy = new StreamProxy();
            proxy.start();
            proxy.stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        assertEquals(Arrays.asList(), crashes);
    }
}
