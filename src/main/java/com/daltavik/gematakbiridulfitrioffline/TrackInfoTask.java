/*
 * Reads the tags of an asset on a background thread. The descriptor's offset and length point
 * MediaMetadataRetriever at the asset's bytes, the inherited readTags builds the result, and the
 * descriptor is closed in every case.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset through its file descriptor.
 */
public class TrackInfoTask extends MetadataTask<AssetFileDescriptor> {
    public TrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects gives a null result.
            return null;
        } finally {
            try {
                afd.close();
            } catch (Exception e) {
                // Already closed
            }
        }
    }
}
