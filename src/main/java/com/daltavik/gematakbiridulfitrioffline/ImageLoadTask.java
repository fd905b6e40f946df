/*
 * Reads a remote track's title, album, artist and year tags on a background thread; MetadataTask
 * hands them to the callback on the main thread.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its location.
 */
public class ImageLoadTask extends MetadataTask<String> {
    public ImageLoadTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
