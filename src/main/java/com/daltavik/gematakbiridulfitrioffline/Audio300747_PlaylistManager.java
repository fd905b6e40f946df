/*
 * Runs playlist jobs one at a time on a worker thread: it loads a cached playlist from a file,
 * expands the current playlist from four resource string arrays, and saves a playlist to a file.
 * Each job reports its outcome through local broadcasts and also writes a status into private
 * SharedPreferences, which the static helpers read so callers can check progress without a running
 * service. The static cachedPlaylist links the jobs: a successful load or expansion stores its
 * result there, and expand and save read from it, so a load or setCurrentPlaylist must come first.
 * Cancel requests arrive on the main thread in onStartCommand and set volatile flags that the
 * worker thread checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio300747_PlaylistManager extends IntentService {
  /**
   * Actions are built from this prefix, and getActionPrefix hands it to callers so they can
   * recognise the service's intents.
   */
  private static final String ACTION_PREFIX  = "com.daltavik.gematakbiridulfitrioffline"
                                                        + ".Audio300747" + ".PlaylistManager.";
  private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
  
  /**
   * Broadcast names share one prefix; they are sent only through LocalBroadcastManager, so
   * receivers must register with it in the same process.
   */
  private static final String _BROADCAST_PREFIX                 = ACTION_PREFIX + "broadcast.";
  public static final  String BROADCAST_PLAYLIST_LOADED         = _BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final  String BROADCAST_PLAYLIST_NOT_LOADED     = _BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final  String BROADCAST_PLAYLIST_EXPANDED       = _BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final  String BROADCAST_PLAYLIST_SAVED          = _BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final  String BROADCAST_ERROR                   = _BROADCAST_PREFIX + "ERROR";
  /**
   * Extras use a different prefix from ACTION_PREFIX, without the Audio300747 segment, so extra
   * keys must not be built from ACTION_PREFIX.
   */
  private final static String EXTRA_PREFIX                      = "com.daltavik.gematakbiridulfitrioffline"
                                                                                    + ".PlaylistManager.extra.";
  public static final  String EXTRA_MAX_AGE_MILLISECS           = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final  String EXTRA_FILENAME                    = EXTRA_PREFIX + "FILENAME";
  public static final  String EXTRA_FILES_RES_ID                = EXTRA_PREFIX + "FILES_RES_ID";
  public static final  String EXTRA_TITLES_RES_ID               = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final  String EXTRA_DESCRIPTIONS_RES_ID         = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final  String EXTRA_TRACK_TYPES_RES_ID          = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final  String EXTRA_PLAYLIST_ID                 = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final  String EXTRA_STATUS                      = EXTRA_PREFIX + "STATUS";
  public static final  String EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * Status is kept under this preferences file so readStatus gives the last written status to any
   * caller, including after this service instance is gone.
   */
  private static final String PREFS_NAME                        = "com.daltavik.gematakbiridulfitrioffline" 
                                                                                    + ".Audio300747" + ".PlaylistManager";
  private static final String PREFS_KEY_STATUS                  = "STATUS";
  
  /**
   * Static, so it is shared across service instances and with callers of getCurrentPlaylist;
   * expand and save take their input from here.
   */
  private static Playlist cachedPlaylist;
  
  /**
   * These fields are written on the worker thread in onHandleIntent and read or changed on the
   * main thread in onStartCommand and onDestroy, which is why they are volatile.
   */
  private volatile PlaylistStatus             status;
  private volatile Playlist.PlaylistExpander  expander;
  private volatile Playlist.PlaylistLoader    storage;
  /**
   * Once set by a cancel request it stays true for the rest of this instance's life.
   */
  private volatile boolean                    cancelled;
  private          LocalBroadcastManager      broadcastManager;
  
  public Audio300747_PlaylistManager() {
    super("Audio300747_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet; the stored text is always a constant name
   * because setStatus writes status.name().
   */
  static PlaylistStatus readStatus(final ContextWrapper caller) {
    PlaylistStatus  status  = PlaylistStatus.UNKNOWN;
    SharedPreferences   sp  = caller.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static void setCurrentPlaylist(final Playlist pl) {
    cachedPlaylist = pl;
  }
  
  static Playlist getCurrentPlaylist() {
    return cachedPlaylist;
  }
  
  /**
   * A max age of 0 makes loadPlaylist accept a cached file of any age, whereas an intent without
   * this extra is limited to one day.
   */
  static Intent createLoadIntent(final Context     context,
                                 final String      filename) {
    Intent  intent  = new Intent(ACTION_LOAD, null, context, Audio300747_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Reads the persisted status, so the check works from any component holding a ContextWrapper.
   */
  static boolean isExpanding(final ContextWrapper caller) {
    return (readStatus(caller) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper caller) {
    PlaylistStatus  status  = readStatus(caller);
    return (status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper caller) {
    PlaylistStatus  status  = readStatus(caller);
    return (status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method relies on this manager, so none may run before onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A running save is left to finish because status is SAVING, while a pending or running load
    // is marked cancelled directly through its state field.
    if (status != PlaylistStatus.SAVING && storage != null
     && (storage.isPending() || storage.isRunning())) {
      storage.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
      // IntentService queues intents and calls this once per intent, one at a time.
      if (intent != null) {
        String  action  = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
          setStatus(PlaylistStatus.LOADING);
          String  filename        = intent.getStringExtra(EXTRA_FILENAME);
          // Defaults to one day.
          long    maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
          
          if (filename != null && !"".equals(filename)) {
            Playlist  pl  = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after the load returns because onStartCommand can set any of
            // these flags while open() is reading.
            if (!cancelled && (storage == null || !storage.isCancelled())
                           && (expander == null || !expander.isCancelled())) {
              if (pl != null) {
                broadcastLoadSuccess(pl, filename);
              } else {
                // The status carried here is the one loadPlaylist() set (NOT_FOUND, STALE or
                // ERROR_LOADING, also when the loader failed without throwing).
                broadcastLoadFailure(filename);
              }
            } else {
              // A cancelled load is reported as an error broadcast carrying CANCELLED_LOADING,
              // even if a playlist was read.
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
          } else {
            // A null or empty filename is rejected before any file access.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
          }
        }
        else if (ACTION_EXPAND.equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          // Expansion works on whatever playlist is cached, so a load or setCurrentPlaylist must
          // have happened before.
          Playlist  pl  = getCurrentPlaylist();
          if (pl != null) {
            Playlist  expandedPlaylist = null;
            String    plId          = pl.id;
            // Each id defaults to 0, which is not a valid resource id, so all four arrays must be
            // named in the intent.
            int       filesResId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int       titlesResId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int       descrsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int       trackTypesId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String    filename      = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still gives ok true when the save flag is set; savePlaylist then
            // rejects it and reports ERROR_SAVING. An empty filename skips saving entirely.
            boolean   ok            = !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // If we've been cancelled, handle it here.
            //
            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, pl.id);
              expandedPlaylist = null;
              return;
            }
            // If no playlist, then nothing to expand, so also an error.
            // (This shouldn't happen: we checked earlier, but handle it here anyway.)
            //
            else if (pl == null) { expandedPlaylist = null; }
            else {
              Resources   res         = getResources();
              if (res != null) {
                // The expander is stored in the field so a cancel request or onDestroy can reach
                // it while expand() runs.
                expander  = new Playlist.PlaylistExpander(pl.id, pl.name);
                if (expander != null) {
                  String[]  files           = res.getStringArray(filesResId);
                  String[]  titles          = res.getStringArray(titlesResId);
                  String[]  descriptions    = res.getStringArray(descrsResId);
                  String[]  trackTypes      = res.getStringArray(trackTypesId);

                  // Metadata is copied from the source playlist so the expanded one keeps it.
                  expander.description = pl.description;
                  expander.version = pl.version;
                  expander.author = pl.author;
                  expander.source = pl.source;
                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                           .build();
                }
              } // if (res != null)
            } // else if pl != null
            
            // Handle outcome of expansion task.
            //
            if (expander != null && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, plId);
            } else if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is passed the expanded playlist, which also becomes the cached current
              // playlist inside broadcastExpandSuccess().
              AudioService.onPlaylistExpanded(expandedPlaylist);
              broadcastExpandSuccess(expandedPlaylist);
              // Saving happens after the expanded broadcast, so listeners see EXPANDED before
              // SAVED or ERROR_SAVING.
              if (ok) { savePlaylist(expandedPlaylist, filename); }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, plId);
            }
          } // if pl != null
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);   // No current playlist id
          }
        }
        else if (ACTION_SAVE.equals(action)) {
          setStatus(PlaylistStatus.SAVING);
          // Saves the cached playlist; if none is cached, savePlaylist reports ERROR_SAVING.
          Playlist  pl        = getCurrentPlaylist();
          String    filename  = intent.getStringExtra(EXTRA_FILENAME);
          savePlaylist(pl, filename);
        }
      }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
   * running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel request flags cancellation, stops any running load or expansion
    // and stops the service.
    //
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (storage != null) { storage.state = Playlist.PlaylistLoader.StoreState.CANCELLED; }
        if (expander != null) { expander.cancel(); }
        stopSelf();
      }
    }
    // The cancel intent is still handed on and queued, but onHandleIntent has no branch for it, so
    // it does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Attempt to load the playlist of tracks from the cache.
   * Callers are advised to check for null return value, meaning the playlist was not found,
   * could not be loaded or is too old.
   * 
   * @param filename
   *  Name of the cached playlist file.
   * @param maxAgeMillisecs
   *  The maximum acceptable age of the playlist in the cache (in milliseconds);
   *  zero or less accepts any age.
   *  
   * @return
   *  The previously persisted Playlist instance, or null if not available.
   */
  private Playlist loadPlaylist(final String  filename, 
                                final long    maxAgeMillisecs) {
    Playlist  pl  = null;
    // The loader is assigned before open() so a cancel request can mark it while it reads.
    storage       = new Playlist.PlaylistLoader();
    try {
      if (storage != null) {
        long  freshAt = System.currentTimeMillis();
        storage.open(this, filename);
        // If the loader was cancelled without failing, no status is set here, status stays LOADING
        // and null is returned; the caller then reports the cancellation.
        if (!storage.isCancelled() && !storage.hasFailed()) {
          long  age = (freshAt - storage.timestamp);
          if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
            // Cache is stale.
            setStatus(PlaylistStatus.STALE);
            return null;
          } else {
            // AudioService receives the loaded playlist before the success broadcast is sent by
            // the caller.
            pl = storage.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl);
          }
        } else if (storage.hasFailed()) {
          // A loader can fail without throwing; that case is reported as ERROR_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    } catch (FileNotFoundException fnfex) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioex) {
      ioex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return pl;
  }
  
  /**
   * commit() writes synchronously, so a status read by another component right after this returns
   * sees the new value; the field copy is what the broadcasts put into EXTRA_STATUS.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    SharedPreferences   sp  = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor  e = sp.edit();
      if (e != null) {
        e.putString(PREFS_KEY_STATUS, status.name());
        e.commit();
      }
    }
  }
  
  @SuppressWarnings("deprecation")
  private void broadcastLoadSuccess(final Playlist pl, final String filename) {
    if (pl != null) {
      Intent  broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The cache is filled before sending so receivers calling getCurrentPlaylist see the new
      // playlist.
      setCurrentPlaylist(pl);  // Cache for getCurrentPlaylist().
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  } // broadcastLoadSuccess()
  
  @SuppressWarnings("deprecation")
  private void broadcastLoadFailure(final String filename) {
    Intent  broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra tells receivers why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  } // broadcastLoadFailure()
  
  @SuppressWarnings("deprecation")
  private void broadcastExpandSuccess(final Playlist pl) {
    if (pl != null) {
      Intent  broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(pl);  // Cache for getCurrentPlaylist().
      broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      broadcastManager.sendBroadcast(broadcast);
    }
  } // broadcastExpandSuccess()
  
  @SuppressWarnings("deprecation")
  private void broadcastError(final String filename, final String playlistId) {
    Intent  broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Filename and playlist id are added only when given, so receivers must allow either to be
    // missing.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename    != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
    if (playlistId  != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
    broadcastManager.sendBroadcast(broadcast);
  } // broadcastError()
  
  @SuppressWarnings("deprecation")
  private void savePlaylist(final Playlist pl, final String filename) {
    if (pl != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The storage field is replaced by a loader wrapping the playlist; with status SAVING,
      // onDestroy leaves this save running.
      storage = new Playlist.PlaylistLoader(pl);
      if (storage != null) {
        try {
          storage.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent  broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
          return;
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    // Reached when the playlist or filename is missing or empty, or when save() threw.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  } // savePlaylist()
}
