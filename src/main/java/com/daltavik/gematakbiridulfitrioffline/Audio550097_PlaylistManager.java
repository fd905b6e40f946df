/*
 * Loads, expands and saves playlists on an IntentService worker thread. Each stage is recorded as
 * a PlaylistStatus, both in a field and in private shared preferences, so other components can
 * poll it through the static helpers without a service instance. LOAD reads a file through
 * PlaylistLoader. EXPAND builds a new playlist from four string-array resources through
 * PlaylistExpander. SAVE writes the held playlist. Results go out as local broadcasts named from
 * getActionPrefix. The current playlist is kept in a static field shared across intents and
 * instances. CANCEL is caught in onStartCommand on the main thread, and the worker checks its
 * flags after a load or expand returns.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550097_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. It is read by broadcastError, the not-loaded
     * broadcast and onDestroy, and is volatile because onDestroy runs on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance. It is set by a successful load or expand,
     * read by EXPAND and SAVE, and also reachable through setLoadedPlaylist and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Set to true by onStartCommand on the main thread and read on the worker thread. The shown
     * code never sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Keeps the current loader or expander so onStartCommand and onDestroy can reach a job that is
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio550097_PlaylistManager() {
        super(Audio550097_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of 0 turns off the staleness test in loadPlaylist, because that test needs a
     * positive limit. An intent that lacks this extra falls back to 24 hours in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio550097_PlaylistManager.class);
        result.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns null for a stale, failed, missing or cancelled file. Each case except cancellation
     * sets its own status here; a cancelled load leaves the status at LOADING for onHandleIntent
     * to change.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with a 24-hour limit of 86,400,000 ms: a file stamped 25 hours ago
                    // gives 90,000,000, which is over the limit, so the result is STALE and null.
                    // A timestamp in the future gives a negative age and is also treated as stale.
                    long millisecs = (now - loader.timestamp);
                    if ((maxAgeMillisecs > 0) && ((millisecs < 0) || (millisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before this method returns, so
                        // before the LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(result);
    }

    /**
     * Reads the preferences file that setStatus writes and returns UNKNOWN when no status has been
     * stored yet. Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String status =
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return(result);
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, for example prefix +
     * "action.LOAD".
     */
    public static String getActionPrefix() {
        return("com.daltavik.gematakbiridulfitrioffline" + "." + "Audio550097" + ".PlaylistManager.");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
     * broadcast. An IOException falls through to the same path. On success the early return skips
     * that error path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The commit writes synchronously, so readStatus from another component sees the new value
     * once this returns. The field is updated first so broadcastError can use it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.daltavik.gematakbiridulfitrioffline.Audio550097.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell the cause apart. Callers therefore
     * call setStatus before this.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            errorIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME", fileName);
        if (playlistID != null)
            errorIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return(loadedPlaylist);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return((status == PlaylistStatus.LOADING)
                        || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is left alone, so an unfinished save is not marked
     * cancelled. Pending or running loads and expansions are cancelled before the service goes
     * away.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time, so the loader and
     * expander fields only ever belong to the current intent's job.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME");
                // The default is 60 * 60 * 1000 * 24, or 86,400,000 ms (24 hours). It applies only
                // when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        60 * 60 * 1000 * 24);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. Any of the three
                    // flags gives CANCELLED_LOADING, even if a playlist was read. The expander may
                    // be left over from an earlier EXPAND in this instance.
                    if ((cancelled) || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast is sent, so receivers
                            // that call getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        errorIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.STATUS", status.name());
                        errorIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the static loadedPlaylist. If nothing has been loaded, the
                // result is ERROR_EXPANDING with neither a file name nor an id.
                Playlist playlist = loadedPlaylist, expandedPlaylist = null;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    // A resource id missing from the intent defaults to 0.
                    int filesResID = intent.getIntExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILES_RES_ID", 0),
                            titlesResID = intent.getIntExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.TITLES_RES_ID", 0),
                            descriptionsResID = intent
                                    .getIntExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            trackTypesResID = intent
                                    .getIntExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME");
                    // Saving needs a file name that is not "" and the boolean extra set to true. A
                    // missing (null) name passes the first test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename));
                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(
                            "com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] fileNames = null, titles = null, descriptions = null,
                                    trackTypes = null;
                            // The expander copies the source playlist's id, name and metadata, so
                            // the expanded playlist keeps them alongside the tracks built from the
                            // four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                fileNames = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // The expander's own cancel flag is checked after expand returns. A cancel
                    // that arrives while expanding gives CANCELLED_EXPANDING, even if a playlist
                    // was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else if (expandedPlaylist != null) {
                        // The status is set and AudioService is notified before the broadcast.
                        // loadedPlaylist is then replaced, so a later SAVE writes the expanded
                        // version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever is in the static field; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String fileName = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so CANCEL can reach a
     * job the worker is busy with. stopSelf asks the system to stop the service, and the CANCEL
     * intent itself is still passed to super, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }
}
