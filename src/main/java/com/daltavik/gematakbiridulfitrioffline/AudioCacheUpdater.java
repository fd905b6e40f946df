package com.daltavik.gematakbiridulfitrioffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the index file AUDIO_CACHE_FILENAME, a cache file other than
 * the service's current one. The map registered under that name is updated if there is one;
 * otherwise the file is read (or a new index started) and registered. The file is then written
 * and SAVED or ERROR is broadcast with all the start intent's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.daltavik.gematakbiridulfitrioffline.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with ContextCompat.startForegroundService, so from O on each start must be
     * answered by startForeground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_updater_notification,
                    AudioCacheSaver.buildNotification(this, R.string.status_saving_cache));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A new index file
                }
                AudioCacheService.registerMap(fileName, map);
            }
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            map.write(this, fileName);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
