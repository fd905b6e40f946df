package com.daltavik.gematakbiridulfitrioffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: remote URL (the key) to CacheItem. Thread-safe; getItem returns a copy.
 * The index file is a JSON object in the app's files, key -> {"path", "saved", "state"}.
 */
public class AudioCacheMap {
    public interface MapDeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /** Index files are read and written one at a time, by the loader, saver and updater. */
    private static final Object FILE_LOCK = new Object();

    volatile AudioCacheApi.CacheStatusListener statusListener;
    volatile MapDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's entries into this one, replacing entries with the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * A copy of the entry, or an empty entry for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Tells the status listener when the state changes.
     */
    public void setStatus(String key, CacheItem.CacheItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChange(key, state);
        }
    }

    public synchronized CacheItem.CacheItemState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /**
     * The cached file's path, or "" when none is known.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /**
     * The folder "audio_cache" in the app's files. NetworkChecker.init must have been called.
     */
    public String getDirectory() {
        return new File(NetworkChecker.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A path in getDirectory() named after the key's hash, with the URL's file extension.
     */
    public String createPath(String key) {
        String name = Integer.toHexString(key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        if (dot >= 0) {
            name += segment.substring(dot);
        }
        return new File(getDirectory(), name).getPath();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the entries of the index file name in the app's files.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void read(Context context, String name) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (FILE_LOCK) {
            InputStream in = new FileInputStream(context.getFileStreamPath(name));
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        synchronized (this) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = item(key);
                item.fileName = entry.optString("path", null);
                item.saved = entry.optBoolean("saved");
                try {
                    item.state = CacheItem.CacheItemState.valueOf(entry.optString("state", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheItemState.NONE;
                }
            }
        }
    }

    /**
     * Writes all entries to the index file name in the app's files, through a temporary file.
     */
    void write(Context context, String name) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("path", item.fileName)
                            .put("saved", item.saved)
                            .put("state", item.state.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        synchronized (FILE_LOCK) {
            File file = context.getFileStreamPath(name);
            File temp = context.getFileStreamPath(name + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }
}
