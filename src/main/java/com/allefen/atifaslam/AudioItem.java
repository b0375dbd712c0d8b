package com.allefen.atifaslam;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
    /** How a track is played: a file with an end, or a live stream without one. */
    public enum TrackType {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The track-types word of the resources: {@code stream} is a live stream, anything else a file. */
        static TrackType of(String word) {
            return word != null && "stream".equalsIgnoreCase(word.trim()) ? LIVE_STREAM : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title, description, uri, artist, album, year;
    public TrackType type = TrackType.FILE;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared item with empty strings that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** An asset under the playlist's folder: no scheme and not an absolute path. */
    public boolean isAsset() {
        return uri != null && !uri.startsWith("/") && !uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    /** A track on a web server: it has a link worth sharing and can be downloaded. */
    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString(), description = in.readString(), uri = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
