package com.daltavik.gematakbiridulfitrioffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's asset
 * folder; otherwise it is the track's URL.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry in the R.array.Audio*_track_types arrays. */
    public enum TrackType {
        ASSET, URL, SHOUTCAST, PODCAST;

        /** A live stream has no end and can't be cached. */
        public boolean isLive() {
            return this == SHOUTCAST;
        }

        /** Maps "asset", "url", "shoutcast" and "podcast" (any case); anything else is ASSET. */
        public static TrackType fromString(String text) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(text != null ? text.trim() : "")) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = "";
        this.artist = "";
        this.year = "";
        this.type = type;
    }

    /** An asset item with empty strings, for "no current item". */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A URL, a SHOUTcast stream or a podcast entry. */
    public boolean isRemote() {
        return !isAsset();
    }

    /** Only a remote track has a uri that means something outside the app. */
    public boolean hasShareableUri() {
        return isRemote();
    }

    /** The same track is the same uri. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    /** Null-safe {@link #isSameTrack}: two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = (type != null) ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
