package com.daltavik.gematakbiridulfitrioffline;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to bound clients. Keys are the remote track URLs.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of a cache entry.
     */
    interface CacheStatusListener {
        void onStatusChange(String key, CacheItem.CacheItemState state);
    }

    CacheItem getItem(String key);

    boolean containsItem(String key);

    void setStatus(String key, CacheItem.CacheItemState status);

    void setProgress(String key, int progress);

    void setSaved(String key, boolean value);

    boolean isCached(String key);

    String getPath(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String url);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    void loadCache(String key);

    void mergeAndDeleteCache(String key);
}
