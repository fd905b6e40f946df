package com.daltavik.gematakbiridulfitrioffline;

/**
 * One entry of the audio cache index.
 */
public class CacheItem {
    public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** True once the file at fileName holds the whole track. */
    public boolean saved;
    public CacheItemState state = CacheItemState.NONE;
    /** Full path of the cached file, or null before a download was started. */
    public String fileName;
    /** The resume position. */
    public int progress;

    /**
     * A new entry with nothing cached, for keys that are not in the index.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.saved = saved;
        item.state = state;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
