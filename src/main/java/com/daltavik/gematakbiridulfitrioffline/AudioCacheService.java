/*
 * Runs an Android service that keeps a keyed map of cached audio items, starts downloads, saves
 * and loads that map to and from named cache files, and reports each change through local
 * broadcasts. Requests arrive as intent actions in onStartCommand or as AudioCacheApi calls
 * through the binder. The work itself is started in the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services, and their result broadcasts are handled by the
 * four inner receivers registered in onCreate. Those receivers update the current cacheMap, the
 * pending-download set and activeCount, which decides when unsaved changes are flushed and the
 * foreground download notification is dropped. A static registry holds maps by cache file name,
 * while currentFile, loadingFile, savingFile and queuedFile track which file is active, being
 * loaded, being saved, or waiting to load after a save.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi itself, so a bound client that unwraps the ServiceBinder calls the same
 * methods that the intent actions reach.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry from cache file name to its map. registerMap creates it on first use, so it
     * is null until then and getMap returns null in that state. Because it is static, entries
     * outlive any single service instance.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Turns a map's delete outcome into a DELETED broadcast carrying key and path on success, or
     * into an ERROR broadcast with a localized message naming the path on failure. switchFile and
     * the loader receiver reattach it to every map that becomes current.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if(result){
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map that every AudioCacheApi call and the downloader receiver act on. It is swapped when
     * switching files and set to null in onDestroy, which is why the API methods check for null
     * before using it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to. It is empty until loadCache picks a file,
     * and SAVE_CACHE and LOAD_CACHE fall back to it when their FILENAME extra is missing.
     */
    private String currentFile = "";
    /**
     * Read by the saver receiver: when non-empty after a save ends, that file is loaded and the
     * field is cleared. startLoader also clears it when it starts the same file directly.
     */
    private String queuedFile = "";
    /**
     * Names of the file whose save or load is in flight, or empty. startSaver and startLoader skip
     * a request for the name already in flight, and the receivers ignore results for any other
     * name.
     */
    private String savingFile, loadingFile;
    /**
     * lastChangeTime is stamped on each status change and after each load; lastSaveTime is stamped
     * when the saver reports SAVED. A change at 1000 ms with the last save at 900 ms counts as
     * unsaved; a later save at 1200 ms clears that.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Installed as the status listener of every current map. Each change stamps lastChangeTime,
     * broadcasts STATUS_CHANGE, and then forwards the change to statusListener when one is set.
     */
    private AudioCacheApi.CacheStatusListener statusForwarder = new AudioCacheApi.CacheStatusListener() {
        @Override
        public void onStatusChange(String key, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(key, state);
            if(statusListener != null){
                statusListener.onStatusChange(key, state);
            }
        }
    };
    /**
     * Optional extra listener notified after the broadcast; the call is skipped while it is null.
     */
    private AudioCacheApi.CacheStatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so PROGRESS updates change the same
     * foreground notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted as running in the foreground. Each counted finish, cancel or
     * error decrements it, and when it reaches zero the service saves pending changes and leaves
     * the foreground. Every decrement clamps it at zero, so surplus results cannot drive it
     * negative.
     */
    private int activeCount;
    /**
     * Keys with a download in progress. The set is null whenever it is empty, so isPending checks
     * for null first. A repeated startDownload for a pending key returns true without starting a
     * second request.
     */
    private Set<String> pendingDownloads;

    /**
     * Adds or replaces the map stored for a file name, or removes the entry when map is null. Null
     * or empty keys change nothing.
     */
    public static void registerMap(String key, AudioCacheMap map){
        if(key != null && key.length() > 0){
            if(audioCaches == null){
                audioCaches = new ConcurrentHashMap<>();
            }
            if(audioCaches != null){
                if(map != null) {
                    audioCaches.put(key, map);
                } else {
                    audioCaches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map was registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getMap(String key){
        AudioCacheMap map = null;
        if(key != null && key.length() > 0 && audioCaches != null){
            map = audioCaches.get(key);
        }
        return map;
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Starts the saver for currentFile only when something changed since the last save. If
     * currentFile is still empty, startSaver does nothing.
     */
    private void saveIfChanged(){
        if(hasUnsavedChanges()){
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Creates the notification channel, makes sure a usable map exists, and registers the four
     * result receivers with the local broadcast manager. Each null check ensures a receiver is
     * registered only once per instance.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        // Initialized here because startDownload consults NetworkChecker.isConnected before
        // queuing anything.
        NetworkChecker.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Android O and later require a channel before posting. Its id "audio_cache" must match
        // the one used in getNotificationBuilder. Low importance, secret lockscreen visibility,
        // and no badge, lights or vibration keep the download notification quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY instance with a fresh map before the status
        // listener is attached on the next line.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY){
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusForwarder;
        if(downloaderReceiver == null){
            // Covers all five downloader outcomes; FileDownloaderReceiver then branches on the
            // action.
            IntentFilter downloaderFilter = new IntentFilter("com.daltavik.gematakbiridulfitrioffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.daltavik.gematakbiridulfitrioffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.daltavik.gematakbiridulfitrioffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.daltavik.gematakbiridulfitrioffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.daltavik.gematakbiridulfitrioffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null){
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if(saverReceiver == null){
            // savingFile is reset when this receiver is registered, so no stale name can block the
            // first save.
            IntentFilter saverFilter = new IntentFilter("com.daltavik.gematakbiridulfitrioffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.daltavik.gematakbiridulfitrioffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.daltavik.gematakbiridulfitrioffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null){
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }
        if(loaderReceiver == null){
            // loadingFile is reset the same way, so the first startLoader call is not skipped.
            IntentFilter loaderFilter = new IntentFilter("com.daltavik.gematakbiridulfitrioffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.daltavik.gematakbiridulfitrioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.daltavik.gematakbiridulfitrioffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.daltavik.gematakbiridulfitrioffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null){
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null){
            // Updater results report downloads that were recorded into cache files other than the
            // current one.
            IntentFilter updaterFilter = new IntentFilter("com.daltavik.gematakbiridulfitrioffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.daltavik.gematakbiridulfitrioffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.daltavik.gematakbiridulfitrioffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null){
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters all receivers first, so no result can arrive while the map is being dismantled.
     * Then it flushes unsaved changes and detaches the listeners.
     */
    @Override
    public void onDestroy(){
        if(downloaderReceiver != null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is cleared, because startSaver ignores a null map.
        saveIfChanged();
        // The map may still sit in the static registry after this service is gone, so its
        // listeners are cleared to stop callbacks into a destroyed service.
        if(cacheMap != null){
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action string. START_NOT_STICKY means the system does not
     * recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        String action = intent.getAction();
        if(action.equals("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.START")){
            // Nothing to do beyond starting the service
        } else if(action.equals("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.SAVE_CACHE")){
            String fileName = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFile. If both are empty, the
            // name stays empty and startSaver does nothing.
            if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0){
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
            // the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.daltavik.gematakbiridulfitrioffline.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()){
                saveCache(fileName);
            }
        } else if(action.equals("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.LOAD_CACHE")){
            String fileName = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0){
                fileName = currentFile;
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(fileName);
        } else if(action.equals("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.SET_ITEM")){
            // Not handled here
        } else if(action.equals("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DOWNLOAD")){
            // The optional AUTOPLAY_INTENT PendingIntent is passed along with the download
            // request. The downloader and updater receivers fire it when AUTOPLAY is set.
            startDownload(intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.daltavik.gematakbiridulfitrioffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY", false),
                    intent.<PendingIntent>getParcelableExtra(
                            "com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.daltavik.gematakbiridulfitrioffline.AudioCache.action.DELETE")){
            // A null key is rejected inside deleteCachedFile, so an action without FROM_URI does
            // nothing.
            deleteCachedFile(intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent){
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true tells the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent){
        return true;
    }

    /**
     * Compares millisecond stamps. A change and a save stamped in the same millisecond count as no
     * unsaved change.
     */
    private boolean hasUnsavedChanges(){
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the builder lazily and caches it. Callers set the text and progress on this shared
     * builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        NotificationCompat.Builder builder = notificationBuilder;
        if(builder == null){
            builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return builder;
    }

    /**
     * Saves the current map under fileName; startSaver guards against an empty name or a save
     * already in flight.
     */
    private void saveCache(String fileName){
        startSaver(fileName, cacheMap);
    }

    /**
     * Creates the set on first use. Adding a key already present leaves the set unchanged, so each
     * key is counted once.
     */
    private void addPending(String key){
        if(pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False when the set is null, which covers both the case where no downloads were ever added
     * and the case where the last one was removed.
     */
    final boolean isPending(String key){
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, so listeners cannot tell which file
     * failed.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the key, unlike broadcastError.
     */
    final void broadcastErrorMessage(String key, String message){
        Intent intent = new Intent();
        intent.setAction("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the FROM_URI and TO_PATH extras, the same pair that DOWNLOADED and DOWNLOADING carry.
     */
    final void broadcastDeleted(String key, String path){
        Intent intent = new Intent();
        intent.setAction("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", key);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under key current and attaches this service's listeners; with
     * mergeCurrent set, it first merges the old map into it. When no map is registered, it
     * creates, registers and loads an empty one. For example, loadCache("b") while on "a" with no
     * "b" map registers a fresh map for "b", starts the loader for "b", and sets currentFile to
     * "b".
     */
    private void switchFile(String key, boolean mergeCurrent){
        AudioCacheMap map = AudioCacheService.getMap(key);
        if(map != null){
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusForwarder;
            // A map is never merged into itself, and there is nothing to merge while cacheMap is
            // null.
            if(map != cacheMap && cacheMap != null) {
                if(mergeCurrent){
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        } else {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusForwarder;
            AudioCacheService.registerMap(key, cacheMap);
            startLoader(key);
        }
        // Set in both branches, so downloads started afterwards are tagged with the new file name.
        currentFile = key;
    }

    /**
     * Starts the loader service unless key is empty or already loading. loadingFile is set before
     * startService, so a second call for the same name is skipped. Starting the queued file
     * directly also clears the queue entry.
     */
    final void startLoader(String key){
        if(key != null && key.length() > 0) {
            if (!key.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME", key);
                loadingFile = key;
                startService(intent);
                if (key.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Used for both loader and saver cancellations; the FILENAME extra names the affected file.
     */
    final void broadcastCancelled(String key){
        Intent intent = new Intent();
        intent.setAction("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once the map for key is in place, after the current map has been merged into it.
     */
    final void broadcastLoaded(String key){
        Intent intent = new Intent();
        intent.setAction("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into the current map and for downloads recorded in other files by
     * the updater.
     */
    final void broadcastDownloaded(String key, String path){
        Intent intent = new Intent();
        intent.setAction("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", key);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Falls back to CacheItem.empty() when the service has no map.
     */
    @Override
    public CacheItem getItem(String key){
        if(cacheMap != null){
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * False when there is no map.
     */
    @Override
    public boolean containsItem(String key){
        if(cacheMap != null){
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Goes through the map, which triggers statusForwarder when the map's status listener is set.
     */
    @Override
    public void setStatus(String key, CacheItem.CacheItemState status){
        if(cacheMap != null){
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if(cacheMap != null){
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setSaved(String key, boolean value){
        if(cacheMap != null){
            cacheMap.setSaved(key, value);
        }
    }

    /**
     * False when there is no map, so callers treat the item as not cached.
     */
    @Override
    public boolean isCached(String key){
        if(cacheMap != null){
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    @Override
    public String getPath(String key){
        if(cacheMap != null){
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns true when the key is already pending, when it is already cached and its file still
     * exists (marking it READY and broadcasting ALREADY_IN_CACHE), or when a download was started.
     * Returns false for a null or empty key, when there is no map, or when the network is down.
     */
    @Override
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
        if (isPending(key)) {
            return true;
        }
        boolean result = false;
        AudioCacheMap map = cacheMap;
        if(map != null){
            if(key != null && key.length() > 0){
                // A cached entry counts only if its file still exists. Otherwise the flow falls
                // through to a fresh download; with overwrite set, the check is skipped entirely.
                if(!overwrite && map.isCached(key)){
                    String path = map.getPath(key);
                    File file = new File(path);
                    if(file.exists()){
                        map.setStatus(key, CacheItem.CacheItemState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", key);
                        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                // Without a connection nothing is queued and the method returns false, leaving the
                // item's status as it was.
                if(NetworkChecker.isConnected()) {
                    map.setStatus(key, CacheItem.CacheItemState.QUEUED);
                    // The cache directory is created before the path is assigned, since the
                    // downloader writes to that path. mkdirs does nothing if the directory already
                    // exists.
                    String dirName = map.getDirectory();
                    File dir = new File(dirName);
                    dir.mkdirs();
                    String path = map.createPath(key);
                    map.setPath(key, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", key);
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TO_PATH", map.getPath(key));
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY", autoplay);
                    // Tags the request with the current cache file name. FileDownloaderReceiver
                    // compares this tag with currentFile to decide whether the result belongs to
                    // the current map or must be recorded into another file by AudioCacheUpdater.
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null){
                        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives OVERWRITE as false. The caller's overwrite
                    // flag only decides whether the cached-file shortcut above is taken.
                    intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.daltavik.gematakbiridulfitrioffline.extra.UNACCEPTABLE_MIME_TYPES",
                            mimeTypes);
                    // The notification starts with empty text and no progress bar; PROGRESS
                    // broadcasts later fill in the file name and byte counts.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .setProgress(0, 0, false)
                            .build();
                    // Every download started here raises the count once, to be matched by a single
                    // decrement in a receiver. Reusing the same notification id keeps a single
                    // foreground notification for all downloads.
                    activeCount++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Once the key is marked pending, a second request for it returns true at the
                    // top without starting again.
                    addPending(key);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Same as startDownload without overwrite, autoplay or a callback intent.
     */
    @Override
    public boolean queueDownload(String url){
        return startDownload(url, false, false, null);
    }

    /**
     * Sends a cancel request only for QUEUED or DOWNLOADING items. The CANCELLED status and the
     * activeCount update happen later, when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public void cancelDownload(String key){
        AudioCacheMap map = cacheMap;
        if(map != null && key != null && key.length() > 0){
            CacheItem.CacheItemState state = map.getStatus(key);
            if(state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.daltavik.gematakbiridulfitrioffline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", key);
                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the current map holds the key as cached, even if its path is empty or
     * the deletion later fails. The actual outcome of the deletion is reported by broadcast.
     */
    @Override
    public boolean deleteCachedFile(final String key){
        boolean result = false;
        final AudioCacheMap map = cacheMap;
        if(map != null && key != null && key.length() > 0 && map.isCached(key)) {
            final String path = map.getPath(key);
            if(path != null && path.length() > 0){
                File file = new File(path);
                if(file.exists()){
                    // The callback uses the captured map rather than cacheMap, since the service
                    // may already be destroyed and cacheMap null by the time it runs.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                // The captured map: the service may be destroyed by now (cacheMap null)
                                map.setSaved(key, false);
                                map.setStatus(key, CacheItem.CacheItemState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    map.setSaved(key, false);
                    map.setStatus(key, CacheItem.CacheItemState.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Switches to another cache file. If key is already current, nothing happens. If no file is
     * current yet, the current map is merged into the target's map, so items added before a file
     * was chosen are kept. Otherwise the current map is registered and saved under its old name,
     * then the service switches to the new file without merging. If there is no map, it goes
     * straight to switchFile.
     */
    @Override
    public void loadCache(String key){
        if(key.length() > 0){
            AudioCacheMap map = cacheMap;
            if(map != null){
                if(key.equals(currentFile)){
                    return;
                }
                if(currentFile == null || currentFile.length() <= 0){
                    switchFile(key, true);
                    return;
                }
                AudioCacheService.registerMap(currentFile, map);
                saveCache(currentFile);
            }
            switchFile(key, false);
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set;
     * AudioCacheLoaderReceiver then merges that file into the current one and deletes it. The
     * current file and files already flagged as not found are skipped.
     */
    @Override
    public void mergeAndDeleteCache(String key){
        if(key.length() > 0){
            boolean notFound = false;
            if(key.length() > 0){
                // Preferences hold a notfound_<key> flag per file, written by markNotFound, so
                // files known to be gone are not requested again.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(prefs != null){
                    notFound = prefs.getBoolean("notfound_" + key, false);
                }
            }
            if(!notFound && !key.equals(currentFile)){
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME", key);
                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The state goes out as its enum name string, together with the key in the FILE extra.
     */
    final void broadcastStatus(String key, CacheItem.CacheItemState status){
        Intent intent = new Intent();
        intent.setAction("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.STATUS", status.name());
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the map under fileName before starting the saver and skips a file that is already
     * being saved. On Android O and later, ContextCompat uses startForegroundService, which
     * obliges the started service to call startForeground promptly.
     */
    private void startSaver(String fileName, AudioCacheMap map){
        if(fileName != null && fileName.length() > 0 && map != null){
            if(!fileName.equals(savingFile)){
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(fileName, map);
                intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME", fileName);
                savingFile = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded into non-current cache files.
     * SAVED fires the autoplay intent when asked and broadcasts DOWNLOADED. For a key in the
     * pending set, all three outcomes remove it from the set and release one activeCount slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String key;
            final String path;
            if("com.daltavik.gematakbiridulfitrioffline.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.KEY");
                if(key != null && key.length() > 0){
                    path = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY", false);
                    if(autoplay){
                        // A PendingIntent cancelled by its creator throws CanceledException. It is
                        // swallowed so the bookkeeping below still runs.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null){
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // PendingIntent is no longer valid
                            }
                        }
                    }
                    // Only keys in the pending set decrement activeCount; any other key just gets
                    // the DOWNLOADED broadcast.
                    if(isPending(key)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeCount--;
                        // When the last active download ends, pending map changes are saved and
                        // the foreground notification is removed; passing true removes it.
                        if(activeCount <= 0){
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.daltavik.gematakbiridulfitrioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.KEY");
                if(key != null && key.length() > 0){
                    if(isPending(key)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if(activeCount <= 0){
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.daltavik.gematakbiridulfitrioffline.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.KEY");
                if(key != null && key.length() > 0){
                    if(isPending(key)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if(activeCount <= 0){
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes downloader results. forCurrentFile is true when the download was tagged with the
     * active cache file name. Otherwise the event still applies to the current map when that map
     * contains the key. For example, a download started under "a" that finishes after a switch to
     * "b" has forCurrentFile false.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUDIO_CACHE_FILENAME");
            final boolean forCurrentFile = (cacheFile != null && cacheFile.equals(currentFile));
            String key;
            String path;
            if("com.daltavik.gematakbiridulfitrioffline.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI");
                // Adding the key to the pending set here makes its later result count against
                // activeCount even when startDownload did not add it.
                if(key != null && key.length() > 0 && (forCurrentFile || cacheMap.contains(key))){
                    path = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            } if("com.daltavik.gematakbiridulfitrioffline.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                // Marks the item saved and DOWNLOADED, fires autoplay when asked, removes the key
                // from the pending set, and broadcasts DOWNLOADED.
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI");
                if(key != null && key.length() > 0){
                    if(forCurrentFile || cacheMap.contains(key)){
                        path = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.TO_PATH");
                        cacheMap.setSaved(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY", false);
                        if(autoplay){
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null){
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // PendingIntent is no longer valid
                                }
                            }
                        }
                        // Read before the key leaves the pending set, because removing it first
                        // would make isPending false and the slot would never be released.
                        boolean countedDownload = forCurrentFile || isPending(key);
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if(countedDownload){
                            activeCount--;
                            if(activeCount <= 0){
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, the original extras plus that
                    // file name, key and path go to AudioCacheUpdater, whose results come back
                    // through AudioCacheUpdaterReceiver. This also runs when the current map
                    // contains the key.
                    if(!forCurrentFile){
                        // The download belongs to another cache file, so update that file on disk
                        path = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.TO_PATH");
                        if(cacheFile != null && !cacheFile.isEmpty()){
                            if(key != null && !key.isEmpty()){
                                if(path != null && !path.isEmpty()){
                                    Intent updaterIntent = new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    if(intent != null){
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.AUDIO_CACHE_FILENAME", cacheFile);
                                    updaterIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.KEY", key);
                                    updaterIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if("com.daltavik.gematakbiridulfitrioffline.FileDownloader.broadcast.PROGRESS".equals(action)){
                // Updates only the notification; the item's status is not changed by progress
                // events.
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI");
                if(key != null && key.length() > 0 && (forCurrentFile || cacheMap.contains(key))){
                    long progress = intent.getLongExtra("com.daltavik.gematakbiridulfitrioffline.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("com.daltavik.gematakbiridulfitrioffline.extra.TOTAL_BYTES", 0L);
                    path = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.TO_PATH");
                    String fileName = "";
                    if(path != null){
                        fileName = path;
                        // Keeps only the last path segment, trying a forward slash first and then
                        // a backslash. For example, "/data/cache/a.mp3" shows "a.mp3", while a
                        // name without any separator is shown whole.
                        int slashIndex = fileName.lastIndexOf('/');
                        if(slashIndex < 0){
                            slashIndex = fileName.lastIndexOf('\\');
                        }
                        if(slashIndex >= 0){
                            fileName = fileName.substring(slashIndex + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)size, (int)progress, false)
                            .build();
                    // Notifying with the same id as startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.daltavik.gematakbiridulfitrioffline.FileDownloader.broadcast.CANCELLED".equals(action)){
                // Marks the item CANCELLED. If the download was for the current file or pending,
                // it is removed from the pending set and its activeCount slot is released.
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI");
                if(key != null && key.length() > 0 && (forCurrentFile || cacheMap.contains(key))){
                    cacheMap.setStatus(key, CacheItem.CacheItemState.CANCELLED);
                    if(forCurrentFile || isPending(key)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if(activeCount <= 0){
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.daltavik.gematakbiridulfitrioffline.FileDownloader.broadcast.ERROR".equals(action)){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI");
                if(key != null && key.length() > 0 && (forCurrentFile || cacheMap.contains(key))){
                    cacheMap.setStatus(key, CacheItem.CacheItemState.ERROR);
                    // A non-empty downloader message is forwarded with the key. Otherwise the
                    // generic error without a file name is sent.
                    String message = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0){
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.ERROR_MESSAGE", message).putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Releases the slot under the same rule as CANCELLED, so a failed download
                    // does not keep the service in the foreground.
                    if(forCurrentFile || isPending(key)){
                        if(pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if(activeCount <= 0){
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader begins transferring, after the item status becomes DOWNLOADING.
     */
    private final void broadcastDownloading(String key, String path){
        Intent intent = new Intent();
        intent.setAction("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FROM_URI", key);
        intent.putExtra("com.daltavik.gematakbiridulfitrioffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader results. A plain LOADED for the current file switches to the registered map,
     * merging the old map in. A LOADED with MERGE_AND_DELETE merges the current map into the
     * loaded one, installs it under currentFile, deletes the source file, and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String key;
            if("com.daltavik.gematakbiridulfitrioffline.AudioCacheLoader.broadcast.LOADED".equals(action)){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME");
                if(key != null && key.length() > 0){
                    boolean mergeAndDelete = intent.getBooleanExtra("com.daltavik.gematakbiridulfitrioffline.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // Never merges the current file into itself.
                        if (key != null && key.length() > 0 && !key.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getMap(key);
                            if (map != null) {
                                if(map != null){
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = statusForwarder;
                                    if(map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    // The merged map takes the current file's registry slot, while
                                    // the source key's slot is removed below.
                                    AudioCacheService.registerMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves key inside the app's private files
                                // directory. The empty callback means the delete result is not
                                // reported.
                                File file = getFileStreamPath(key);
                                String path = file.getAbsolutePath();
                                if(file.exists()){
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagging the source as not found keeps mergeAndDeleteCache from
                                // requesting it again.
                                markNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0) {
                                    if (audioCaches != null) {
                                        audioCaches.remove(key);
                                    }
                                }
                                // Counted as a change, so the next saveIfChanged writes the
                                // combined map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(key);
                            }
                        }
                    } else {
                        // A LOADED event for a file that is no longer current is ignored, for
                        // example after loadCache has moved on during the load.
                        if(key.equals(currentFile)){
                            // If the registry now holds a map other than the current one, the
                            // current map's entries are merged into it before it becomes current.
                            switchFile(key, true);
                            if(key.equals(queuedFile)){
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            loadingFile = "";
                        }
                    }
                }
            } else if("com.daltavik.gematakbiridulfitrioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                // Only the load in flight is reported; cancellations for other names are dropped.
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME");
                if(key != null && key.equals(loadingFile)){
                    broadcastCancelled(key);
                    loadingFile = "";
                }
            } else if("com.daltavik.gematakbiridulfitrioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals((action))){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.daltavik.gematakbiridulfitrioffline.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, a missing file is only recorded as not found, with no
                // error broadcast.
                if(mergeAndDelete){
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if(key != null && key.equals(loadingFile)){
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if("com.daltavik.gematakbiridulfitrioffline.AudioCacheLoader.broadcast.ERROR".equals(action)){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.daltavik.gematakbiridulfitrioffline.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are silent; only the load in flight raises a broadcast.
                if(!mergeAndDelete && key != null && key.equals(loadingFile)){
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Stores notfound_<key> = true in the AudioCacheService preferences, and apply writes it
     * asynchronously. A null or empty key writes nothing.
     */
    private static void markNotFound(Context context, String key){
        if(key != null && key.length() > 0){
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null){
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles saver results only for the name in savingFile. Each outcome clears savingFile so the
     * same name can be saved again, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String key;
            if("com.daltavik.gematakbiridulfitrioffline.AudioCacheSaver.broadcast.SAVED".equals(action)){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // Stamped on receipt, which makes hasUnsavedChanges false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastManager.sendBroadcast(new Intent("com.daltavik.gematakbiridulfitrioffline.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME", key));
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // If startLoader skips the file because it is already loading, it does not
                        // clear the queue, so the next line clears it. If the load starts,
                        // startLoader has already cleared it.
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if("com.daltavik.gematakbiridulfitrioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME");
                if(key != null && key.equals(savingFile)){
                    broadcastCancelled(key);
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0){
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if("com.daltavik.gematakbiridulfitrioffline.AudioCacheSaver.broadcast.ERROR".equals(action)){
                key = intent.getStringExtra("com.daltavik.gematakbiridulfitrioffline.extra.FILENAME");
                if(key != null && key.equals(savingFile)){
                    broadcastError();
                    savingFile = "";
                    if(queuedFile != null && queuedFile.length() > 0){
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
}
