package com.daltavik.gematakbiridulfitrioffline;

import static com.daltavik.gematakbiridulfitrioffline.Host.SCREENS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The offline cache, as the screens use it: the row context menu's download and play, download,
 * cancel and delete reach AudioCacheService (bound through the screens' cacheConnection), which
 * hands the work to FileDownloader, FileDeleteTask and the index loader and saver. Tracks come
 * from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final int SIZE = 300 * 1024;

    private final Host host = new Host();
    /** The data sources that MediaPlayer was given, in order. */
    private final List<DataSource> played = new ArrayList<>();
    private HttpServer server;
    private String base;
    private volatile String accept;
    /** Releases the bytes of a "held" path, one download a permit. */
    private final Semaphore held = new Semaphore(0);

    /**
     * Serves SIZE bytes as audio/mpeg; a path with "slow" dribbles them out for up to 20 s, one
     * with "held" sends them once released, and one ending in ".html" is served as text/html.
     */
    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            boolean slow = path.contains("slow");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, slow ? 1000 * 8192 : SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.contains("held")) {
                    held.acquire();
                }
                for (int i = 0; i < (slow ? 1000 : 1); i++) {
                    out.write(new byte[slow ? 8192 : SIZE]);
                    out.flush();
                    if (slow) {
                        Thread.sleep(20);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
        Host.reset();
    }

    /**
     * Opens a screen from the launcher and, given a url, hands the screen a playlist of that one
     * remote track as its manager does.
     */
    private Activity open(int position, String url) throws Exception {
        Activity screen = host.open(position);
        host.runStartedServices();
        if (url != null) {
            Host.givePlaylist(position, new String[] { url }, new String[] { "Remote" }, new String[] { "" },
                    new String[] { "url" });
            host.runStartedServices();
        }
        return screen;
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndPlaysTheCopyAndDeleteRemovesIt() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            String url = base + "track" + i + ".mp3";
            Activity screen = open(i, url);
            AudioCacheService cache = host.service(AudioCacheService.class);
            Host.choose(screen, 0, 11);
            // The download's notification opens with no progress, whatever the last one reached
            assertEquals(0, shadowOf(cache).getLastForegroundNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            host.runStartedServices();
            Host.waitFor(() -> cache.isCached(url));
            File file = new File(cache.getPath(url));
            assertEquals(SIZE, file.length());
            assertEquals("audio/*", accept);
            assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(url).state);

            // The autoplay intent plays the track from the cache, not from the server
            host.runStartedServices();
            AudioService audio = host.service(AudioService.class);
            assertEquals(url, audio.getCurrentItem().uri);
            assertFalse(audio.isStreaming());
            assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

            // Asking again for a track that is on disk starts no download and no notification
            Host.choose(screen, 0, 12);
            assertTrue(shadowOf(cache).isForegroundStopped());

            // The entry is reset on the main thread after the background delete, which needs no network
            ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            Host.choose(screen, 0, 19);
            Host.waitFor(() -> !cache.isCached(url));
            assertFalse(file.exists());
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCopyAfterAnotherScreenTookThePlayer() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            String url = base + "held" + i + ".mp3";
            Activity screen = open(i, url);
            // As for a list built from the arrays, no saved playlist file is there
            host.app.deleteFile(SCREENS[i].getSimpleName() + "_playlist.json");
            AudioCacheService cache = host.service(AudioCacheService.class);
            Host.choose(screen, 0, 11);
            host.runStartedServices();
            host.end(screen);
            // Another screen plays its own first track on open, then the download ends
            Activity other = open((i + 1) % SCREENS.length, null);
            AudioService audio = host.service(AudioService.class);
            assertEquals(AudioItem.TrackType.ASSET, audio.getCurrentItem().type);
            held.release();

            Host.waitFor(() -> cache.isCached(url));
            host.runStartedServices();
            assertEquals(url, audio.getCurrentItem().uri);
            assertEquals(DataSource.toDataSource(cache.getPath(url)), played.get(played.size() - 1));
            host.end(other);
        }
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            String url = base + "slow" + i + ".mp3";
            Activity screen = open(i, url);
            AudioCacheService cache = host.service(AudioCacheService.class);
            Host.choose(screen, 0, 12);
            host.runStartedServices();
            Host.waitFor(() -> cache.getItem(url).state == CacheItem.CacheItemState.DOWNLOADING);
            Host.choose(screen, 0, 13);
            host.runStartedServices();
            Host.waitFor(() -> cache.getItem(url).state == CacheItem.CacheItemState.CANCELLED);
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getPath(url)).exists());
            assertFalse(new File(cache.getPath(url) + ".part").exists());
        }
    }

    @Test
    public void refusedMimeTypeEndsInError() throws Exception {
        String url = base + "page.html";
        Activity screen = open(0, url);
        AudioCacheService cache = host.service(AudioCacheService.class);
        Host.choose(screen, 0, 12);
        host.runStartedServices();
        Host.waitFor(() -> cache.getItem(url).state == CacheItem.CacheItemState.ERROR);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void perScreenIndexesMergeIntoTheSharedOneWhichIsSavedAndLoadedBack() throws Exception {
        String[] names = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            names[i] = SCREENS[i].getSimpleName() + "_cache.dat";
            AudioCacheMap index = new AudioCacheMap(null);
            index.setPath("http://example/" + i, "/cache/" + i);
            index.setSaved("http://example/" + i, true);
            index.setStatus("http://example/" + i, CacheItem.CacheItemState.DOWNLOADED);
            index.write(host.app, names[i]);
        }
        for (int i = 0; i < SCREENS.length; i++) {
            open(i, null);
            AudioCacheService cache = host.service(AudioCacheService.class);
            File file = host.app.getFileStreamPath(names[i]);
            Host.waitFor(() -> !file.exists());
            for (int j = 0; j <= i; j++) {
                assertTrue(cache.isCached("http://example/" + j));
            }
        }

        // The service saves the merged index when it ends; a new one loads it back
        host.destroy();
        host.runStartedServices();
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.loadCache("audio_cache.dat");
        host.runStartedServices();
        for (int i = 0; i < SCREENS.length; i++) {
            CacheItem item = cache.getItem("http://example/" + i);
            assertTrue(item.saved);
            assertEquals("/cache/" + i, item.fileName);
            assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        }
    }
}
