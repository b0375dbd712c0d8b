package com.allefen.atifaslam;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has one player, which streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
