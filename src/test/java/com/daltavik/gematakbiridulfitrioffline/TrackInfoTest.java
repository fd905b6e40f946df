/*
 * Tests, on every screen in Host.SCREENS, the track-info lookup chosen from a row's menu and the
 * two share actions. Each info request goes through Host.choose with menu group 6, checks that
 * progress dialog 3 is showing, waits until it is gone, then reads info dialog 2, where a hidden
 * field reads as null. Tags come from ShadowMediaMetadataRetriever, keyed by asset offset or by
 * URL, and stream status from a local HttpServer serving /7.html; Host.givePlaylist swaps a
 * screen's tracks for remote ones. A failed lookup must show the unable_to_get_track_info toast
 * with no dialog 2, and a cancelled one must never reach dialog 2.
 */
package com.daltavik.gematakbiridulfitrioffline;

import static com.daltavik.gematakbiridulfitrioffline.Host.SCREENS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info (row menu group 6: dialog 3 while loading, then dialog 2) and share (row menu group 4,
 * options menu) on each of the three screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * FILES, TITLES and DESCRIPTIONS run parallel to Host.SCREENS, indexed by screen position.
     */
    private static final int[] FILES = { R.array.Audio300745_track_files, R.array.Audio300747_track_files,
            R.array.Audio550097_track_files };
    private static final int[] TITLES = { R.array.Audio300745_track_titles, R.array.Audio300747_track_titles,
            R.array.Audio550097_track_titles };
    private static final int[] DESCRIPTIONS = { R.array.Audio300745_track_descriptions,
            R.array.Audio300747_track_descriptions, R.array.Audio550097_track_descriptions };

    private final Host host = new Host();
    /**
     * Stays null in tests that serve nothing, which is why tearDown checks it before stopping.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        host.destroy();
        if (server != null) {
            server.stop(0);
        }
        Host.reset();
    }

    /**
     * Selects the row's track info entry; the progress dialog (3) shows while the info loads, and
     * the screen removes it when the result comes.
     */
    private static void requestInfo(Activity screen, int row) {
        // Dialog 3 must already be showing when choose returns, before the background lookup has
        // delivered its result.
        Host.choose(screen, row, 6);
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    /** Serves a SHOUTcast /7.html status page with the given fields. */
    private static void answer(HttpExchange exchange, String fields) throws IOException {
        // The length sent is the UTF-8 byte count, not the character count, so the Content-Length
        // header matches the bytes written.
        byte[] page = ("<html><body>" + fields + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    /**
     * Returns null for a view that is GONE or INVISIBLE, so tests can assert a hidden field with a
     * plain null.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void infoDialogShowsTheTagsOfAnAssetTrack() throws Exception {
        // The asset's descriptor is known by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = host.open(i);
            String title = screen.getResources().getStringArray(TITLES[i])[0];
            // The asset path is the screen class's simple name, a slash, and the first file name,
            // i.e. the row-0 track.
            AssetFileDescriptor afd = screen.getAssets().openFd(
                    SCREENS[i].getSimpleName() + "/" + screen.getResources().getStringArray(FILES[i])[0]);
            // Built the same way as the transform's output, so the tags registered below match
            // when the screen opens this asset by its descriptor.
            DataSource asset = DataSource.toDataSource("asset@" + afd.getStartOffset());
            afd.close();
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Qari " + i);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

            requestInfo(screen, 0);
            // The lookup has delivered its result once the screen has removed dialog 3.
            Host.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
            Dialog info = shadowOf(screen).getDialogById(2);
            assertTrue(info.isShowing());
            assertEquals(title, text(info, R.id.title_text));
            assertEquals("Qari " + i, text(info, R.id.artist_text));
            assertEquals("1999", text(info, R.id.year_text));
            // No album tag, and no stream: their rows are hidden
            assertEquals(null, text(info, R.id.album_text));
            assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
            assertEquals(null, text(info, R.id.shoutcast_text));
            assertEquals(screen.getResources().getStringArray(DESCRIPTIONS[i])[0], text(info, R.id.description_text));
            // Dismissing here leaves no info dialog showing when the next screen opens.
            info.dismiss();
        }
    }

    @Test
    public void remoteTrackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The status fields yield, as the checks below show, 12 listeners, 9 unique, 128 kbps and
        // the title Takbir Radio.
        server.createContext("/7.html", exchange -> answer(exchange, "12,1,40,100,9,128,Takbir Radio"));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The title field joins the track type and the stream title with the platform line
        // separator, so the expected text must use it as well.
        String line = System.getProperty("line.separator");
        // Tags for a remote file are keyed by its URL string, so only the album is known for
        // takbir.mp3.
        ShadowMediaMetadataRetriever.addMetadata(base + "/takbir.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM,
                "Eid");
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = host.open(i);
            String[] types = { "shoutcast", "url" };
            String[] uris = { base + "/stream", base + "/takbir.mp3" };
            // Gives screen i two remote tracks, row 0 a SHOUTcast stream and row 1 a plain URL
            // file, passing the same arrays for both pairs of parameters.
            Host.givePlaylist(i, uris, types, uris, types);
            requestInfo(screen, 0);
            Host.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
            Dialog info = shadowOf(screen).getDialogById(2);
            assertTrue(info.isShowing());
            // For a stream, the title shows the track type, a blank line, then the stream's own
            // title.
            assertEquals("shoutcast" + line + line + "Takbir Radio", text(info, R.id.title_text));
            String status = text(info, R.id.shoutcast_text);
            assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
            assertTrue(status, status.contains("Bitrate: 128 kbps"));
            assertEquals(null, text(info, R.id.artist_text));
            // With no description tag, the description field shows the stream's URI.
            assertEquals(base + "/stream", text(info, R.id.description_text));
            info.dismiss();
            // Android prepares a managed dialog on each showDialog, Robolectric only when it creates it
            screen.removeDialog(2);

            // A remote file's tags are read from its location
            requestInfo(screen, 1);
            Host.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
            info = shadowOf(screen).getDialogById(2);
            assertTrue(info.isShowing());
            // The album field is shown only because the album tag was registered for that URL; the
            // artist stays hidden.
            assertEquals("Eid", text(info, R.id.album_text));
            assertEquals(null, text(info, R.id.shoutcast_text));
            assertEquals(null, text(info, R.id.artist_text));
            info.dismiss();
        }
    }

    @Test
    public void failedLookupShowsTheToastAndRemovesTheProgressDialog() throws Exception {
        // First the shipped asset row 0, whose tags can't be read; then row 0: no server; row 1: a
        // server whose status page can't be parsed
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        int port;
        // The socket is closed as soon as its free port is read, so connecting to that port is
        // expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This page has none of the comma-separated fields, so the status parse fails.
        server.createContext("/7.html", exchange -> answer(exchange, "Server is busy"));
        server.start();
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = host.open(i);
            AssetFileDescriptor afd = screen.getAssets().openFd(
                    SCREENS[i].getSimpleName() + "/" + screen.getResources().getStringArray(FILES[i])[0]);
            // Reading tags from this asset's data source now throws, which makes the row-0 lookup
            // fail before any playlist is given.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new IllegalArgumentException());
            afd.close();
            assertLookupFails(screen, 0);
            String[] types = { "shoutcast", "shoutcast" };
            String[] uris = { "http://127.0.0.1:" + port + "/stream",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" };
            Host.givePlaylist(i, uris, types, uris, types);
            // Row 0 now tries the closed port and row 1 the server with the busy page; both must
            // fail the same way.
            for (int row = 0; row < 2; row++) {
                assertLookupFails(screen, row);
            }
        }
    }

    private static void assertLookupFails(Activity screen, int row) throws InterruptedException {
        // Clears earlier toasts so that a toast from a previous row cannot satisfy the check.
        ShadowToast.reset();
        requestInfo(screen, row);
        Host.waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A failed lookup must not create the info dialog at all, not even a hidden one.
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The server answers each request only when the test lets it
        Semaphore answers = new Semaphore(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // If no permit comes within 5 s the handler answers anyway, so a request can never
                // hang the server; the return value is ignored.
                answers.tryAcquire(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Answer at once
            }
            // A valid status, so only the cancellation can keep dialog 2 from appearing.
            answer(exchange, "1,1,1,1,1,64,Late");
        });
        server.start();
        for (int s = 0; s < SCREENS.length; s++) {
            Activity screen = host.open(s);
            String[] types = { "shoutcast" };
            String[] uris = { "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" };
            Host.givePlaylist(s, uris, types, uris, types);
            requestInfo(screen, 0);
            // The cancel comes while the request is still blocked on the semaphore.
            shadowOf(screen).getDialogById(3).cancel();
            Host.idle();
            // Lets this screen's request be answered only after the cancel, so a lookup that
            // ignored the cancel would finish now.
            answers.release();
            // 25 rounds of 20 ms give about 500 ms for a late result to arrive and be handled on
            // the main looper.
            for (int i = 0; i < 25; i++) {
                Thread.sleep(20);
                Host.idle();
            }
            // Both dialog ids must stay absent after the late answer has had time to be handled.
            assertNull(shadowOf(screen).getDialogById(3));
            assertNull("an info dialog after cancelling", shadowOf(screen).getDialogById(2));
        }
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = host.open(i);
            String[] titles = screen.getResources().getStringArray(TITLES[i]);

            // Group 4 shares the row's track; row 1 is chosen so that the text differs from the
            // current-track share below.
            Host.choose(screen, 1, 4);
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            // The shared text is the listening_to string formatted with the chosen row's title.
            assertEquals(screen.getString(R.string.listening_to, titles[1]), send.getStringExtra(Intent.EXTRA_TEXT));

            // The options menu shares the current track (the first, as nothing plays)
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            // Each getNextStartedActivity call takes the next started intent in order, so this is
            // the options-menu share, not the row share.
            send = shadowOf(screen).getNextStartedActivity();
            assertNotNull(send);
            assertEquals(screen.getString(R.string.listening_to, titles[0]), send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
