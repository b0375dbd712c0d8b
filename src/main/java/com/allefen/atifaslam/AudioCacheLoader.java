/*
 * Handles intents one at a time on IntentService's worker thread and reports the outcome as a
 * broadcast whose action is a fixed prefix plus FILE_NOT_FOUND, LOADED or ERROR.
 */
package com.allefen.atifaslam;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME from app-private storage into a new map and
 * registers it (AudioCacheService.register) before reporting LOADED. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");
        // The reply carries the file name and the merge flag (false when absent), so a receiver
        // can tell which file and which mode it answers.
        Intent result = new Intent().putExtra("com.allefen.atifaslam.extra.FILENAME", fileName)
                .putExtra("com.allefen.atifaslam.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.allefen.atifaslam.extra.MERGE_AND_DELETE", false));
        String prefix = "com.allefen.atifaslam.AudioCacheLoader.broadcast.";
        try {
            // A missing name goes to the ERROR broadcast rather than FILE_NOT_FOUND.
            if (fileName == null) throw new IOException("No cache file named");
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                AudioCacheSaver.send(this, prefix + "FILE_NOT_FOUND", result);
                return;
            }
            // A malformed file comes out of readFrom as an IOException, because JSON errors are
            // wrapped, so nothing is registered.
            AudioCacheService.register(fileName, AudioCacheMap.readFrom(file));
            AudioCacheSaver.send(this, prefix + "LOADED", result);
        } catch (IOException | IllegalArgumentException e) {
            // The error broadcast also carries the exception's message, which may be null.
            AudioCacheSaver.send(this, prefix + "ERROR",
                    result.putExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
}
