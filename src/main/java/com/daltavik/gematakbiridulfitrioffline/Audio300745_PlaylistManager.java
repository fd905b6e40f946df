/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, with
 * the intent action choosing the job, and reports each outcome through local broadcasts. Every
 * step records a PlaylistStatus both in a field and in shared preferences, so other components can
 * poll it through the static isLoading, isExpanding and isSaving helpers. A loaded or expanded
 * playlist is kept in a static field that later expand and save intents read, so a successful load
 * or a setCurrentPlaylist call has to come first. Cancel intents are caught in onStartCommand on
 * the calling thread, which flags the loader and expander the worker thread is using.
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

/**
 * Asynchronously loads, expands, and saves a playlist.
 *
 */
public class Audio300745_PlaylistManager extends IntentService {
    /** Intent actions */
    private static final String ACTION_PREFIX = "com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Intent broadcast actions */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Outcomes sent through broadcastError carry the ERROR action with the status name in
     * EXTRA_STATUS. NOT_LOADED is sent only when a load ends without a playlist and without
     * cancellation.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Intent extras */
    private static final String EXTRA_PREFIX = "com.daltavik.gematakbiridulfitrioffline.PlaylistManager.extra.";
    /**
     * Extras use a prefix that differs from the action prefix, because it has no Audio300745
     * segment, so they cannot be built from getActionPrefix().
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Build an intent to load a playlist and send it to this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this service. A max age of 0 turns off the staleness test in
        // loadPlaylist, so a stored playlist of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio300745_PlaylistManager.class);
        intent.putExtra(Audio300745_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio300745_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Return the current status of this service.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        // Reads the value setStatus commits and returns UNKNOWN when nothing has been stored yet.
        // The stored text must be a PlaylistStatus constant name, as setStatus writes it, or
        // valueOf throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts here and also in isSaving. A SAVING status alone does not count as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio300745_PlaylistManager.loadStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio300745_PlaylistManager.loadStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio300745_PlaylistManager.loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared by every caller in the process. It is set after a successful load or expand and read
     * by save and expand intents. While it is null, save reports ERROR_SAVING and expand reports
     * ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return Audio300745_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio300745_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    @SuppressWarnings("all")
    public Audio300745_PlaylistManager() {
        // The name passed to super labels the IntentService worker thread.
        super("Audio300745_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here. Every broadcast goes through it and stays inside this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long job is still blocking the worker. The cancel intent is still passed to super and
        // queued, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // The loader is stopped by setting its state field directly, while the
                    // expander has its own cancel method. The worker sees either through the
                    // isCancelled checks that follow each job.
                    this.loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a loader created by savePlaylist is left alone, so teardown
        // does not interrupt a save in progress. Otherwise a pending or running loader is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, as long as it is pending or running.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Audio300745_PlaylistManager.ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio300745_PlaylistManager.EXTRA_FILENAME);
            // Falls back to 86400000 ms (24 hours) when the extra is missing. createLoadIntent
            // always sets 0, which disables the age check.
            final long maxAge = intent.getLongExtra(Audio300745_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename skips loading and goes straight to ERROR_LOADING with an
            // error broadcast.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result. A playlist that did load is then
                // discarded and reported as CANCELLED_LOADING, and currentPlaylist is not changed,
                // although AudioService.onPlaylistLoaded has already received it.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    // EXTRA_STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING (also when the loader reported hasFailed()).
                    broadcastIntent.setAction(Audio300745_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio300745_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(Audio300745_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio300745_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist itself travels through the static field. The broadcast
                        // carries only its filename and id.
                        Audio300745_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(Audio300745_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio300745_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        } else if (Audio300745_PlaylistManager.ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds at this moment, not a playlist carried by the
            // intent.
            Playlist playlist = Audio300745_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(Audio300745_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
        } else if (Audio300745_PlaylistManager.ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Audio300745_PlaylistManager.getCurrentPlaylist();
            String playlistId = null;
            boolean saveAfterExpanding = false;
            if (playlist != null) {
                playlistId = playlist.id;
                // Resource IDs of the arrays that describe the playlist contents
                final int files_id = intent.getIntExtra(Audio300745_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titles_id = intent.getIntExtra(Audio300745_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptions_id = intent.getIntExtra(Audio300745_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypes_id = intent.getIntExtra(Audio300745_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                // Select the filename
                String filename = intent.getStringExtra(Audio300745_PlaylistManager.EXTRA_FILENAME);
                // Select whether to save after expanding
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(Audio300745_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Select the playlist and expand it
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion started returns early with
                // CANCELLED_EXPANDING, and no expander is created.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // A new expander replaces any earlier one, so cancel and onDestroy act on
                        // this expansion.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            // Select the files, titles, and descriptions of
                            // the playlist contents from the arrays in the
                            // resource
                            String[] files = res.getStringArray(files_id);
                            String[] titles = res.getStringArray(titles_id);
                            String[] descriptions = res.getStringArray(descriptions_id);
                            String[] trackTypeStrings = res.getStringArray(trackTypes_id);
                            // Copy the metadata from the current playlist into the expander
                            this.expander.baseUrl = playlist.baseUrl;
                            this.expander.itemsPerPage = playlist.itemsPerPage;
                            this.expander.trackType = playlist.trackType;
                            this.expander.delimiter = playlist.delimiter;
                            // Now expand the playlist
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }
                // Cancellation wins over a result here as well. An expansion that finished but was
                // cancelled is reported as CANCELLED_EXPANDING and is not stored.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist before currentPlaylist is
                    // replaced with it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio300745_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio300745_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(Audio300745_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Optionally save the expanded playlist
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand. The error broadcast then
                // has no id, since playlistId is still null.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        } else if (Audio300745_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Opens the stored playlist through a new loader kept in the field so a cancel can reach it,
     * then either converts it or records why not. It returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled open that did not fail returns null and leaves the status at
     * LOADING for the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Create the reader object
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Test if it's too old
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long playlistAge = now - this.loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
                    // age of 90000000 exceeds the limit and the result is STALE. A timestamp ahead
                    // of now gives a negative age, which is also STALE. A maxAge of 0 or less
                    // accepts any age.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller's cancel check in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built from it, stored in the loader field so a cancel
     * can reach it. Success sends SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            error = false;
            // The status is set to SAVING again because the expand path also calls this method.
            // This keeps onDestroy from cancelling the save loader.
            this.setStatus(PlaylistStatus.SAVING);
            // Create the writer object
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    // Broadcast a 'saved' message
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio300745_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio300745_PlaylistManager.EXTRA_FILENAME, filename);
                	this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) { // FileNotFoundException extends IOException
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Save the status in memory and in 'sticky' shared preferences
        this.status = status;
        // commit() writes synchronously, so once this returns, loadStatus in another component
        // sees the new value. Broadcasts report the in-memory copy, so setStatus must run before
        // broadcastError or the NOT_LOADED broadcast.
        SharedPreferences prefs = this.getSharedPreferences("com.daltavik.gematakbiridulfitrioffline.Audio300745.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the ERROR broadcast with the current status name. Filename and id are added only when
     * non-null, so receivers must allow for either or both being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio300745_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio300745_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio300745_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(Audio300745_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
    	this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
