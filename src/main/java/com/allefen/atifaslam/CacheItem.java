package com.allefen.atifaslam;

/** One entry of an AudioCacheMap: the state of a key's download and the name of its file in the cache directory. */
public class CacheItem {
    public boolean complete;
    public CacheState state = CacheState.NONE;
    /** Name of the cached file inside the cache directory, "" when none. */
    public String fileName = "";
    int size;

    /** A new item: NONE, not complete, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** READY means idle: cached, or after a delete. The names go into broadcasts and the cache file. */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED }
}
