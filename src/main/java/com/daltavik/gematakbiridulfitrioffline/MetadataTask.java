package com.daltavik.gematakbiridulfitrioffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up what the track info dialog shows. The result is handed to the
 * callback on the main thread; a null result counts as an error.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
    /**
     * Receives the outcome of a metadata task. Each caller overrides only what it needs.
     */
    public interface Callback {
        default void onShoutcastReceived(ShoutcastInfo info) {
        }

        default void onMetadataReceived(AudioMetadata metadata) {
        }

        /** Called with a string resource id that describes the failure. */
        default void onError(int messageResId) {
        }

        /** Called with the server's reply (or null) and a negative error type before onError(int). */
        default void onError(String text, int errorType) {
        }
    }

    final Callback callback;
    /** The text kept with a failure, passed to onError(String, int). */
    String errorText;
    int errorType = -2;

    MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            callback.onShoutcastReceived((ShoutcastInfo) result);
        } else if (result instanceof AudioMetadata) {
            callback.onMetadataReceived((AudioMetadata) result);
        } else {
            callback.onError(errorText, errorType);
            callback.onError(R.string.unable_to_get_track_info);
        }
    }

    /** Reads the tags of a retriever whose data source is set, then releases it. */
    static AudioMetadata readTags(MediaMetadataRetriever retriever) {
        try {
            AudioMetadata metadata = new AudioMetadata();
            metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
