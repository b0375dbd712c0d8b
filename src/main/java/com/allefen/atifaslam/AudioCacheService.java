/*
 * Keeps a map of cached audio downloads keyed by source URI, tied to a named cache file, and
 * coordinates the helper services that fill, persist and reload that map. Work goes out as
 * explicit service intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Their outcomes come back as local broadcasts, handled by four inner receivers
 * registered in onCreate. Callers drive it through the AudioCacheApi methods or start-command
 * actions and hear results as local broadcasts. A static registry pairs cache file names with map
 * instances, a counter of active downloads decides when the foreground notification is dropped,
 * and timestamps decide whether the map still needs a save.
 */
package com.allefen.atifaslam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.allefen.atifaslam.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, through onStartCommand actions, and as a bound one, through the
 * AudioCacheApi methods on the object its binder wraps. LocalBroadcastManager delivers to the
 * inner receivers on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    //region Fields
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of the same name, and
     * the saver receiver ignores results for any other name. It is null until onCreate sets it to
     * empty.
     */
    private String savingFilename;
    /**
     * Same role for the load in flight: startLoader skips a name equal to it, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR results count only when they match it.
     */
    private String loadingFilename;
    /**
     * A name to load once the current save ends. Each counted saver result starts a loader for it
     * when it is non-empty, and startLoader clears it when it is the name being loaded.
     */
    private String nextFilename = "";
    /**
     * URIs handed to the downloader whose outcome has not yet been counted. It is set to null
     * whenever it empties, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Start time of the last save that reported SAVED; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Time at which startSaver launched the current save; copied into lastSaveTime only on
     * success.
     */
    private long saveStartTime;
    /**
     * Stamped by every status change and by each completed load; a value newer than lastSaveTime
     * means the map needs saving.
     */
    private long lastChangeTime;
    /**
     * Downloads holding the foreground state. Each release decrements it and clamps it at zero; on
     * reaching zero it saves if changed and stops the foreground notification.
     */
    private int activeDownloads;
    /**
     * Assigned in onCreate. Every broadcast and receiver registration goes through it, so none of
     * them can run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so progress updates change the text
     * and bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Handed to each map this service uses. A successful delete becomes a DELETED broadcast
     * carrying the key and path; a failed one becomes an ERROR broadcast with a message naming the
     * path.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean successful) {
            if(successful) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. It is replaced when another cache is selected or a merge completes, and set
     * to null in onDestroy, after which the API methods return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener statusListener;
    /**
     * Static, so it outlives any one service instance; created on the first register call and
     * keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> registry;
    //endregion

    //region Interface and Listeners
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.allefen.atifaslam.extra.STATUS", status.name());
            broadcast.putExtra("com.allefen.atifaslam.extra.FILE", key);
            localBroadcast.sendBroadcast(broadcast);
            if(statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };
    //endregion

    public static void register(String fileName, AudioCacheMap map)
    {
        if(fileName == null)
            return;

        if(fileName.length() <= 0)
            return;

        if(registry==null)
            registry = new ConcurrentHashMap<>();

        if(registry==null)
            return;

        if(map != null)
            registry.put(fileName, map);
        else
            registry.remove(fileName);
    }

    /**
     * Returns the registered map for fileName, or null for a null or empty name, before any
     * register call, or when nothing is registered under that name.
     */
    public static AudioCacheMap lookup(String fileName)
    {
        if(fileName==null)
        {
            return null;
        }

        if(fileName.length() <= 0) {
            return null;
        }

        if(registry==null)
        {
            return null;
        }

        return registry.get(fileName);
    }

    /**
     * Starts a save of the active map under currentFilename only when a change is newer than the
     * last completed save; startSaver then drops it if currentFilename is empty.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records in private preferences, under "notfound_" plus the name, that a cache file is gone;
     * mergeAndDelete reads the same key and skips such names. apply writes the change in the
     * background.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if(fileName == null)
        {
            return;
        }

        if(fileName.length() <= 0)
        {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }


    /**
     * Saves map under fileName through AudioCacheSaver, started as a foreground service via
     * ContextCompat. A null or empty name, a null map, or a name whose save is already in flight
     * makes this a no-op, so such a request is dropped rather than queued. The map is registered
     * under the name first, and the start time is kept for the SAVED handler.
     */
    private void startSaver(String fileName, AudioCacheMap map)
    {
        if(fileName == null)
        {
            return;
        }

        if(fileName.length() <= 0)
        {
            return;
        }

        if(map == null)
        {
            return;
        }

        if(fileName.equals(savingFilename))
        {
            return;
        }

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        register(fileName, map);
        saveIntent.putExtra("com.allefen.atifaslam.extra.FILENAME", fileName);
        savingFilename = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes fileName the active cache. With mergeCurrent true, entries already in the active map
     * are carried over. They become the new map's starting content when a load is needed, or are
     * merged into an already registered map.
     */
    private void selectCache(String fileName, boolean mergeCurrent)
    {
        // Only a name with no registered map gets a loader run, and a fresh empty map unless the
        // current one is to be merged. The LOADED handler later calls selectCache again for the
        // same name, which then takes the registered branch and merges it.
        AudioCacheMap map = lookup(fileName);
        if(map==null)
        {
            if(!mergeCurrent || cacheMap == null)
                cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusCallback;
            register(fileName, cacheMap);
            startLoader(fileName);
        }
        else
        {
            // A registered map may point its callbacks elsewhere or nowhere; these lines route its
            // deletes and status changes to this service.
            map.deleteListener = mapListener;
            map.statusListener = statusCallback;
            // Merging is skipped when the registered map is already the active one, so a map is
            // never merged into itself.
            if(mergeCurrent && cacheMap != null && map != cacheMap)
            {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        // Set in both branches, so when the loader later reports LOADED for this name, the handler
        // finds it equal to currentFilename and accepts it.
        currentFilename = fileName;
    }
    //region Helper Methods

    private boolean hasUnsavedChanges()
    {
        if(lastChangeTime > lastSaveTime)
            return true;

        return false;
    }

    /**
     * Creates the builder lazily on the "audio_cache" channel set up in onCreate. It is ongoing
     * and alert-once, so it cannot be swiped away and repeated progress updates do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder==null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the active map under fileName; used both for explicit saves and for the save made
     * before switching caches.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * An ArraySet holds each URI at most once, so adding a URI that is already pending changes
     * nothing.
     */
    private void addPendingDownload(String pending)
    {
        if(pendingDownloads==null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(pending);
    }

    /**
     * ERROR broadcast with an empty FILE and no message, used when no specific key or message is
     * known.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.allefen.atifaslam.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Starts AudioCacheLoader for fileName unless the name is null, empty or already loading; the
     * result arrives through the loader receiver. A name queued in nextFilename is cleared once
     * its load starts.
     */
    final void startLoader(String fileName)
    {
        if(fileName == null)
            return;

        if(fileName.length() <= 0)
            return;

        if(fileName.equals(loadingFilename))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.allefen.atifaslam.extra.FILENAME", fileName);
        loadingFilename = fileName;
        startService(loaderIntent);

        if(fileName.equals(nextFilename))
            nextFilename = "";
    }
    //endregion

    //region Local Broadcasts
    final void broadcastDownloaded(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.allefen.atifaslam.extra.FROM_URI", key);
        broadcast.putExtra("com.allefen.atifaslam.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.allefen.atifaslam.extra.FROM_URI", key);
        broadcast.putExtra("com.allefen.atifaslam.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Unlike broadcastError, names the key in FILE and adds a readable message.
     */
    final void broadcastErrorFor(String key, String msg)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE", msg);
        broadcast.putExtra("com.allefen.atifaslam.extra.FILE", key);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Sent after a load has been selected or merged in, carrying the cache file name.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.allefen.atifaslam.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Shared by saver and loader cancellations, so listeners cannot tell from this broadcast alone
     * which kind was cancelled.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.allefen.atifaslam.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(broadcast);
    }


    /**
     * False for a null URI, and false when no download is pending.
     */
    final boolean isPending(String uri)
    {
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }
    //endregion

    //region Service Lifecycle Overrides
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this service; callers reach the AudioCacheApi
        // methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any broadcast is sent.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, notifications need a channel. The low-importance "audio_cache"
        // channel created here is the one getNotificationBuilder targets; it is hidden on the lock
        // screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already builds a map, so this only replaces a null map or the
        // shared EMPTY instance, which must not receive this service's entries.
        if(cacheMap==null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so registration and removal stay paired.
        if (downloaderReceiver == null) {
            IntentFilter DownloaderFilter = new IntentFilter("com.allefen.atifaslam.FileDownloader.broadcast.DOWNLOADED");
            DownloaderFilter.addAction("com.allefen.atifaslam.FileDownloader.broadcast.DOWNLOADING");
            DownloaderFilter.addAction("com.allefen.atifaslam.FileDownloader.broadcast.PROGRESS");
            DownloaderFilter.addAction("com.allefen.atifaslam.FileDownloader.broadcast.CANCELLED");
            DownloaderFilter.addAction("com.allefen.atifaslam.FileDownloader.broadcast.ERROR");
            DownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, DownloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter SaverFilter = new IntentFilter("com.allefen.atifaslam.AudioCacheSaver.broadcast.SAVED");
            SaverFilter.addAction("com.allefen.atifaslam.AudioCacheSaver.broadcast.CANCELLED");
            SaverFilter.addAction("com.allefen.atifaslam.AudioCacheSaver.broadcast.ERROR");
            SaverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, SaverFilter);
                // Starting from empty rather than null means "no save in flight" is always the
                // empty string in the name checks.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter LoaderFilter = new IntentFilter("com.allefen.atifaslam.AudioCacheLoader.broadcast.LOADED");
            LoaderFilter.addAction("com.allefen.atifaslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            LoaderFilter.addAction("com.allefen.atifaslam.AudioCacheLoader.broadcast.CANCELLED");
            LoaderFilter.addAction("com.allefen.atifaslam.AudioCacheLoader.broadcast.ERROR");
            LoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, LoaderFilter);
                loadingFilename = "";
            }

        }

        // Receives results of the metadata updates sent for downloads that finished under a cache
        // file other than the open one.
        if(updaterReceiver == null)
        {
            IntentFilter UpdaterFilter = new IntentFilter("com.allefen.atifaslam.AudioCacheUpdater.broadcast.SAVED");
            UpdaterFilter.addAction("com.allefen.atifaslam.AudioCacheUpdater.broadcast.CANCELLED");
            UpdaterFilter.addAction("com.allefen.atifaslam.AudioCacheUpdater.broadcast.ERROR");
            UpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                localBroadcast.registerReceiver(updaterReceiver, UpdaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results arriving during teardown no longer reach this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename="";
        }

        if(loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This save starts after the saver receiver is gone and savingFilename is reset. It
        // therefore runs even if a save of that name is in flight, and its result is not handled
        // by this instance.
        saveIfChanged();

        // Detaching the callbacks keeps a map still held in the static registry from calling into
        // the destroyed service.
        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. Because the return value is START_NOT_STICKY,
        // the system does not restart the service with a null intent after killing it.
        String action = intent.getAction();

        // START only brings the service up; its setup happens in onCreate.
        if (action.equals("com.allefen.atifaslam.AudioCache.action.START")) {
        }
        else if (action.equals("com.allefen.atifaslam.AudioCache.action.SAVE_CACHE")) {
            String extra = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");
            String fileName;

            // When FILENAME is missing or empty, the open cache's name is used. If that is empty
            // too, the null or empty extra reaches startSaver, which ignores it.
            if(extra!=null && extra.length() > 0) {
                fileName = extra;
            }
            else {
                if(currentFilename != null && currentFilename.length() > 0)
                    fileName = currentFilename;
                else
                    fileName = extra;
            }

            // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true;
            // otherwise it always starts, subject to startSaver's checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.allefen.atifaslam.extra.ONLY_IF_CHANGED", false);

            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.allefen.atifaslam.AudioCache.action.LOAD_CACHE"))
        {
            // Uses the same name fallback as SAVE_CACHE; a load already running for the name
            // suppresses a new one in startLoader.
            String extra = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");
            String fileName;

            if(extra!=null && extra.length() > 0) {
                fileName = extra;
            }
            else {
                if(currentFilename != null && currentFilename.length() > 0)
                    fileName = currentFilename;
                else
                    fileName = extra;
            }

            startLoader(fileName);
        }
        else if (action.equals("com.allefen.atifaslam.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.allefen.atifaslam.AudioCache.action.DOWNLOAD")) {
            // Forwards the download extras to download; the boolean result is not reported back to
            // the sender.
            String from = intent.getStringExtra("com.allefen.atifaslam.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.allefen.atifaslam.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.allefen.atifaslam.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.allefen.atifaslam.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.allefen.atifaslam.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.allefen.atifaslam.extra.FROM_URI");
            delete(from);
        }
        // The service is not recreated after the system kills it, so unfinished work must be
        // requested again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }
    //endregion

    //region Public Interface Methods

    @Override
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a pending URI returns before the counter is touched, so repeated
        // calls do not count one URI twice.
        if(isPending(from))
        {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every call past the pending check counts one active download and enters the foreground
        // state. The early returns when the file is already cached or nothing is downloaded
        // release it again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if(cacheMap != null)
        {
            if (from != null && (from.length() > 0)) {

                // Taken only when the map says the URI is cached and the file still exists. A
                // cached entry whose file is gone, or a request with overwrite set, falls through
                // to a fresh download.
                if(!overwrite && cacheMap.isCached(from))
                {
                    String oldPath = cacheMap.getPath(from);
                    if(new File(oldPath).exists()) {
                        cacheMap.setStatus(from, CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.allefen.atifaslam.extra.FROM_URI", from);
                        broadcast.putExtra("com.allefen.atifaslam.extra.TO_PATH", oldPath);
                        localBroadcast.sendBroadcast(broadcast);
                        if (autoplay && autoplayIntent != null) {
                            // A cancelled PendingIntent is ignored.
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                        activeDownloads--;
                        // This early release also saves if changed, since setStatus(READY) may
                        // have stamped a change.
                        if (activeDownloads <= 0) { activeDownloads = 0; saveIfChanged(); stopForeground(true); }
                        return true;
                    }
                }
                // With caching off, the request falls through to the final release and returns
                // false.
                if (CacheSettings.isEnabled()) {
                    cacheMap.setStatus(from, CacheState.QUEUED);
                    File directory = new File(cacheMap.getDirectory());
                    // The cache directory is created if it is missing; the result of mkdirs is not
                    // checked.
                    directory.mkdirs();
                    // The new path is stored in the map before the downloader starts, so the entry
                    // and the downloader's TO_PATH agree.
                    String filePath = cacheMap.createPath(from);
                    cacheMap.setPath(from, filePath);

                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.allefen.atifaslam.extra.FROM_URI", from);
                    downloaderIntent.putExtra("com.allefen.atifaslam.extra.TO_PATH", cacheMap.getPath(from));

                    downloaderIntent.putExtra("com.allefen.atifaslam.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", autoplay);
                    // The downloader receiver reads the same extra from downloader broadcasts and
                    // compares it with currentFilename to tell whether a job belongs to the open
                    // cache.
                    downloaderIntent.putExtra(
                            "com.allefen.atifaslam.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloaderIntent.putExtra("com.allefen.atifaslam.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null)
                        downloaderIntent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                    downloaderIntent.putExtra("com.allefen.atifaslam.extra.OVERWRITE", overwrite);

                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra(
                            "com.allefen.atifaslam.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                    startService(downloaderIntent);
                    // The URI is marked pending after the service start. The increment stays held
                    // until a downloader or updater result for it releases it.
                    addPendingDownload(from);
                    return true;
                }
            }
        }
        // Reached for a null map, a null or empty URI, or caching off. The increment is undone
        // here without a save.
        activeDownloads--;
        if (activeDownloads <= 0) { activeDownloads = 0; stopForeground(true); }
        return false;
    }

    @Override
    public final boolean startDownload(String from) {
        // A plain download with no overwrite and no autoplay.
        return download(from, false, false, null);
    }

    /**
     * Asks FileDownloader to cancel only entries that are QUEUED or DOWNLOADING in the active map.
     * Status and counter change later, when the CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(String from) {
        if(cacheMap != null)
        {
            if(from != null && (from.length() > 0)) {
                CacheState state = cacheMap.getStatus(from);
                if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent(
                            "com.allefen.atifaslam.FileDownloader.action.CANCEL", null, getApplicationContext(),
                            FileDownloader.class);
                    cancelIntent.putExtra(
                            "com.allefen.atifaslam.extra.FROM_URI", from);
                    cancelIntent.putExtra(
                            "com.allefen.atifaslam.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.allefen.atifaslam.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Switches the active cache to fileName, which must not be null. Reopening the open name does
     * nothing. With no cache open yet, the entries gathered so far are merged into the selected
     * cache; otherwise the open map is saved under its own name and the new one is selected
     * without merging.
     */
    @Override
    public final void openCache(String fileName) {
        if(fileName.length() <= 0)
        {
            return;
        }

        if(cacheMap != null) {
            if (fileName.equals(currentFilename))
            {
                return;
            }

            if(currentFilename == null || currentFilename.length() <= 0) {
                selectCache(fileName, true);
                return;
            }

            register(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        selectCache(fileName, false);
    }

    /**
     * Asks AudioCacheLoader to load fileName with MERGE_AND_DELETE. The loader receiver then
     * merges the open map into the loaded one, makes the result active under the open name and
     * deletes the file. Names flagged by markNotFound and the open name are skipped, this load is
     * not tracked in loadingFilename, and fileName must not be null.
     */
    @Override
    public final void mergeAndDelete(String fileName)
    {
        if(fileName.length() <= 0)
        {
            return;
        }

        boolean notFound = false;
        if(fileName.length() > 0)
        {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if(preferences != null)
            {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }

        if(notFound)
            return;

        if(fileName.equals(currentFilename))
        {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.allefen.atifaslam.extra.FILENAME", fileName);
        loaderIntent.putExtra("com.allefen.atifaslam.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }

    /**
     * Returns true whenever the key is cached in the active map with caching enabled, even if the
     * path is empty or the file is already gone; otherwise returns false. An existing file is
     * removed by a FileDeleteTask, and the map entry is reset only once that task reports success.
     */
    @Override
    public final boolean delete(String key) {
        if(cacheMap != null)
        {
            if(key != null && (key.length() > 0) && CacheSettings.isEnabled() && cacheMap.isCached(key)) {
                String cachePath = cacheMap.getPath(key);
                if(cachePath != null && cachePath.length() > 0) {
                    File cacheFile = new File(cachePath);
                    if(cacheFile.exists()) {

                        // The callback runs after the task finishes and updates whichever map is
                        // active at that time.
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean successful) {
                                        if(successful) {
                                            cacheMap.setComplete(key, false);
                                            cacheMap.setStatus(key, CacheState.READY);
                                            broadcastDeleted(key, cachePath);
                                        }
                                        else
                                        {
                                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, cachePath));
                                        }
                                    }
                                });
                        task.execute(cachePath);
                        return true;
                    }
                    else
                    {
                        // A missing file needs no task: the entry is reset to incomplete and READY
                        // at once, without a DELETED broadcast.
                        cacheMap.setComplete(key, false);
                        cacheMap.setStatus(key, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors delegate to the active map and return empty or false defaults once onDestroy
     * has cleared it.
     */
    @Override
    public final CacheItem getItem(String key) {
        if(cacheMap != null)
            return cacheMap.getItem(key);

        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if(cacheMap != null)
            return cacheMap.hasItem(key);

        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if(cacheMap != null)
            return cacheMap.isCached(key);

        return false;
    }

    @Override
    public final void setItemStatus(String key, CacheState status) {
        if(cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final void setItemSize(String key, int size) {
        if(cacheMap != null)
            cacheMap.setSize(key, size);
    }

    @Override
    public final void setItemComplete(String key, boolean isComplete) {
        if(cacheMap != null)
            cacheMap.setComplete(key, isComplete);
    }

    /**
     * Returns an empty string when no map is active.
     */
    @Override
    public final String getCachePath(String key) {
        if(cacheMap != null)
            return cacheMap.getPath(key);

        return "";
    }
    //endregion

    //region Internal Receivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioFilename = intent.getStringExtra(
                    "com.allefen.atifaslam.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing.
            boolean isCurrent = (audioFilename != null && audioFilename.equals(currentFilename));

            if ("com.allefen.atifaslam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.allefen.atifaslam.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrent || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.allefen.atifaslam.extra.TO_PATH");
                        // The key is added to pending here as well, so later results for it pass
                        // isPending.
                        cacheMap.setStatus(key, CacheState.DOWNLOADING);
                        addPendingDownload(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.allefen.atifaslam.extra.FROM_URI", key);
                        broadcast.putExtra("com.allefen.atifaslam.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(broadcast);
                    }
                }
            }
            // Marks the entry complete and DOWNLOADED, sends autoplay if asked, clears the key
            // from pending, rebroadcasts, and may release the counter.
            if ("com.allefen.atifaslam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.allefen.atifaslam.extra.FROM_URI");
                boolean shouldReleaseLock = false;

                if(key != null && key.length() > 0) {

                    if(isCurrent || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.allefen.atifaslam.extra.TO_PATH");
                        cacheMap.setComplete(key, true);
                        cacheMap.setStatus(key, CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.allefen.atifaslam.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.allefen.atifaslam.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // The release decision is taken before the key leaves pending below;
                        // reversing the order would make isPending false and skip the release.
                        if(isCurrent || isPending(key))
                        {
                            shouldReleaseLock = true;
                        }

                        // Emptying the set resets it to null, matching the state before any
                        // download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        if(shouldReleaseLock)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    //Update meta data if the file is not current.
                    if (!isCurrent) {
                        // For a job started under another cache file, AudioCacheUpdater receives
                        // all extras of this broadcast plus the file name, key and path, and its
                        // result comes back to the updater receiver. This runs whether or not the
                        // active map held the key.
                        String path = intent.getStringExtra("com.allefen.atifaslam.extra.TO_PATH");

                        if(audioFilename != null && !audioFilename.isEmpty()) {
                            if(key != null && !key.isEmpty()) {
                                if(path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent(
                                            "com.allefen.atifaslam.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);

                                    if (intent != null)
                                        updaterIntent.putExtras(intent.getExtras());

                                    updaterIntent.putExtra(
                                            "com.allefen.atifaslam.extra.AUDIO_CACHE_FILENAME", audioFilename);
                                    updaterIntent.putExtra("com.allefen.atifaslam.extra.KEY", key);
                                    updaterIntent.putExtra("com.allefen.atifaslam.extra.PATH", path);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.allefen.atifaslam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.allefen.atifaslam.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if(isCurrent || cacheMap.hasItem(key)) {
                        // Both default to zero when missing. With a zero maximum and a determinate
                        // bar, the notification shows no progress bar.
                        long progress = intent.getLongExtra("com.allefen.atifaslam.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.allefen.atifaslam.extra.TOTAL_BYTES", 0);

                        String title = intent.getStringExtra("com.allefen.atifaslam.extra.TO_PATH");
                        if (title == null)
                            title = "";
                        else {
                            // The title is the file name after the last '/' or, failing that, the
                            // last '\'. For example, "/cache/audio/track.mp3" becomes "track.mp3".
                            int slashIndex = title.lastIndexOf('/');
                            if (slashIndex < 0)
                                slashIndex = title.lastIndexOf('\\');

                            if (slashIndex >= 0)
                                title = title.substring(slashIndex + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as the startForeground notification, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.allefen.atifaslam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.allefen.atifaslam.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if(isCurrent || cacheMap.hasItem(key))
                    {
                        cacheMap.setStatus(key, CacheState.CANCELLED);
                        boolean shouldReleaseLock = false;

                        // Only a job of the open cache or a pending URI gives back an increment,
                        // and its key leaves pending in the same step.
                        if(isCurrent || isPending(key))
                        {
                            shouldReleaseLock = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        if(shouldReleaseLock)
                        {
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.allefen.atifaslam.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.allefen.atifaslam.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if(isCurrent || cacheMap.hasItem(key))
                    {
                        // The status becomes ERROR. The rebroadcast carries the downloader's
                        // message when there is one; otherwise broadcastError sends one without a
                        // message or key.
                        cacheMap.setStatus(key, CacheState.ERROR);
                        String message = intent.getStringExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE");
                        if(message!=null && message.length() > 0)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE", message).putExtra("com.allefen.atifaslam.extra.FILE", key);
                            localBroadcast.sendBroadcast(broadcast);
                        }
                        else
                        {
                            broadcastError();
                        }

                        boolean shouldReleaseLock = false;

                        // Same release rule as for CANCELLED.
                        if(isCurrent || isPending(key))
                        {
                            shouldReleaseLock = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        if(shouldReleaseLock)
                        {
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result for savingFilename counts; results for other
     * names are ignored. Each counted result clears savingFilename and starts the loader for a
     * queued nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.allefen.atifaslam.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename))
                {
                    // lastSaveTime is the time the save started, so a change recorded while it
                    // ran still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.allefen.atifaslam.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.allefen.atifaslam.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(broadcast);

                    savingFilename = "";
                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if("com.allefen.atifaslam.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                String fileName = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename))
                {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if("com.allefen.atifaslam.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename))
                {
                    // A failed save likewise leaves the changes unsaved; the ERROR broadcast
                    // carries no file name.
                    broadcastError();
                    savingFilename = "";
                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, told apart by MERGE_AND_DELETE: a plain load
     * of the open cache, or a merge of another cache file into it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.allefen.atifaslam.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");

                if(fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.allefen.atifaslam.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // A merge load is applied only if its name is not the open one and the
                        // loader's map is found in the registry; otherwise nothing happens.
                        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
                            AudioCacheMap map = lookup(fileName);
                            if(map != null) {
                                if(map != null)
                                {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusCallback;

                                    // The open map's entries are merged into the loaded map, which
                                    // becomes active and is registered under the open cache's
                                    // name. The next save therefore writes the combined entries to
                                    // that file.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                }
                                register(currentFilename, cacheMap);

                                // The merged file lives in the app's private files directory, and
                                // it is deleted in the background when present.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();

                                if(file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onResult(boolean successful) {
                                                    // the merged file's deletion result is not used
                                                }
                                            });
                                    task.execute(path);
                                }
                                // Flagging the name as not found and dropping its registry entry
                                // keep mergeAndDelete from loading it again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && registry != null) {
                                    registry.remove(fileName);
                                }

                                // Stamping a change makes hasUnsavedChanges true, so the combined
                                // map is saved later.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else {
                        // A plain load counts only for the name that is still open, and a load for
                        // a cache that has since been left is ignored. selectCache now finds the
                        // registered map and merges into it the entries gathered during the load.
                        if (fileName.equals(currentFilename))
                        {
                            selectCache(fileName, true);
                            if(fileName.equals(nextFilename))
                                nextFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFilename = "";
                        }
                    }
                }

            }
            else if("com.allefen.atifaslam.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");

                if(fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }
            else if("com.allefen.atifaslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.allefen.atifaslam.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so mergeAndDelete skips it next time, with no
                // broadcast. A missing plain load counts as an error only when it matches the load
                // in flight.
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);

                }
                else {
                    if(fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if("com.allefen.atifaslam.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.allefen.atifaslam.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.allefen.atifaslam.extra.MERGE_AND_DELETE", false);

                // Errors during a merge load are dropped without a broadcast.
                if(!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under a cache file other than
     * the open one. A URI still pending here gives back its active-download increment; that
     * happens when the active map lacked the key, because the downloader receiver then left it
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.allefen.atifaslam.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.allefen.atifaslam.extra.KEY");

                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.allefen.atifaslam.extra.PATH");
                    // Autoplay is sent only after the other cache file's record has been updated.
                    if (intent.getBooleanExtra("com.allefen.atifaslam.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.allefen.atifaslam.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Example: a download queued under cache A finishes after B was opened. If B's
                    // map lacks the key, the downloader receiver neither released nor removed it,
                    // so this branch removes it, broadcasts DOWNLOADED and releases. If B's map
                    // has the key, that receiver already did so, and the else branch sends
                    // DOWNLOADED again.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.allefen.atifaslam.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancelled or failed updates broadcast nothing; they only release a URI that is
                // still pending.
                String key = intent.getStringExtra("com.allefen.atifaslam.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.allefen.atifaslam.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.allefen.atifaslam.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    //endregion


}
