package com.allefen.atifaslam;

/** A stream server's status: listeners, bitrate and the song now playing. */
public class LookupResult {
    private static final LookupResult EMPTY = new LookupResult("");

    /** Stream status: non-zero when the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    LookupResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one result that stands for "nothing known"; callers compare with it by reference. */
    public static LookupResult empty() {
        return EMPTY;
    }

    /** The song now playing; "" when unknown. */
    public String getDescription() {
        return songTitle;
    }
}
