/*
 * Each start intent runs on the IntentService worker thread, one at a time, so loads never
 * overlap; the new map gets no delete listener, and MERGE_AND_DELETE is only echoed back, false
 * when absent.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService.registerMap under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.daltavik.gematakbiridulfitrioffline.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // A fresh map is registered only after read returns, so a read that fails partway
            // never registers a half-filled map.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(this, fileName);
            AudioCacheService.registerMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action ends in the result, e.g. PREFIX + "AudioCacheLoader.broadcast.LOADED".
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
