/*
 * Answers the stream-type preference with one fixed value, whatever context is passed.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.content.Context;

public class PodcastPreferences {
    /**
     * Remote tracks are always streamed.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
