package com.allefen.atifaslam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under extra FILENAME (AudioCacheService.register) to that file in
 * app-private storage. Started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    static final int NOTIFICATION_ID = 0x0ac5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification the cache workers show while they run (channel of AudioCacheService). */
    static Notification workerNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Sends a local broadcast with CATEGORY_DEFAULT and the given extras. */
    static void send(Context context, String action, Intent extras) {
        Intent broadcast = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, workerNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");
        Intent result = new Intent().putExtra("com.allefen.atifaslam.extra.FILENAME", fileName);
        AudioCacheMap map = AudioCacheService.lookup(fileName);
        try {
            if (map == null) throw new IOException("No cache registered as " + fileName);
            map.writeTo(getFileStreamPath(fileName));
            send(this, "com.allefen.atifaslam.AudioCacheSaver.broadcast.SAVED", result);
        } catch (IOException | IllegalArgumentException e) {
            send(this, "com.allefen.atifaslam.AudioCacheSaver.broadcast.ERROR",
                    result.putExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
}
