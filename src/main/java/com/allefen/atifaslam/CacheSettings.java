package com.allefen.atifaslam;

/** Cache settings; the app offers no setting for them, so they are fixed. */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Caching is on. */
    public static boolean isEnabled() {
        return true;
    }

    /** QUEUED downloads are not started without asking. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
