/*
 * Handles one SET_DOWNLOADED request on the worker thread. It takes the named cache map,
 * preferring the one registered in memory, then one read from the app-private file, then a new
 * empty one. It marks the key complete and DOWNLOADED with the given path, writes the map back to
 * that file, and reports SAVED or ERROR as a local broadcast. It stays in the foreground with the
 * shared worker notification, under an id one above AudioCacheSaver's.
 */
package com.allefen.atifaslam;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY complete and DOWNLOADED with the file PATH in the cache named by
 * AUDIO_CACHE_FILENAME (its registered map, else its file) and saves that cache file. Its
 * broadcasts echo every input extra. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.workerNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped silently, with no broadcast.
        if (!"com.allefen.atifaslam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.allefen.atifaslam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.allefen.atifaslam.extra.KEY");
        // Copying every input extra lets listeners match the reply to their request by KEY, PATH
        // or file name.
        Intent result = new Intent().putExtras(intent);
        try {
            if (fileName == null) throw new IOException("No cache file named");
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.lookup(fileName);
            // A registered map is changed in place, so its in-memory holders see the new entry
            // before the write below.
            if (map == null) map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            map.setComplete(key, true);
            map.setPath(key, intent.getStringExtra("com.allefen.atifaslam.extra.PATH"));
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            AudioCacheSaver.send(this, "com.allefen.atifaslam.AudioCacheUpdater.broadcast.SAVED", result);
        } catch (IOException | IllegalArgumentException e) {
            AudioCacheSaver.send(this, "com.allefen.atifaslam.AudioCacheUpdater.broadcast.ERROR",
                    result.putExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
}
