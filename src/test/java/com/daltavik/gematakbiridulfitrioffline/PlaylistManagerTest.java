/*
 * Drives the three playlist manager services through Robolectric, one loop pass per manager index
 * m from 0 to 2, and checks what each one broadcasts and keeps. A test registers the receiver for
 * index m with listen, prepares a playlist with seed or the builder, and hands intents to the
 * manager with deliver, which runs them on the test thread. The receiver turns each broadcast into
 * a short string in events. feed swaps the screen's track arrays, through the FeedResources
 * shadow, for one asset track plus a podcast URL on the local HTTP server started by serve. The
 * static ARRAYS map and the server are shared across a test's passes and are cleared or stopped in
 * tearDown.
 */
package com.daltavik.gematakbiridulfitrioffline;

import static com.daltavik.gematakbiridulfitrioffline.Host.SCREENS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The playlist managers' LOAD, SAVE, EXPAND and CANCEL (each of the three, as its screen starts
 * them), and a screen's side: expanding on open and from the refresh item, reloading on restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.FeedResources.class)
public class PlaylistManagerTest {

    /** The shipped track arrays hold asset tracks only; a test puts a podcast entry in them here. */
    @Implements(Resources.class)
    public static class FeedResources extends ShadowResources {
        /**
         * Keyed by array resource id. It is static because Robolectric creates the shadow
         * instance, so the test can reach the map only through the class; entries stay until feed
         * replaces them or tearDown clears them.
         */
        static final Map<Integer, String[]> ARRAYS = new HashMap<>();
        /**
         * The Resources object being shadowed, injected by Robolectric; it is needed to call
         * through to the framework lookup.
         */
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] fed = ARRAYS.get(id);
            // A fed array wins when one is registered for the id; otherwise the Direct reflector
            // calls the framework's own getStringArray, which skips this shadow and so does not
            // recurse into it.
            return fed != null ? fed : reflector(ResourcesDirect.class, real).getStringArray(id);
        }
    }

    /**
     * Reflector interface whose Direct method reaches the unshadowed Resources.getStringArray.
     */
    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        String[] getStringArray(int id);
    }

    private final Host host = new Host();
    private final Application app = host.app;
    private final List<String> events = new ArrayList<>();
    /**
     * Records each broadcast as the last dot-separated part of its action, with the STATUS extra
     * after a colon when present. For example, an action ending in broadcast.PLAYLIST_NOT_LOADED
     * with STATUS STALE is recorded as PLAYLIST_NOT_LOADED:STALE.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            String action = intent.getAction();
            events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
        }
    };
    /**
     * Set by serve; it stays null in tests that start no feed, hence the null check in tearDown.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.destroy();
        Host.reset();
        // The fed arrays are static, so they would otherwise change what the next test's screens
        // read.
        FeedResources.ARRAYS.clear();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        // The same steps for each manager: build a full playlist from the shipped arrays, SAVE it,
        // drop it, then LOAD the file back.
        for (int m = 0; m < 3; m++) {
            listen(m);
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
            builder.name = NAME[m];
            builder.description = "About " + m;
            builder.author = "Someone";
            builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            builder.ownerClassName = SCREENS[m].getName();
            // array(m, k) gives the ids for files, titles, descriptions and types in that order,
            // which is the order addTracks takes them.
            Playlist saved = builder.addTracks(app, array(m, 0), array(m, 1), array(m, 2), array(m, 3)).build();
            // A non-zero index shows that the position survives the round trip, since describe
            // includes getCurrentIndex.
            saved.setCurrentIndex(1);
            Host.setPlaylist(m, saved);
            deliver(m, intent(m, "SAVE"));
            // With the held playlist cleared, whatever current returns afterwards can only have
            // come from the file.
            Host.setPlaylist(m, null);
            deliver(m, loadIntent(m, FILE[m]));

            Playlist loaded = current(m);
            assertEquals(describe(saved), describe(loaded));
            assertTrue(saved.isIdenticalTo(loaded) && saved.hasSameOrder(loaded));
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), events);
            assertEquals(PlaylistStatus.FRESH, status(m));
        }
    }

    /** A missing file is NOT_FOUND; a file older than the max age is STALE, unless the max age is 0. */
    @Test
    public void missingOrStalePlaylistIsNotLoaded() throws Exception {
        for (int m = 0; m < 3; m++) {
            listen(m);
            seed(m);
            deliver(m, intent(m, "SAVE"));
            Host.setPlaylist(m, null);
            deliver(m, loadIntent(m, "missing.json"));
            File file = app.getFileStreamPath(FILE[m]);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            // Backdates the saved timestamp by 25 hours (90,000,000 ms), so the 24-hour limit
            // (86,400,000 ms) on the next load is exceeded by one hour.
            json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
            Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
            deliver(m, loadIntent(m, FILE[m]).putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 3600 * 1000L));
            assertNull(current(m));
            assertEquals(PlaylistStatus.STALE, status(m));
            // The same old file, loaded without a max-age extra, is accepted.
            deliver(m, loadIntent(m, FILE[m]));
            assertEquals(NAME[m], current(m).name);
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                    "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED"), events);

            // A file that can't be parsed is an error, not a load that goes on
            events.clear();
            // Overwrites the saved JSON with text that is not JSON at all.
            Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
            deliver(m, loadIntent(m, FILE[m]));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), events);
            assertEquals(PlaylistStatus.ERROR_LOADING, status(m));
        }
    }

    /** EXPAND replaces the podcast entry with the feed's items and saves when asked; a feed that can't be read is an error. */
    @Test
    public void expandFetchesTheFeedAndSaves() throws Exception {
        // One server serves every pass; each pass points the arrays at a path on it.
        String url = serve();
        AudioService audio = host.service(AudioService.class);
        for (int m = 0; m < 3; m++) {
            listen(m);
            String[] titles = feed(m, url + "/feed");
            seed(m);
            // The service holds the seeded playlist first, so assertSame below can only pass if
            // the manager swapped in the expanded one.
            audio.setPlaylist(current(m));
            deliver(m, expandIntent(m).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            Playlist expanded = current(m);
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
            // The stopped player takes the expanded list in place of the one it had
            assertSame(expanded, audio.getPlaylist());
            // The asset entry is kept and listed as title|type. The podcast entry is replaced by
            // the two feed items in feed order, each carrying its enclosure URL.
            assertEquals(Arrays.asList(titles[0] + "|ASSET", "Episode 1|One|URL|http://127.0.0.1:9/e1.mp3",
                    "Episode 2|Two|URL|http://127.0.0.1:9/e2.mp3"), items(expanded));
            assertEquals("Feed text", expanded.description);
            assertEquals(NAME[m], expanded.name);
            Host.setPlaylist(m, null);
            deliver(m, loadIntent(m, FILE[m]));
            assertEquals(describe(expanded), describe(current(m)));

            events.clear();
            // The handler is bound at the root, so /gone reaches it; being neither /feed nor
            // /slow, it gets a 404 and the expand fails.
            feed(m, url + "/gone");
            seed(m);
            deliver(m, expandIntent(m));
            assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), events);
            // The seeded playlist, which has no tracks, is left with none.
            assertEquals(0, current(m).size());
        }
    }

    /** CANCEL, delivered while the manager's worker waits for the feed, ends CANCELLED_EXPANDING. */
    @Test
    public void cancelDuringExpandEndsCancelled() throws Exception {
        String url = serve();
        for (int m = 0; m < 3; m++) {
            listen(m);
            feed(m, url + "/slow");
            seed(m);
            // Fresh latches each pass: asked opens when the server sees the /slow request, and
            // release lets that request answer.
            asked = new CountDownLatch(1);
            release = new CountDownLatch(1);
            IntentServiceController<? extends IntentService> manager =
                    Robolectric.buildIntentService(MANAGERS[m], expandIntent(m)).create();
            // As the system starts it: the controller's startCommand would wait for the worker
            manager.get().onStartCommand(expandIntent(m), 0, 1);
            // Waiting on asked shows the worker is blocked inside the feed fetch before CANCEL is
            // sent.
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            assertEquals(PlaylistStatus.EXPANDING, status(m));
            // CANCEL arrives on the test thread while the worker is still blocked, which is the
            // ordering under test.
            manager.get().onStartCommand(intent(m, "CANCEL"), 0, 2);
            // Only now does the server answer, so the fetch completes after the cancel.
            release.countDown();
            // Calls Host.idle every 50 ms until an event is recorded or 100 tries (5 seconds) have
            // passed.
            for (int i = 0; i < 100 && events.isEmpty(); i++) {
                Thread.sleep(50);
                Host.idle();
            }
            assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
            assertEquals(0, current(m).size());
            manager.destroy();

            // An EXPAND that the manager reaches after the CANCEL ends cancelled, said once
            events.clear();
            // The controller keeps expandIntent as its intent, so handleIntent below runs EXPAND
            // after CANCEL has already been started.
            manager = Robolectric.buildIntentService(MANAGERS[m], expandIntent(m)).create();
            manager.get().onStartCommand(intent(m, "CANCEL"), 0, 1);
            manager.handleIntent();
            Host.idle();
            assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(m));
            manager.destroy();
        }
    }

    /**
     * A screen whose arrays hold a podcast entry loads on open, expands when nothing is saved,
     * expands again from the refresh item (with its progress view meanwhile), and reloads on restart.
     */
    @Test
    public void screenExpandsOnOpenAndOnRefresh() throws Exception {
        // Gives every MediaPlayer source a 1000 ms duration with no preparation delay, so playback
        // that the screen starts can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        String url = serve();
        for (int m = 0; m < 3; m++) {
            listen(m);
            String[] titles = feed(m, url + "/feed");
            ActivityController<? extends Activity> screen = host.keep(Robolectric.buildActivity(SCREENS[m]).setup());
            host.runStartedServices();
            // Nothing is saved on first open, so the load ends NOT_FOUND, then the expand runs and
            // its result is saved, giving the asset row plus both episodes.
            assertEquals(Arrays.asList(titles[0], "Episode 1", "Episode 2"), Arrays.asList(StartTest.rowTitles(screen.get())));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);

            Toolbar toolbar = (Toolbar) screen.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
            MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
            // The refresh item has no action view until it is selected; selecting it sets the
            // progress view, and running the expand removes it again.
            assertNull(MenuItemCompat.getActionView(refresh));
            screen.get().onOptionsItemSelected(refresh);
            assertNotNull(MenuItemCompat.getActionView(refresh));
            host.runStartedServices();
            assertNull(MenuItemCompat.getActionView(refresh));

            events.clear();
            // Stopping saves; restarting loads the saved file and saves again, which gives the
            // three events checked below.
            screen.pause().stop();
            host.runStartedServices();
            screen.restart().resume();
            host.runStartedServices();
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
            assertEquals(3, StartTest.rowTitles(screen.get()).length);
            host.end(screen.get());
            host.runStartedServices();
        }
    }

    // --- the managers as the screens start them

    private static final String[] IDS = { "300745", "300747", "550097" };
    private static final String[] NAME = new String[3];
    private static final String[] FILE = new String[3];
    private static final String[] KINDS = { "files", "titles", "descriptions", "types" };
    /**
     * KINDS names the array resources and EXTRAS the matching intent extra stems, index for index.
     * Kind 0 is read from Audio<id>_track_files and sent as FILES_RES_ID.
     */
    private static final String[] EXTRAS = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };
    @SuppressWarnings("unchecked")
    private static final Class<? extends IntentService>[] MANAGERS = new Class[] { Audio300745_PlaylistManager.class,
            Audio300747_PlaylistManager.class, Audio550097_PlaylistManager.class };
    static {
        // For IDS[0] = 300745, this gives the name Audio300745/playlist_783769_633438_300745 and
        // the file Audio300745_playlist.json.
        for (int m = 0; m < 3; m++) {
            NAME[m] = "Audio" + IDS[m] + "/playlist_783769_633438_" + IDS[m];
            FILE[m] = "Audio" + IDS[m] + "_playlist.json";
        }
    }

    /**
     * Each manager class has its own static API, so prefix, loadIntent, current and status pick
     * one by index. The accessor names differ between managers: getLoadedPlaylist for index 2, and
     * loadStatus for index 0.
     */
    private static String prefix(int m) {
        return m == 0 ? Audio300745_PlaylistManager.getActionPrefix()
                : m == 1 ? Audio300747_PlaylistManager.getActionPrefix() : Audio550097_PlaylistManager.getActionPrefix();
    }

    private Intent loadIntent(int m, String file) {
        return m == 0 ? Audio300745_PlaylistManager.createLoadIntent(app, file)
                : m == 1 ? Audio300747_PlaylistManager.createLoadIntent(app, file)
                : Audio550097_PlaylistManager.createLoadIntent(app, file);
    }

    private static Playlist current(int m) {
        return m == 0 ? Audio300745_PlaylistManager.getCurrentPlaylist()
                : m == 1 ? Audio300747_PlaylistManager.getCurrentPlaylist() : Audio550097_PlaylistManager.getLoadedPlaylist();
    }

    private PlaylistStatus status(int m) {
        return m == 0 ? Audio300745_PlaylistManager.loadStatus(app)
                : m == 1 ? Audio300747_PlaylistManager.readStatus(app)
                : Audio550097_PlaylistManager.readStatus(app);
    }

    /**
     * Looks the array up by name; m = 1 and kind 2 give Audio300747_track_descriptions.
     * getIdentifier returns 0 when no resource has that name.
     */
    private int array(int m, int kind) {
        return app.getResources().getIdentifier("Audio" + IDS[m] + "_track_" + KINDS[kind], "array", app.getPackageName());
    }

    /**
     * The action is the manager's prefix plus action.<name>. It is addressed explicitly to the
     * manager class and carries the file name that every command here uses.
     */
    private Intent intent(int m, String action) {
        return new Intent(prefix(m) + "action." + action, null, app, MANAGERS[m]).putExtra(EXTRA + "FILENAME", FILE[m]);
    }

    /** EXPAND as the screen sends it: the track arrays by id. */
    private Intent expandIntent(int m) {
        Intent intent = intent(m, "EXPAND");
        for (int kind = 0; kind < 4; kind++) {
            intent.putExtra(EXTRA + EXTRAS[kind] + "_RES_ID", array(m, kind));
        }
        return intent;
    }

    /** The playlist that the screen hands over before EXPAND: name and owner, no tracks. */
    private void seed(int m) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.name = NAME[m];
        builder.ownerClassName = SCREENS[m].getName();
        Host.setPlaylist(m, builder.build());
    }

    /**
     * A fresh service instance per intent runs onHandleIntent on the test thread, so the command
     * has finished when handleIntent returns. Host.idle follows before the caller checks events or
     * state.
     */
    private void deliver(int m, Intent intent) {
        Robolectric.buildIntentService(MANAGERS[m], intent).create().handleIntent().destroy();
        Host.idle();
    }

    /** The screen's arrays become its first asset track and a podcast feed; returns the shipped titles. */
    private String[] feed(int m, String feedUrl) {
        String[][] shipped = new String[4][];
        for (int kind = 0; kind < 4; kind++) {
            // Removing the entry first makes getStringArray return the shipped array even when
            // feed already ran for this m, as it does twice per pass in
            // expandFetchesTheFeedAndSaves.
            FeedResources.ARRAYS.remove(array(m, kind));
            shipped[kind] = app.getResources().getStringArray(array(m, kind));
        }
        // Each kind keeps its first shipped value and gains a second entry: the feed URL with an
        // empty title and description, typed podcast, after the first track, typed asset.
        String[][] fed = { { shipped[0][0], feedUrl }, { shipped[1][0], "" }, { shipped[2][0], "" }, { "asset", "podcast" } };
        for (int kind = 0; kind < 4; kind++) {
            FeedResources.ARRAYS.put(array(m, kind), fed[kind]);
        }
        // Index 1 is the titles array, so callers use titles[0] as the asset row's title.
        return shipped[1];
    }

    private void listen(int m) {
        // Drops the registration for the previous index, so broadcasts under another manager's
        // prefix are not recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        events.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix(m) + "broadcast." + name);
        }
        // IntentFilter matching rejects an intent carrying a category the filter lacks, so
        // broadcasts that set the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * The server's handler thread reads these fields, hence volatile. release starts at zero, so a
     * /slow request blocks only once a test sets a fresh latch.
     */
    private volatile CountDownLatch asked = new CountDownLatch(1);
    private volatile CountDownLatch release = new CountDownLatch(0);

    /** A feed on 127.0.0.1: /feed, /slow (waits for release), anything else 404. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the returned base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                asked.countDown();
                try {
                    // The wait is bounded at 10 seconds; after a timeout or an interrupt the
                    // handler still sends the feed, and the interrupt flag is set again.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = FEED.getBytes("UTF-8");
            boolean found = path.equals("/feed") || path.equals("/slow");
            // A length of -1 sends the 404 headers with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static List<String> items(Playlist playlist) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            items.add(item.isAsset() ? item.title + "|" + item.type
                    : item.title + "|" + item.description + "|" + item.type + "|" + item.uri);
        }
        return items;
    }

    /**
     * Puts every playlist field and each item into one string, so a single assertEquals shows any
     * difference. Non-string fields become text through concatenation with "".
     */
    private static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(String.join(",", p.id, p.name, p.description, p.author,
                p.assetFolder, p.ownerClassName, "" + p.source, "" + p.shuffleMode, "" + p.repeatMode, "" + p.getCurrentIndex()));
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            text.append(";").append(item.uri).append("|").append(item.title).append("|").append(item.description)
                    .append("|").append(item.type);
        }
        return text.toString();
    }

    /**
     * Two items with enclosures, whose titles, descriptions and URLs the expand assertions match;
     * the channel description is expected as the expanded playlist's description.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
            + "<description>Feed text</description>"
            + "<item><title>Episode 1</title><description>One</description>"
            + "<enclosure url=\"http://127.0.0.1:9/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Two</description>"
            + "<enclosure url=\"http://127.0.0.1:9/e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    /**
     * Key prefix for every manager extra, such as STATUS, FILENAME, MAX_AGE_MILLISECS and the
     * _RES_ID extras.
     */
    static final String EXTRA = "com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.";
}
