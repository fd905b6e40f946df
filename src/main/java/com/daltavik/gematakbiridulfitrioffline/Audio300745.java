/*
 * Shows one audio playlist in a RecyclerView and passes play, pause, seek, skip, shuffle and
 * repeat choices to a bound AudioService, while a bound AudioCacheService tracks downloaded copies
 * of tracks. The playlist is either built from resource arrays in onCreate or loaded and expanded
 * by Audio300745_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into seek bar, title and
 * button updates. Services and receivers are attached in onStart and released in onStop, so code
 * that needs a service checks audioService, cacheService and playlist for null. Context menu
 * entries open a track information dialog or start a permission chain that ends in
 * SetRingtoneService.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity implements the button, row click and row context menu listener interfaces itself,
 * so the control buttons and the adapter all call back into this one object. The base activity's
 * toolbar, analytics and ad hooks are overridden near the end of the class.
 */
public class Audio300745 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentResolver navHelper = new AndromoActivity.ParentResolver();
    /**
     * Mirrors the text last passed to setTrackTitle, so it can be saved under "StatusText" and
     * compared with the no_track string when playback broadcasts arrive.
     */
    private String statusText;
    /**
     * Swatch color from onToolbarSwatchReady, used as the music controls background; it is stored
     * only when the swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Process-local broadcast hub, fetched in onCreate so that onStart can register the three
     * receivers with it and onStop can unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Content view inflated for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved across recreation and reapplied when
     * the description section is shown; it resets to 0 whenever new track info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Strings shown in dialog 2, set by the metadata callback or by showTrackInfo and saved in
     * onSaveInstanceState so the dialog can be rebuilt after recreation; a null or empty value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null means a fetch is pending. It is saved as a
     * Parcelable, and its presence on restore makes onCreate reload the playlist with a zero
     * maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so onDestroy and the progress dialog's cancel handler can cancel
     * it.
     */
    MetadataTask infoTask;
    /**
     * Compared by isNewHtml with a live item's uri; when they are equal the stream info request is
     * skipped. It is declared volatile so writes are visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager. It chooses between
     * building the playlist inline in onCreate and loading or expanding it through the manager,
     * and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for a one-time autoplay of track 0 on a fresh start; whichever of onServiceConnected or
     * updateListView first runs with both the service and the playlist present consumes it.
     */
    private boolean initialPlay;
    /**
     * Set when the framework asks for a retained instance and cleared again in every onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, null until onCreateOptionsMenu runs or when the
     * playlist can't be refreshed; startProgress and stopProgress swap its action view for a
     * spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can show
     * the spinner once the menu is built; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; it is set to true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
     * onCreate uses it to pick a zero maximum age when reloading.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. It stays null while the playlist manager is still loading, so
     * nearly every method checks it, and it may be replaced by the service's own instance when
     * both describe the same list.
     */
    private Playlist playlist;
    private AudioCacheApi cacheBinder;
    /**
     * Taken from the binder when the cache service connects; while it is null, download and delete
     * requests fall back to explicit intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Playback service taken from the binder's reference; it is null before binding, after
     * onDestroy, or when that reference yields null.
     */
    private AudioService audioService;
    /**
     * Holds bindService's return value, so a refused bind is retried on the next onStart; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * -1 until onCreate reads the app theme color; it is passed to AppInfo.getAppName when default
     * share text is built.
     */
    int themeColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * settings screen and the permission dialogs; -1 in both fields means nothing is pending.
     */
    private int permissionRequest = -1;
    private int pendingTrack = -1;
    /**
     * updateSeekBar looks this up again on every call and onStop clears it, so no seek bar
     * reference is kept across a stop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The play and pause buttons share one place in the controls; updatePlayPauseButtons shows
     * exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in onStart; the intents built in this class send player type 0
     * regardless.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * A single reused Toast, so a new mode message replaces the one already showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint colors for the playback controls; applyToolbarColors replaces both at the end of
     * onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set when the connection arrives; serviceStarting marks a bind in flight so
     * onStart and playTrack don't bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches checked when the track context menu is built and handled and when the share
     * options item is set up.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built on the main thread, so runnables posted to it run
     * there, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1. It is read only on a fresh start and is
     * consumed and reset to -1 by onServiceConnected or updateListView.
     */
    private int autoPlayTrack = -1;

    // Blinks the current time view whenever playback is paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Each tick applies the stored visibility and then flips it: starting from
                    // false, the first tick hides the time, the second shows it, and so on.
                    // stopBlinking forces the view visible again.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    // Invoked to update the current track position
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With no bound service, or with the seek bar cleared by onStop, there is nothing to
            // update, and returning here also ends the self-rescheduling chain.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 means the service has none; the label then reads 0:00 instead of a
            // formatted -1.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Rescheduling only while playing means a pause or stop ends the one-second refresh
            // loop; updateSeekBar starts it again when playback resumes.
            if (audioService.isPlaying()) {
                // Update again later
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; get() may yield null, which the
            // later null checks allow for.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed now that the service state can be read; the call in onStart
            // ran before any service was bound.
            updateSeekBar();

            // A service already paused on this playlist gets the blinking time restored, since
            // onStop stopped the blinking.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Get the extant playlist from the audio service
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Reconciliation: an empty service takes this playlist from the start; a service
                // already holding the same list keeps its own instance, which this activity then
                // adopts so both share one current index and state. A service busy with another
                // list is left alone here.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                } else {
                    if (playlist.isSameAs(svcPlaylist)) {
                        // If the service playlist is for this activity, use it even if
                        // not currently playing
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResuming(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Autoplay runs here only when the playlist existed at bind time; otherwise
                // updateListView does it after the manager delivers the list. An explicit track
                // wins over initialPlay, and both paths clear initialPlay so autoplay happens only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialPlay = false;
                } else {
                    if (initialPlay) {
                        playTrack(0);
                        initialPlay = false;
                    }
                }
            }

            // The shuffle and repeat icons are redrawn from the stored modes once the service is
            // known, after any playlist swap above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Runs on each connection: the shared "audio_cache.dat" is loaded first, and only then
            // is "Audio300745_cache.dat" passed to mergeAndDeleteCache.
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            cacheService.loadCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio300745_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheBinder = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart so receiver registration there has a manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio300745_activity_title);

        // Inflate the stub holding the music controls, and hide it if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // If the layout has no stub, the controls below are not found and each null check skips
        // their listeners.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add click listeners to the audio control buttons.
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons later
            // toggles their visibility; each listener is attached only if the view exists.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat all go to onClick, which switches on the view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get a reference to the playlist recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set up a layout manager, which we need in order to save (and restore) the current
        // scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 marker keeps a color that is already set; otherwise the theme color is read once
        // here.
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // Set when a pending track info fetch is restored; it forces the reload below to use a
        // zero maximum age.
        boolean handledRestart = false;

        // Restores what onSaveInstanceState wrote; every key, including "LastBad7Html", must match
        // the one used there exactly.
        if (savedInstanceState != null) {
            // Get the dialog status
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Get the HTML returned by the last bad request
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the track info load task's item, if any
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                handledRestart = true;
            }

            // Get any saved track information
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when no offset was saved, which happens whenever the dialog was not
            // showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the track title text
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is reapplied, and setTrackTitle stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Start the progress when ready
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Do we need the refresh action?
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get whether the playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we have an intent specifying that we should autoplay a track.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start: after recreation getIntent
            // still returns the launch intent, and reading it again would restart the track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            // A launch from the playback notification must not restart playback, so it suppresses
            // initialPlay on the next statement.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay the first track only on a fresh start that didn't come from a notification.
        initialPlay = (savedInstanceState == null && ! fromNotification);

        // While the manager is already loading, for example after recreation mid-load, no new load
        // starts; its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies the playlist later.
        if (! Audio300745_PlaylistManager.isLoading(this)) {
            // Determine whether this playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio300745_track_types, R.array.Audio300745_track_files);
            // For an expandable list the maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
            // day; that product fits in an int before it widens to long. A zero age is chosen
            // while track info is showing or being fetched.
            if (playlistExpandable) {
                // The user can refresh this playlist
                refreshNeeded = true;

                // If we were showing or getting track info, use the existing playlist.
                // Otherwise, refresh the playlist if it is more than a day old.
                long maxAgeMillisecs = (showingTrackInfo || handledRestart) ? 0 : 1000 * 60 * 60 * 24;

                // Get the playlist manager to load the playlist
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Create a playlist with our hard-coded information, and finish setting up the
                // views using that playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built synchronously from the four parallel resource
                // arrays, carrying the stored shuffle and repeat modes and this class's name as
                // owner.
                expander.name = "Audio300745/playlist_783769_633438_300745";

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio300745_track_files, R.array.Audio300745_track_titles, R.array.Audio300745_track_descriptions, R.array.Audio300745_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // The service is usually not bound yet at this point, so updateListView's autoplay
                // check is skipped and onServiceConnected performs the autoplay instead.
                playlist = tracks.build();

                // Update the list.  This will kick off playing a track immediately, if applicable.
                updateListView();
            }
        } else {
            // If we started from scratch, determine whether the playlist is expandable.
            if (savedInstanceState == null) {
                // After recreation the saved expandable and refresh flags are kept instead of
                // being recomputed.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio300745_track_types, R.array.Audio300745_track_files);
            }

            // If the playlist manager is expanding the playlist, show a progress indication.
            if (Audio300745_PlaylistManager.isExpanding(this)) {
                // Only an expansion in progress shows the spinner; a plain load does not.
                startProgress();
            }

            // The updateListView method will be called by the playlist manager receiver
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad load runs again from onDelayedAdLoad.
        AdHelper.loadContentAd(this, layout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the colors from the toolbar theme, since no swatch
        // exists yet.
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Stop any in-progress task
        if (infoTask != null) {
            // cancel(true) allows AsyncTask to interrupt the worker thread if the fetch is
            // running.
            infoTask.cancel(true);
            infoTask = null;
        }

        // Clear any in-progress track information load
        trackInfoItem = null;

        // Remove our reference to the audio service
        audioService = null;

        // Call the base class implementation
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call the base class implementation
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call the base class implementation
        super.onSaveInstanceState(outState);

        // Save the show info status and track item
        if (trackInfoItem != null) {
            // Written only while a fetch is pending; onCreate treats its presence as a restart
            // during a fetch.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the track info scroll position, if applicable
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog only while it is showing; otherwise
            // no offset is written and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Always save the track information, if any
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the progress status
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        // Save the refresh status
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // Save playlist expandable status
        outState.putBoolean("PlaylistIsExpandable", (playlistExpandable));

        // Save the track title / status text
        outState.putString("StatusText", statusText);
    }

    // Create the track info dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Both dialogs are managed: each is created once here and reused, with onPrepareDialog
        // refreshing the content on every showDialog. removeDialog(3) discards the progress
        // dialog, so the next showDialog(3) builds it again and runs its preparation again.
        switch (id) {
            case 2: // TrackInfo
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // inflated views later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Clearing the flag on OK and on cancel means a later save records
                                // the dialog as closed.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3: // TrackInfoTask
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and clears the pending item;
                // removeDialog makes the next request build a new dialog whose preparation starts
                // a new task.
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog){
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Prepare to show the track info dialogs
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Call the base class implementation
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView !=null ) {
                View heading, line;
                TextView text;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title falls back to the track_has_no_title string, so the
                    // title row is never blank.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)));
                }

                // Every optional section (artist, album, year, stream info, description) follows
                // one rule: non-empty text shows its heading, divider line and text, while null or
                // empty text hides all three. For example, an artist "X" with an empty album shows
                // only the artist section.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null  && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null  && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll offset is applied through post so it runs after the dialog
                        // lays out its content; it is restored only when the description section
                        // is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Get a reference to the item for which information is to be displayed
            final AudioItem item = trackInfoItem;
            // Preparing dialog 3 is what starts the fetch: context menu group 6 stores
            // trackInfoItem and calls showDialog(3). The result comes back through a
            // MetadataTask.Callback that either fills the fields and opens dialog 2 or calls
            // trackInfoFailed. A null item just removes the progress dialog.
            if (item != null) {
                if (item.type.isLive()) {
                    // Live items query stream info unless their uri is null or equals lastBadHtml,
                    // in which case the dialog shows only the title and description.
                    if (isNewHtml(item.uri)) {
                        // Kick off the shoutcast info task.
                        trackInfoItem = item;
                        // Only the stream info and error callbacks are overridden; showTrackInfo
                        // hands the dialog work to the handler.
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public final void onShoutcastReceived(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(int messageResId) {
                                trackInfoFailed();
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        infoTask = shoutcastTask;

                        // Get information about the stream.
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        // Show the track info dialog
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Kick off the track info task.
                    trackInfoItem = item;
                    MetadataTask.Callback callback = new MetadataTask.Callback() {
                        @Override
                        public final void onMetadataReceived(AudioMetadata metadata) {
                            // On success the progress dialog goes away, the fetched tags replace
                            // the cached fields, the stream section is emptied, the item's own
                            // description is kept and the scroll resets to the top before dialog 2
                            // opens.
                            removeDialog(3);
                            trackInfoTitle = metadata.title;
                            trackInfoAlbum = metadata.album;
                            trackInfoArtist = metadata.artist;
                            trackInfoYear = metadata.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            infoTask = null;
                            trackInfoItem = null;

                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        @Override
                        public final void onError(int messageResId) {
                            trackInfoFailed();
                        }
                    };

                    // Assets are opened by path, prefixed with the playlist's assetFolder when it
                    // is non-empty: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        // Read the metadata of the bundled asset.
                        TrackInfoTask trackInfoTask = new TrackInfoTask(callback);
                        infoTask = trackInfoTask;
                        try {
                            String filePath = item.uri;
                            String assetPath = playlist.assetFolder;
                            if (assetPath != null && !"".equals(assetPath)) {
                                filePath = (assetPath + "/" + filePath);
                            }

                            // openFd throws IOException, for example for a missing path; the catch
                            // then shows only what the item itself carries.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Release reference to the task
                            infoTask = null;
                            trackInfoItem = null;

                            // Show what we know about the item
                            if (handler != null) {
                                // Posted because onPrepareDialog runs inside showDialog(3); the
                                // removal and the new dialog then happen after that call has
                                // returned.
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                showTrackInfo(item, ShoutcastInfo.empty());
                                            }
                                        });
                            }
                        }
                    } else {
                        // Read the metadata from the item's location.
                        ImageLoadTask loadTask = new ImageLoadTask(callback);
                        // Items that are not assets go to ImageLoadTask with the same callback and
                        // their uri as input.
                        infoTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Get rid of the "getting track info" dialog
                if (handler != null) {
                    // With no item to describe, the progress dialog is removed right after
                    // showDialog(3) returns.
                    handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                }
            }
        }
    }

    /**
     * Returns false for null or for a value equal to lastBadHtml, true otherwise. With lastBadHtml
     * "u", isNewHtml("u") is false and isNewHtml("v") is true.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml;

        if (html == null || html.equals(lastBadHtml)) {
            newHtml = false;
        } else {
            newHtml = true;
        }

        return newHtml;
    }

    // Whether the cached file with the given name exists
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise it asks
        // the file system whether the path the cache service gives for that name exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    // Formats a track position for display
    private static String formatTime(int position) {
        // Callers handle a -1 position themselves and show 0:00 before this formatter would be
        // reached.
        return TimeFormatter.format(position);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the service's
     * playback state, off the main thread. doInBackground returns whether anything changed, and
     * onPostExecute then redraws the list. Every step reads through the activity field, so it has
     * to be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio300745 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Nothing is done without both a playlist and a bound cache service; the result is
            // then false and no redraw happens.
            if (playlist != null && activity.cacheService != null) {
                // Both network flags come from NetworkChecker.isConnected(). When offline, every
                // pinned entry is treated as missing and unpinned, and every DOWNLOADED entry is
                // reset to NONE.
                boolean online = NetworkChecker.isConnected();
                boolean onWiFi = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean sameService = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Only use the current item if the service is playing this playlist
                    AudioItem currentItem = sameService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // With the service on another playlist, currentItem is AudioItem.empty(), so
                    // no item in this loop counts as the current track.
                    int count = activity.playlist.size();
                    // isCancelled is checked for each item, so onStop's cancel(true) ends the loop
                    // early; changes already made stay in the cache service.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean sameTrack = item.isSameTrack(currentItem);
                            // Items without a cache entry skip the pin and download checks but
                            // still get the play or pause status update further down.
                            if (activity.cacheService.containsItem(from)) {
                                CacheItem cacheItem = activity.cacheService.getItem(from);
                                // A pinned entry whose file is present while online stays pinned;
                                // the same entry offline, or with its file deleted, is unpinned
                                // and marks the list as changed.
                                if (cacheItem.saved) {
                                    // This is a user pinned item.
                                    if (!(online && activity.cachedFileExists(cacheItem.fileName))) {
                                        // File is gone.  We should unpin it.
                                        activity.cacheService.setSaved(from, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // A finished download becomes pinned when its file is still
                                    // there; otherwise its state goes back to NONE.
                                    if (online && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setSaved(from, true);
                                    } else {
                                        activity.cacheService.setStatus(from, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }

                                // Download queued items or stop streaming items as appropriate
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued remote, non-live items are handed to the download queue
                                // when onWiFi is true. An entry still PLAYING or STREAMING that is
                                // no longer the service's current track on this playlist is marked
                                // STOPPED.
                                if (onWiFi && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING ||
                                        state == CacheItem.CacheItemState.STREAMING) && (!sameService || !sameTrack)) {
                                    // Stop items from a different playlist or items that are no
                                    // longer current
                                    activity.cacheService.setStatus(from, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the play / pause status
                            if (sameService && sameTrack) {
                                // Update the state for the currently playing item
                                if (activity.audioService.isPlaying()) {
                                    // The current item is either playing or streaming
                                    CacheItem.CacheItemState state = (activity.audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
                                    // The current track gets STREAMING or PLAYING according to
                                    // isStreaming, or PAUSED when paused; in any other service
                                    // state its entry is left as it is.
                                    activity.cacheService.setStatus(from, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // The current item is paused
                                    activity.cacheService.setStatus(from, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                } else {
                                    // Keep processing the loop to the next item
                                    continue;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the pin and unpin reconciliation runs and play
                    // states are untouched. The continue statements skip the changed flag for
                    // entries that need no update.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (activity.cacheService.containsItem(from)) {
                                CacheItem cacheItem = activity.cacheService.getItem(from);
                                if (cacheItem.saved) {
                                    // This is a user pinned item.
                                    if (online && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // This file is gone.  We should unpin it.
                                    activity.cacheService.setSaved(from, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setSaved(from, true);
                                    } else {
                                        activity.cacheService.setStatus(from, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast matches the Boolean returned by doInBackground; a cancelled task or a
            // missing recycler view skips the redraw.
            Boolean updated = (Boolean) result;
            if (! this.isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Called when the user presses one of the audio control buttons.
    @Override
    public void onClick(View view) {
        // Sanity check
        if (view == null) {
            return;
        }

        // Playback commands go to the service as start-service intents built from its own action
        // names and class, not as direct method calls.
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service, then starts the current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio300745.this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio300745.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio300745.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Prev and next drive the service only while it plays this playlist; otherwise
                // they just move this playlist's current index and redraw the rows, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio300745.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio300745.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Two-state toggle: any mode other than SEQUENTIAL counts as on and switches back to
            // SEQUENTIAL.
            case R.id.indicator_shuffle:
                // Toggle the shuffle mode and tell the user what has been selected
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycle the repeat mode and tell the user what was selected
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step
                // saves the mode and shows a toast.
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            default:
                break;
        }
    }

    /** Called when the user clicks an item in the list.
     * @param position The position of the view in the list
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and a group id that
        // onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // An invalid position gets no entries; a null item gets the generic header and no info
        // entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasTelephony, that is, a phone type other than
            // none.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshItem lets startProgress swap in a spinner, and a spinner requested before
        // the menu existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the menu already inflated here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle option
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The radio choices in the shuffle and repeat submenus are checked to match the stored
        // modes each time the menu opens.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                item = subMenu.findItem(shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat option
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF keeps the default id; each other mode selects its own submenu entry.
                int optionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only handle menu items with a valid item id
        int index = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles the item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        Intent intent = null;

        // Groups 1 to 3 enter the permission chain, 4 shares, 6 opens track info, and 11 to 19
        // cover downloads and per-track playback; any other group goes to the base class.
        switch(item.getGroupId()) {
            case 1:
                // If ringtones are enabled, let the user set the selected item as a ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked first; when it is missing the settings
                    // screen opens, and onActivityResult continues to the storage request once
                    // access is granted.
                    if (canWriteSettings()) {
                        // Request permission to store the ringtone
                        requestStoragePermission(1, index);
                    } else {
                        // Request permission to change system settings
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                // If notification sounds are enabled, let the user set the selected
                // item as a notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // Request permission to store the notification sound
                        requestStoragePermission(2, index);
                    } else {
                        // Request permission to change system settings
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                // If alarm sounds are enabled, let the user set the selected item as an alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // Request permission to store the alarm sound
                        requestStoragePermission(3, index);
                    } else {
                        // Request permission to change system settings
                        requestWriteSettingsPermission(3, index);
                    }
                }

                break;
            case 4:
                // If sharing is enabled, share the selected item
                if (shareEnabled) {
                    // Share text comes from describeItem; the app-name text covers an empty
                    // result.
                    AudioItem shareItem = null;
                    if (playlist != null) {
                        shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String text = describeItem(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Get information about the selected track.
                        audioItem.type.isLive();
                        // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to decide what to fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-then-play applies only to remote, non-live items. The play intent
                    // carries the track index, playlist id, manager prefix and title, plus a
                    // pending intent that loads the saved playlist file.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                        // Create an intent to play the item when the cached data becomes available
                        int autoplayId = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.daltavik.gematakbiridulfitrioffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio300745_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TITLE", itemTitle);
                        }
                        // The playlist is saved first so the file named by the load intent holds
                        // the current list.
                        savePlaylist();
                        Intent loadIntent = Audio300745_PlaylistManager.createLoadIntent(this, "Audio300745_playlist.json");
                        playIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // Create a pending intent that will start the playback service
                        PendingIntent playPending = PendingIntent.getService(this, autoplayId, playIntent, 0);
                        if (playPending != null) {
                            // A bound cache service receives the download directly; otherwise a
                            // DOWNLOAD intent starts AudioCacheService with the uri, the autoplay
                            // flag and the play pending intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPending);
                            } else {
                                // Create an intent to download the item
                                Intent downloadIntent = new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY_INTENT", playPending);

                                // Start the download
                                startService(downloadIntent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            // Tell the user we can't start the audio service
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                        // Queueing follows the same remote, non-live rule, but the fallback intent
                        // sets AUTOPLAY to false and carries no play intent.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            // Create an intent to download the item
                            Intent downloadIntent = new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY", false);

                            // Start the download.
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play the selected track.
                playTrack(index);

                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // Pause and stop act only if the row is the service's current track on this
                    // same playlist; startPosition 0 and setResuming(false) are set before the
                    // command is sent.
                    boolean isPlayingItem = playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(index);
                    if (isPlayingItem) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio300745.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean isPlayingItem = playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(index);
                    if (isPlayingItem) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio300745.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean isPlayingItem = playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(index);
                    // Restart: the current track seeks to 0 and its stored progress resets; for
                    // any other row only the stored progress resets, which needs the cache
                    // service, and the list is redrawn only if something was reset.
                    if (isPlayingItem) {
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        refresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        // Refresh the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletion goes to the bound cache service or, when it is unbound,
                            // through a DELETE intent carrying the uri.
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Tell the cache service to delete the item
                            Intent deleteIntent = new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // Handle options menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Shuffle choices set the mode but report unhandled, so the base class also receives the
        // selection.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices need a playlist; without one the item is passed to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // Saving the scroll row first lets updateListView return to it when the expanded list
            // arrives.
            case R.id.refresh:
                // Reload the playlist
                savePlaybackState();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";

                // With a prepared service the text is its now-playing text plus the current item's
                // uri when shareable, and the no_track placeholder is never shared. Otherwise the
                // playlist's current item is described, and an empty text falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    String stationName = audioService.getNowPlayingText();
                    if (stationName != null && stationName.length() > 0 && !stationName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, stationName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = describeItem(currentItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // No jump to the current track happens here; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio300745.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (! handled) {
            // If we didn't handle the selection, let the base class handle it.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onStart() {
        // Call the base class implementation
        super.onStart();

        // Re-read on every start, so a changed preference is picked up after returning to the
        // screen.
        playerType = PodcastPreferences.getStreamType(this);

        // Begin binding to the audio playback service, if necessary
        if (!serviceBound && !serviceStarting) {
            // The bind is skipped when already bound or while a bind is in flight;
            // onServiceConnected finishes the setup once the connection arrives.
            serviceStarting = true;

            Intent intent = new Intent("com.daltavik.gematakbiridulfitrioffline.audio.action.START",
                    null,
                    Audio300745.this,
                    AudioService.class);
            intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; cacheConnection loads and merges the cache files
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a refused bind leaves it false.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Add a listener to receive playback updates
        if (audioReceiver == null) {
            // Each receiver is registered once per start and unregistered in onStop; the null
            // checks prevent a second registration if onStart runs again before onStop.
            IntentFilter filter = new IntentFilter("com.daltavik.gematakbiridulfitrioffline.broadcast.STATE_CHANGED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Add a listener to receive set ringtone statuses
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Add a listener to receive playlist loaded / saved status
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the seek bar and timers
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        // Call the base class implementation
        super.onPause();

        // Save the playback state (e.g., the list index).
        savePlaybackState();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        // Call the base class implementation
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Call the base class implementation
        super.onStop();

        // Save the current playlist, if necessary
        if (playlistExpandable) {
            // Only expandable playlists are saved, and not while the manager is already saving.
            if (! Audio300745_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache task, if necessary
        if (cacheTask != null) {
            // Stopping the cache task here keeps it from reading service references that are
            // released just below.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service, if necessary
        if (serviceBound || serviceStarting) {
            // Unbinding when only serviceStarting is set covers a bind that has not connected yet.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unbind from the audio cache service, if necessary
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Remove our audio receiver, if necessary
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Remove our ringtone receiver, if necessary
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove our playlist receiver, if necessary
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear any reference to the track title
        trackTitleView = null;

        // Clear any reference to the seek bar
        seekBar = null;

        // Remove any progress indication
        stopProgress();

        // Stop the current time from blinking; onServiceConnected starts it again while paused
        stopBlinking();
    }

    @Override
    public void onBackPressed() {
        // Call the base class implementation
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Codes 1 to 3 are the ones requestStoragePermission uses, and pendingTrack was stored
        // there. A denial or empty result leaves the sound unset, and both pending values are
        // cleared on every path, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Call the base class implementation
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // Clear the pending permission handling values
        permissionRequest = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the settings screen; the
        // result code is ignored and canWriteSettings is checked instead.
        if (requestCode == 50) {
            // Check to see whether we were granted the WRITE_SETTINGS permission
            if (canWriteSettings()) {
                // We were granted the WRITE_SETTINGS permission.  If we still have a pending
                // request, request permission to write to storage.
                if (permissionRequest != -1 && pendingTrack != -1) {
                    requestStoragePermission(permissionRequest, pendingTrack);
                }
            } else {
                // Clear the pending permission request
                permissionRequest = -1;
                pendingTrack = -1;
            }
        }

        // Call the base class implementation
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reconsidered: an EXPANDED status redoes the expansion,
        // SAVED reloads with a one-day maximum age, and any other status keeps the current list.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio300745_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist, refreshing it if it is more than a day old.
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio300745_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        // Call the base class implementation
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int fontRgb) {
        // -1 means no swatch color: the controls keep their background, but applyToolbarColors
        // still runs with the given font color.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Set the control colors from the swatch
        applyToolbarColors(fontRgb);
    }

    /**
     * Builds the share text from the title, then album, artist and year in parentheses in that
     * order, then the uri if shareable, always wrapped in listening_to. For example, title "T",
     * album "A", empty artist and year "2000" give "T (A, 2000)". An untitled item uses its uri,
     * and a null item leaves an empty description.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        // Make sure we have a valid audio item
        if (audioItem != null) {
            // Make sure we have a track title
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                description = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // Add the link, if it can be shared
                if (audioItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += audioItem.uri;
                }
            } else {
                // Untitled track.  Use its location instead.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // Wrap the description in the "listening to" string
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Records the request and track first, so onRequestPermissionsResult and the rationale dialog
     * can use them. If WRITE_EXTERNAL_STORAGE is already granted it starts setting the sound at
     * once and clears the pending values; otherwise it asks, showing an explanation first when the
     * platform says one is due.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        int permission = PackageManager.PERMISSION_GRANTED;
        permissionRequest = requestCode;
        pendingTrack = trackIndex;

        // Determine whether we have permission to write to external storage
        permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission to write to external storage.  See if we should display a request rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we are asking for this permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The rationale path passes the stored permissionRequest as
                                    // the request code, so the result lands in the same cases 1 to
                                    // 3.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission to write to external storage
                                        ActivityCompat.requestPermissions(Audio300745.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear the pending permission handling values
                                        permissionRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the pending permission handling values
                                permissionRequest = -1;
                                pendingTrack = -1;
                            }
                        });

            } else {
                // Request permission to write to external storage
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission to write to external storage
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the pending permission handling values
            permissionRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Choosing OK opens the system screen for this package's write-settings access with request
     * code 50; cancel or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Explain why we want the permission, and make the request when the user agrees.
        permissionRequest = requestCode;
        pendingTrack = trackIndex;

        // Show the confirm dialog
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to change system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.daltavik.gematakbiridulfitrioffline");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending permission handling values
                                permissionRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending permission handling values
                        permissionRequest = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages; the shared Toast is created once and its text replaced, so a
     * quick second change overrides the first message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is found once and cached; onStop doesn't clear this one, so stopBlinking can still
     * make it visible.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds the seek bar again on each call because onStop clears the field. Controls are active
     * only while the service plays this playlist; otherwise everything resets to 0:00, no_track
     * and the play button, and the list is redrawn.
     */
    private void updateSeekBar() {
        // Get a reference to the seek bar, which allows the user to move
        // to a new position in the audio content.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean active = (audioService != null && isPlayingPlaylist());

            if (active) {
                seekBar.setEnabled(true);

                // Set the track title, the maximum value of the seek bar, and the
                // progress, if we have information to do so.
                if (audioService.isPrepared()) {
                    // The seek bar's maximum is the track duration, so progress values and user
                    // seeks use the service's position units directly.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view has not been looked
                    // up, no title was set, or it reads no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Periodically update the seek bar's current position and the timer.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Listen for changes in the seek bar's progress, so that when the user
                // moves the thumb, we can update the audio service.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            // A user drag seeks the service only while it plays this playlist, but
                            // the time label follows the thumb either way; progress set by code
                            // arrives with fromUser false and is ignored.
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // If the user moved the thumb, move the audio playback service
                                if (fromUser && audioService != null) {
                                    // Move the audio service, but only if it is playing this playlist
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    // Update the current time text label
                                    setCurrentTime(formatTime(progress));
                                }
                            }
                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {}
                        });

                // Update the play/pause buttons for the current state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update the play/pause button for the current state
                updatePlayPauseButtons(false);

                // Clear the track's current and total times.
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Set the track title.
                setTrackTitle(getString(R.string.no_track));

                // Stop the current time from blinking
                stopBlinking();

                // Update the list, to handle the case where the user is no longer playing a track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause instead of play only when enabled and this playlist is the one playing; both
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean enabled) {
        enabled = (enabled && isPlayingPlaylist());

        // Show either the play or the pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    static private String getEventAction() {
        return ("Audio".toLowerCase() + "_event");
    }

    // Whether the audio service is using this activity's playlist
    private boolean isPlayingPlaylist() {
        // True only with a bound service, a playlist, and isSameAs matching the service's
        // playlist; controls and receivers use it to ignore playback that belongs to another
        // screen.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Marks the track current, then reads the item from the adapter. With no adapter, no item at
     * that index or no service, only the index change is kept; otherwise the service gets this
     * playlist and a play intent for the index.
     */
    private void playTrack(final int trackIndex) {
        // Make the track current in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item for the requested track
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                // Tell the audio service to start playing the selected item.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResuming(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio300745.this, audioService.getClass());
                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Make sure the title text view is fetched again, since the service will update the title.
                trackTitleView = null;

                // If we aren't bound to the audio playback service, wait until we are bound before
                // updating the seek bar.  Otherwise, update the seek bar now.
                if (! serviceBound) {
                    // Set the service starting flag, in order to avoid an extra binding
                    serviceStarting = true;
                    // The same play intent is used to bind, and serviceStarting stops onStart from
                    // binding again before the connection arrives.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Build and show a confirmation dialog
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores the name
     * under "REPEAT_MODE" with commit, so getRepeatMode reads it back at once. A null or empty
     * description shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        // Set the repeat mode for the audio service and the playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat indicator
        updateRepeatIndicator(repeatMode);

        // Set the repeat mode in the saved preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Tell the user what we did.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        // Set the shuffle mode for the playlist
        if (playlist != null) {
            // Choosing SHUFFLE reorders the local list at once; choosing SEQUENTIAL only changes
            // the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the shuffle mode for the audio service's playlist
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled too unless hasSameOrder reports it already matches
            // the local list; with no local playlist it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Set the shuffle mode in the saved preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Tell the user what we did
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current icon and only
     * switches the tint to active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved "listIndex", and then runs any pending
     * autoplay if the service is bound.
     */
    private void updateListView() {
        if (recyclerView == null) {
            return;
        }

        // Tell our list adapter to use the playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio300745));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the previous list index
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track plays if the service is stopped or paused on another list, and it
            // is consumed either way. For example, with the service paused on this same playlist
            // and autoPlayTrack 3, nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                // Play the requested track if the service is stopped, or paused on another playlist
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isPlayingPlaylist = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending autoplay and initialPlay already false there is nothing left to
                // do.
                if (!initialPlay) {
                    return;
                }

                // Play the first track if the service is stopped, or paused on another playlist
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isPlayingPlaylist = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only with the service bound; afterwards onServiceConnected won't autoplay
            // again.
            initialPlay = false;
        }
    }

    // Gets the repeat mode.
    private Playlist.RepeatMode getRepeatMode() {
        // Get the repeat mode from the saved preferences
        SharedPreferences prefs = getPrefs();
        // The preference default is OFF's name, so the mode is set whenever prefs exist, and the
        // playlist and service fallbacks apply only when getPrefs returns null. Enum.valueOf
        // throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // Look for the repeat mode from the playlist
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                // Look for the repeat mode from the audio service
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    // Default to no repeat
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    // Gets the shuffle mode.
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the shuffle mode from the saved preferences
        SharedPreferences prefs = getPrefs();
        // Same scheme as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as default.
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            // Look for the shuffle mode from the playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                // Look for the shuffle mode from the audio service
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // Default to no shuffle
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the first fully visible row (0 if none) and, with a playlist, its player state and
     * current index to the activity's own preferences, which updateListView reads back; this file
     * is separate from the one getPrefs opens.
     */
    private void savePlaybackState() {
        // Save playback state
        if (layoutManager != null) {
            // Save the index of the first fully-visible item.
            int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItemIndex == RecyclerView.NO_POSITION) {
                topItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences for the shuffle and repeat modes, separate from the getPreferences file used for
     * scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.daltavik.gematakbiridulfitrioffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Clears both the spinner and any deferred spinner request.
     */
    private void stopProgress() {
        // Dismiss any progress indication
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        // Don't start the progress indication when ready
        progressWhenReady = false;
    }

    /**
     * Only starts the manager; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. The file name must match the one savePlaylist and the
     * download-then-play path use.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.action.LOAD",
                null, this, Audio300745_PlaylistManager.class);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME",
                "Audio300745_playlist.json");
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        // Create a new intent that will be handled by the playlist manager, so we don't block
        // the activity's UI thread while expanding the playlist
        Intent intent = new Intent("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio300745_PlaylistManager.class);

        // Create the playlist to be expanded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander carries only identity and modes; the track arrays travel as resource ids in
        // the intent, and the bare playlist reaches the manager through its static
        // setCurrentPlaylist before the service starts.
        expander.name = "Audio300745/playlist_783769_633438_300745";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio300745_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio300745_track_files);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio300745_track_titles);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio300745_track_descriptions);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio300745_track_types);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME",
                "Audio300745_playlist.json");
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler does not save on
        // its own.
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Tell the user that we're expanding the list
        startProgress();
    }

    private void savePlaylist() {
        // Create a new intent that will be handled by the playlist manager, so we don't block the
        // activity's UI thread while saving the playlist
        Intent intent = new Intent("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.action.SAVE",
                null, this, Audio300745_PlaylistManager.class);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME",
                        "Audio300745_playlist.json");
        // The playlist must be handed to the manager before the SAVE intent starts it, since the
        // intent carries only the file name.
        Audio300745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu isn't built yet the request is remembered in progressWhenReady; otherwise the
     * spinner replaces the refresh icon and the flag is cleared.
     */
    private void startProgress() {
        // Show the progress indication.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }

        // Show the progress indication once the refresh item exists.
        progressWhenReady = (refreshItem == null);
    }

    // Hands the new playlist to the audio service, keeping the current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both receiver paths call this after playlist was already set to newPlaylist, so the
        // identity check compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.logState();
                // An identical service list skips the index transfer and goes straight to copying
                // the player state.
                if (! svcPlaylist.isIdenticalTo(playlist)) {
                    // Only take over the service playlist if it is the same list.
                    if (! svcPlaylist.isSameAs(newPlaylist)) {
                        // A service playing some other list keeps it: the method returns without
                        // calling setPlaylist.
                        return;
                    }

                    // Get the current index
                    int index = svcPlaylist.getCurrentIndex();
                    // The service list's current index is reused only if it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item, then by uri. For example, a current index of -1 with the
                    // playing item at position 5 of the new list yields 5.
                    if (index == RecyclerView.NO_POSITION || ! AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist, by item or by location
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            index = newPlaylist.indexOf(selectedItem);
                            if (index == RecyclerView.NO_POSITION) {
                                index = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            index = RecyclerView.NO_POSITION;
                        }
                    }

                    // Make the same track current in the new playlist
                    if (newPlaylist.isValidIndex(index)) {
                        // An unmatched index (-1) leaves the new list's current index as it was.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carry over the playback state
                newPlaylist.playerState = audioService.getState();
            }

            // Tell the audio service to use the new playlist
            audioService.setPlaylist(newPlaylist);
            // The player state is copied even for identical lists; setPlaylist is skipped only by
            // the early return.
            audioService.startPosition = 0;
        }
    }

    // Receives messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure we're interested in what the audio service is saying
            if (! isPlayingPlaylist()) {
                // Broadcasts about playback of another screen's playlist are ignored entirely.
                return;
            }

            if ("com.daltavik.gematakbiridulfitrioffline.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.STATE");
                intent.getIntExtra("com.daltavik.gematakbiridulfitrioffline.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state string, so the service must send the
                // name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);

                switch (state) {
                    case Stopped: {
                        // Reset the seek bar and the current time display
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Stop the current time from blinking
                        stopBlinking();

                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        // Set the track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        // Stop the current time from blinking
                        stopBlinking();

                        // Reset the progress bar and the current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing goes through updateSeekBar, which sets the maximum, position and
                        // title and restarts the one-second updater.
                        updateSeekBar();

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        // Stop the current time from blinking
                        stopBlinking();

                        break;
                    }

                    case Paused: {
                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        if (blinkTimer != null) {
                            // Paused leaves the seek bar where it is and blinks the time instead.
                            blinkTimer.start();
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change, including one handled by the default case, redraws the rows.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is cleared after onStop.
                if (seekBar != null) {
                    // Move the seek bar to the new position.
                    int position = intent.getIntExtra("com.daltavik.gematakbiridulfitrioffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Set the "current time" label for this new position.
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text while stopped becomes "" unless
                // no_track is showing, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                // Update the track title
                setTrackTitle(text);
            } else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.daltavik.gematakbiridulfitrioffline.broadcast.ERROR".equals(action)) {
                // Display the error
                String error = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.ERROR_MESSAGE");
                // Errors take the title's place; a null message changes nothing.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives status messages from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingService = false;
            // PLAYLIST_LOADED adopts and saves the loaded list, PLAYLIST_NOT_LOADED starts an
            // expansion whose result arrives as PLAYLIST_EXPANDED, and ERROR only matters for a
            // failed expansion. isPlayingService is computed before playlist is replaced, so it
            // asks whether the service had no list or the old one.
            if ("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isPlayingService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Get the shuffle and repeat modes before we get the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read from preferences before the loaded list is adopted and then
                // written onto it, so a loaded file's modes never override the user's choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist currentPlaylist = Audio300745_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Keep the shuffle and repeat modes from before loading the list.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Tell the audio service to play from this new playlist instead of the old one.
                    syncServicePlaylist(playlist);

                    // Update the list and modes.
                    updateListView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new playlist
                    savePlaylist();

                    // Even when syncServicePlaylist returned early, a service that had no list or
                    // the old one is given the new list here.
                    if (isPlayingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls and blinking are refreshed after the swap, because
                    // isPlayingPlaylist now compares against the new list.
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist was not found, create an expanded list
                expandPlaylist();
            } else if ("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Get the shuffle and repeat modes before we get the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist
                Playlist currentPlaylist = Audio300745_PlaylistManager.getCurrentPlaylist();
                // Same adoption as for PLAYLIST_LOADED, without the save, seek bar refresh and
                // blinking; the spinner is stopped even when no playlist arrived.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Tell the audio service to play from this new playlist instead of the old one.
                    syncServicePlaylist(playlist);

                    // Update the list and modes.
                    updateListView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop showing the progress indication.
                stopProgress();
            } else if ("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field. Only ERROR_EXPANDING needs cleanup,
                // ending the spinner, and valueOf throws on an unknown status name.
                String statusText = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop showing the progress indication.
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receives messages from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores all messages
        }
    }

    /**
     * -1 derives the active color from the toolbar theme and leaves it unchanged when there is no
     * theme attribute; any other value is used directly. The inactive color starts equal to the
     * active one and is derived from it when a toolbar theme exists.
     */
    private void applyToolbarColors(int fontRgb) {
        // Determine the active and inactive control colors
        if (fontRgb == -1) {
            int toolbarTheme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeHelper.getActiveColor(ThemeHelper.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = fontRgb;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeHelper.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeHelper.getInactiveColor(ThemeHelper.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Apply the colors to the controls
        ImageView playView = (ImageView) findViewById(R.id.play);
        // Transport buttons and time texts take the active tint; the shuffle and repeat indicators
        // start inactive until updateShuffleIndicator and updateRepeatIndicator recolor them.
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // These lookups use locals, so the cached view fields are left as they are.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    // Stops the blinking and shows the current time
    private void stopBlinking() {
        // Acts only once setCurrentTime has cached currentTimeView; it leaves the time visible
        // whatever the last tick did.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not live and, for ringtones, that there is a phone; each failure shows its
     * own toast. Otherwise SetRingtoneService receives the item, the asset folder and the
     * RingtoneManager type.
     */
    private void startSetRingtone(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // We can't set live streams as ringtones
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // We can't set a ringtone on a device that doesn't support telephony
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set the sound in the ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);

                        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    // Unable to get the selected sound's information
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Tell the user there is no playlist
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Inform the user that we don't have external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Below Build.VERSION_CODES.M there is no runtime write-settings check, so the method
        // returns true there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        String name = "";

        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    // A failed lookup removes the progress dialog and says so.
    private void trackInfoFailed() {
        // Called from the task callbacks; clearing the pending item keeps onSaveInstanceState from
        // saving a fetch that has ended.
        infoTask = null;
        trackInfoItem = null;
        removeDialog(3);
        Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * References are cleared at once, while the dialog work is posted to the handler so it runs on
     * the main thread after the caller returns.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Release the task reference and item, and show the dialog from the handler.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 // Dismiss the "getting information" progress dialog
                                 removeDialog(3);

                                 String shoutcast = "";
                                 // Stream info other than the empty instance adds its stream title
                                 // below the item title, separated by two line separators, plus a
                                 // five-line status block: online or offline, listeners, peak,
                                 // maximum and bitrate. For example, title "R" and stream title
                                 // "S" give "R", a blank line, then "S".
                                 if (info != null && info != ShoutcastInfo.empty()  ) {
                                     String line = System.getProperty("line.separator");

                                     if (info.getStreamTitle().length() > 0) {
                                         trackInfoTitle = item.title + line + line + info.getStreamTitle();
                                     } else {
                                         trackInfoTitle = item.title;
                                     }

                                     // A non-zero status reads as online.
                                     shoutcast = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                                     shoutcast += line + (getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                                     shoutcast += line + (getString(R.string.metadata_peak_listeners, info.peakListeners));
                                     shoutcast += line + (getString(R.string.metadata_max_listeners, info.maxListeners));
                                     shoutcast += line + (getString(R.string.metadata_bitrate, info.bitrate));
                                 } else {
                                     trackInfoTitle = item.title;
                                 }

                                 trackInfoShoutcast = shoutcast;
                                 // Live items have no tag metadata, so artist, album and year are
                                 // emptied and their sections hide.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 showDialog(2);

                                 isNewHtml(item.uri);
                             }
                         }
            );
        }

    }
}
