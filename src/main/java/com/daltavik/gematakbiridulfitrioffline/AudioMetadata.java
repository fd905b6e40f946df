package com.daltavik.gematakbiridulfitrioffline;

/**
 * Tags read from an audio file. Missing tags are empty strings.
 */
public class AudioMetadata {
    public String title = "";
    public String album = "";
    public String artist = "";
    public String year = "";
}
