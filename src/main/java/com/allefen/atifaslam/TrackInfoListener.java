package com.allefen.atifaslam;

public interface TrackInfoListener {
    /** On the main thread; {@code info} is never null (all fields null when the lookup failed). */
    void onTrackInfo(TrackInfo info);
}
