/*
 * Drives the real screens and AudioService under Robolectric with faked players, so that time is
 * only the main looper's clock. Every track reports DURATION and PREPARE, so advancing the clock
 * by those amounts stands for a player preparing or a track ending. The helpers pair each user
 * action with settle, which delivers the intents the app started and then gives a new track its
 * prepare time. Within a test one AudioService instance serves every screen class in turn, so
 * modes and state carry from one pass of a loop to the next.
 */
package com.daltavik.gematakbiridulfitrioffline;

import static com.daltavik.gematakbiridulfitrioffline.Host.SCREENS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback from the three screens: a tapped row plays, the controls reach AudioService, the
 * service moves on at a track's end by the repeat and shuffle modes, and what it broadcasts
 * shows on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** Every track lasts this long (ms) and takes PREPARE ms to prepare. */
    private static final int DURATION = 3000;
    private static final int PREPARE = 100;

    private final Host host = new Host();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source gets the same info, so each track that reaches a player prepares
        // PREPARE ms after it is asked to and completes DURATION ms after it starts, both on the
        // main looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE));
        // Created and bound before any screen exists, so this field is the very instance every
        // screen of the test talks to.
        service = host.service(AudioService.class);
        // The screens bind the cache service too, so it must be reachable before they are built.
        host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Activities and services are ended first, then the static playlists and cache maps are
        // cleared; without reset one test's tracks would carry into the next.
        host.destroy();
        Host.reset();
    }

    /** Opens a screen as the app does (with the given launch extras) and lets its playback start. */
    private Activity open(Class<? extends Activity> cls, Intent intent) throws Exception {
        // setup() runs create, start and resume, so the screen binds and may ask for its first
        // track before settle runs; keep() lets host.destroy end it.
        ActivityController<? extends Activity> controller = host.keep(Robolectric.buildActivity(cls,
                intent.setClass(host.app, cls)).setup());
        StartTest.rowTitles(controller.get());
        settle();
        return controller.get();
    }

    /** Delivers the started intents and lets the players prepare. */
    private void settle() throws Exception {
        // Intents the app started wait in the shadow application until this call hands them to
        // their services.
        host.runStartedServices();
        // A player asked to prepare by those intents becomes prepared and starts within these
        // PREPARE ms, so callers can assert on Playing right away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARE));
    }

    private void click(Activity screen, int id) throws Exception {
        // Whatever the control starts is delivered, and any new track gets its prepare time,
        // before the caller asserts.
        screen.findViewById(id).performClick();
        settle();
    }

    private void tapRow(Activity screen, int row) throws Exception {
        StartTest.rowTitles(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        settle();
    }

    /** Lets the current track play to its end (and the next one prepare). */
    private void endTrack() throws Exception {
        // A track left just started by settle reaches its end after exactly 3000 ms; the settle
        // after it delivers what the completion started and prepares the next track in 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String rowState(Activity screen, int row) {
        StartTest.rowTitles(screen);
        return ((TextView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row)
                .findViewById(R.id.track_row_state)).getText().toString();
    }

    /** Asserts the screen shows the service playing (or not) the track at row. */
    private void assertShows(Activity screen, int row, AudioService.PlaybackState state) {
        assertEquals(state, service.getState());
        assertEquals(row, service.getPlaylist().getCurrentIndex());
        assertEquals(StartTest.rowTitles(screen)[row], text(screen, R.id.track_title));
        // The pause button shows only while playing and the play button otherwise; the row marker
        // is ▶ while playing and ❚❚ while paused, so this helper is only called with Playing or
        // Paused.
        boolean playing = (state == AudioService.PlaybackState.Playing);
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? "▶" : "❚❚", rowState(screen, row));
    }

    @Test
    public void tappedRowPlaysOnEachScreenAndTheNotificationOpensIt() throws Exception {
        for (int i = 0; i < SCREENS.length; i++) {
            // Goes through the launcher as a tap does, with no launch extras added by this class.
            Activity screen = host.open(i);
            settle();
            tapRow(screen, 1);
            assertShows(screen, 1, AudioService.PlaybackState.Playing);
            // Only the current row carries a marker.
            assertEquals("", rowState(screen, 0));
            // 3000 ms is 3 s, 0 minutes, so TimeFormatter writes 0:03.
            assertEquals("0:03", text(screen, R.id.time_total));
            assertEquals(DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

            // The playing notification opens the owning screen, which shows what plays and
            // doesn't start the first track again
            Notification notification = shadowOf(service).getLastForegroundNotification();
            // getSavedIntent returns the intent wrapped by the PendingIntent without sending it.
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(SCREENS[i].getName(), intent.getComponent().getClassName());
            assertTrue(intent.getBooleanExtra("fromNotification", false));
            Activity again = open(SCREENS[i], intent);
            // The same AudioService answers, so index 1 still playing after the new screen settled
            // shows it joined the running playback.
            assertShows(again, 1, AudioService.PlaybackState.Playing);
        }
    }

    @Test
    public void controlsPauseResumeMoveAndSeekOnEachScreen() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            // The empty intent carries no AutoPlayTrack, yet row 0 starts by itself, as the next
            // assert shows.
            Activity screen = open(cls, new Intent());
            assertShows(screen, 0, AudioService.PlaybackState.Playing);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            // The track started when settle ended, so 1000 ms later the position is 1000 ms, which
            // is 1 s and formats as 0:01.
            assertEquals("0:01", text(screen, R.id.time_current));

            click(screen, R.id.pause);
            assertShows(screen, 0, AudioService.PlaybackState.Paused);
            int pausedAt = service.getPosition();
            // The current time blinks while paused
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            int first = screen.findViewById(R.id.time_current).getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNotEquals(first, screen.findViewById(R.id.time_current).getVisibility());

            click(screen, R.id.play);
            assertShows(screen, 0, AudioService.PlaybackState.Playing);
            // Resuming shows the time again whatever phase the blink was left in.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            // The position may stay or grow after resuming, but never fall back below where it
            // paused.
            assertTrue(service.getPosition() >= pausedAt);

            // From row 0 next gives row 1 and prev gives row 0 again, each new track prepared by
            // the click's settle.
            click(screen, R.id.next);
            assertShows(screen, 1, AudioService.PlaybackState.Playing);
            click(screen, R.id.prev);
            assertShows(screen, 0, AudioService.PlaybackState.Playing);

            // Dragging the seek bar moves the player and the current time
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            // Calling the listener with fromUser true stands for a drag to 2500 of the 3000 ms.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
            Host.idle();
            // The upper bound allows for the looper time Host.idle runs after the seek; 2500 ms is
            // 2 s once rounded down, hence 0:02.
            assertTrue(service.getPosition() >= 2500 && service.getPosition() < 2600);
            assertEquals("0:02", text(screen, R.id.time_current));

            // Stop from the options menu
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            settle();
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            // Once stopped no row is marked, so row 0's marker text is empty.
            assertEquals("", rowState(screen, 0));
        }
    }

    @Test
    public void repeatModesDecideWhatFollowsATrackEnd() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity screen = open(cls, new Intent());
            int last = StartTest.rowTitles(screen).length - 1;

            // OFF: the last track ends and playback stops
            tapRow(screen, last);
            endTrack();
            // Under OFF the last row has no next track, so its end stops the service and the play
            // button shows.
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

            // ONE_TRACK: the track starts again
            click(screen, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            // The stop left nothing playing, so the last row is tapped again for its end to be
            // seen under ONE_TRACK.
            tapRow(screen, last);
            endTrack();
            assertShows(screen, last, AudioService.PlaybackState.Playing);

            // ALL_TRACKS: the last track wraps to the first
            click(screen, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            // ALL_TRACKS was set while the replayed last track played, so its end wraps to index
            // 0.
            endTrack();
            assertShows(screen, 0, AudioService.PlaybackState.Playing);

            // OFF again; a track that isn't the last goes on to the next
            click(screen, R.id.indicator_repeat);
            // Row 0 plays and repeat is OFF, so its end moves on to row 1, a row every screen has
            // since the tests tap it.
            endTrack();
            assertShows(screen, 1, AudioService.PlaybackState.Playing);
        }
    }

    @Test
    public void shuffledListPlaysEachTrackOnceThenStops() throws Exception {
        // Shuffling while the last row plays puts it first in the order
        for (Class<? extends Activity> cls : SCREENS) {
            Activity screen = open(cls, new Intent());
            int count = StartTest.rowTitles(screen).length;
            tapRow(screen, count - 1);
            click(screen, R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            // add returns false for an index already seen, which fails the test on any repeat.
            Set<Integer> played = new HashSet<>();
            // One endTrack per track; the loop ends when the service stops after the shuffled
            // order runs out.
            while (service.isPlaying()) {
                assertTrue(played.add(service.getPlaylist().getCurrentIndex()));
                endTrack();
            }
            // count distinct indices means every row played once, the tapped last row included.
            assertEquals(count, played.size());
            // Turned off again because the mode is kept across screens, so the next class starts
            // sequential.
            click(screen, R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        }
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestartOfEachScreen() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity screen = open(cls, new Intent());
            ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
            ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
            // The colour filter marks the shuffle state; the one from before the click is kept for
            // the comparisons below.
            Object shuffleOff = shuffle.getColorFilter();
            // getCreatedFromResId gives the drawable resource the repeat icon was built from.
            int repeatIcon = shadowOf(repeat.getDrawable()).getCreatedFromResId();

            click(screen, R.id.indicator_shuffle);
            assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            click(screen, R.id.indicator_repeat);
            assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            Object shuffleOn = shuffle.getColorFilter();
            assertNotEquals(shuffleOff, shuffleOn);
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // The icon before the click must differ from repeat-one, or the equality above would
            // prove nothing.
            assertNotEquals(repeatIcon, R.drawable.ic_repeat_one_black_24dp);

            // A new screen (after the service stopped) reads both modes back
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            settle();
            host.end(screen);
            Activity again = open(cls, new Intent());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            // The new screen must set its indicators from the kept modes: the same shuffle filter
            // and the repeat-one icon as before.
            assertEquals(shuffleOn, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) again
                    .findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

            // The options menu sets them too
            again.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
            again.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            // Shuffle off brings back the exact filter seen before shuffle was turned on.
            assertEquals(shuffleOff, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
            // Repeat back to OFF and shuffle already SEQUENTIAL, so the next screen class starts
            // from the same modes as this one did.
            again.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
            again.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            settle();
        }
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorOnEachScreen() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity screen = open(cls, new Intent());
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            AudioItem item = adapter.getItem(1);
            // The adapter's item is changed in place, so the service takes this uri when row 1 is
            // tapped.
            item.uri = "missing.wav";
            tapRow(screen, 1);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            // The failed start stops the service, and the title view shows the error string
            // formatted with the track's title in place of the title.
            assertEquals(screen.getString(R.string.audio_service_error_playing, item.title),
                    text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        }

        // A player that fails while playing ends the same way
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        Activity screen = open(SCREENS[0], new Intent());
        // Row 0 started on open; the 3000 ms pass the 500 ms error point well before the track
        // would end.
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(screen.getString(R.string.audio_service_error_playing, StartTest.rowTitles(screen)[0]),
                text(screen, R.id.track_title));
    }

    @Test
    public void remoteTracksPlayByUrlOrTheCachedCopyAndALiveStreamHasNoDuration() throws Exception {
        // Records each data source in order; the last entry is the one the latest tap prepared.
        List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE);
        });
        Activity screen = open(SCREENS[0], new Intent());
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
        // Row 1 is turned into a remote URL track by changing the adapter's item in place.
        item.type = AudioItem.TrackType.URL;
        item.uri = "http://127.0.0.1/takbir.mp3";
        tapRow(screen, 1);
        assertEquals(DataSource.toDataSource(item.uri), sources.get(sources.size() - 1));
        assertTrue(service.isStreaming());
        // A streamed file still gets DURATION from the shadow, so the total reads 0:03.
        assertEquals("0:03", text(screen, R.id.time_total));

        // A cached copy is played from its file
        AudioCacheMap map = new AudioCacheMap(null);
        // The map is registered under the shared index's name, the one Host.reset clears, and
        // marks the URL saved with a file path.
        AudioCacheService.registerMap("audio_cache.dat", map);
        map.setSaved(item.uri, true);
        map.setPath(item.uri, "/cache/takbir.mp3");
        // Tapping the same row again starts it anew, now from the cached path.
        tapRow(screen, 1);
        assertEquals(DataSource.toDataSource("/cache/takbir.mp3"), sources.get(sources.size() - 1));
        assertFalse(service.isStreaming());

        // A live stream is streamed by its URL even when a copy is cached, and has no duration
        item.type = AudioItem.TrackType.SHOUTCAST;
        tapRow(screen, 1);
        assertEquals(DataSource.toDataSource(item.uri), sources.get(sources.size() - 1));
        assertTrue(service.isStreaming());
        // A duration of -1 shows as 0:00, since TimeFormatter turns anything at or below zero into
        // 0:00.
        assertEquals(-1, service.getDuration());
        assertShows(screen, 1, AudioService.PlaybackState.Playing);
        assertEquals("0:00", text(screen, R.id.time_total));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnce() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            // The extra asks for row 1 instead of the row a plain open starts.
            ActivityController<? extends Activity> controller = host.keep(Robolectric.buildActivity(cls,
                    new Intent(host.app, cls).putExtra("AutoPlayTrack", 1)).setup());
            settle();
            assertShows(controller.get(), 1, AudioService.PlaybackState.Playing);

            // Stopped, then brought back: the extra doesn't play again, and no blinking goes on meanwhile
            click(controller.get(), R.id.pause);
            // Pauses playback, then takes the screen to the background.
            controller.pause().stop();
            settle();
            View time = controller.get().findViewById(R.id.time_current);
            int stoppedVisibility = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(stoppedVisibility, time.getVisibility());
            // restart keeps the same activity and intent, so the extra is still there; row 1 must
            // stay Paused, not be started again.
            controller.restart().start().resume();
            settle();
            assertShows(controller.get(), 1, AudioService.PlaybackState.Paused);

            // Nor when the screen is recreated (as on rotation) while another track plays
            tapRow(controller.get(), 0);
            // recreate destroys and rebuilds the activity with the same intent, as a configuration
            // change does.
            controller.recreate();
            settle();
            assertShows(controller.get(), 0, AudioService.PlaybackState.Playing);
        }
    }
}
