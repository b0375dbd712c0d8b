/*
 * Key-based view of the download cache: entries are addressed by download key, and each entry's
 * status, size and completion are set separately.
 */
package com.allefen.atifaslam;

import android.app.PendingIntent;

/** What the screens may ask of the download cache; implemented by AudioCacheService. */
public interface AudioCacheApi {
    /**
     * When autoplay is true, autoplayIntent goes with the request.
     */
    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean startDownload(String from);

    void cancelDownload(String from);

    void openCache(String fileName);

    void mergeAndDelete(String fileName);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemSize(String key, int size);

    void setItemComplete(String key, boolean isComplete);

    String getCachePath(String key);

    /**
     * Receives a status change together with the key it applies to.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
