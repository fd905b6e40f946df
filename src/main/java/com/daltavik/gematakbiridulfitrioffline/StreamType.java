package com.daltavik.gematakbiridulfitrioffline;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum StreamType {
    STREAM, DOWNLOAD
}
