/*
 * Runs playlist work off the main thread. Load intents read a stored playlist from a file, expand
 * intents build a new playlist from string-array resources plus the current playlist's metadata,
 * and save intents write the current playlist to a file. Each step writes a status both to a field
 * and to private SharedPreferences, so the static helpers can report it from any ContextWrapper
 * without a service instance. Results go out as local broadcasts, and a loaded or expanded
 * playlist becomes the static current playlist. A cancel intent, seen in onStartCommand, flags the
 * worker and stops the loader and builder.
 */
package com.allefen.atifaslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio384887_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built on this prefix, while the extra keys below use their
     * own literal prefix, so receivers must match these constants rather than rebuild the strings.
     */
    private static final String PACKAGE_PREFIX = "com.allefen.atifaslam.Audio384887.";
    static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.allefen.atifaslam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.allefen.atifaslam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Receivers filter on these names together with CATEGORY_DEFAULT, which every broadcast here
     * adds.
     */
    static final String BROADCAST = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    private static final String EXTRA_STATUS = "com.allefen.atifaslam.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives each service instance; the load and expand paths replace
     * it, and the save path and expand input read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    private static final String SHARED_PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, so a cancel always reaches the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio384887_PlaylistManager() {
        super("Audio384887_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     * A maximum age of 0 means the stored playlist is used however old it is.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class target delivers the intent to this service, and the action selects
        // the load branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio384887_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading is cancelled, fails, is too old or throws.
     * The current time is taken before the load, so age is measured from when loading began; for
     * example, maxAgeMillis 86400000 and a timestamp two days earlier gives age 172800000, which
     * is over the limit, so the status becomes STALE. A timestamp later than now (negative age) is
     * also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistStore != null) {
            PlaylistStatus errorStatus = null;
            try {
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // On cancel or failure the method returns without setting a status, leaving
                // whatever onHandleIntent set before the call.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return result;
                }
                long age = now - playlistStore.timestamp;
                if (maxAgeMillis > 0 && (age <0 || age > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = playlistStore.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(errorStatus);
        }
        return result;
    }

    /**
     * Reads the persisted status so callers outside the service can check progress; with no stored
     * value it returns UNKNOWN. The stored string goes through valueOf, so it must be the name of
     * a PlaylistStatus constant or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SHARED_PREF_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before touching storage. Otherwise it wraps the playlist in a new loader, kept in
     * playlistStore so a cancel can reach it, and broadcasts the filename once the save completes.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the field before persisting, so a broadcastError that follows reports this status.
     * commit() writes synchronously, so the static readers see the new value as soon as this
     * returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra always comes from the current field, so callers set the failure status
     * first. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because the broadcast methods use broadcastManager and onHandleIntent runs only
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the write can finish; otherwise
        // an active load or save is switched to cancel mode. A builder that is running or pending
        // is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @param intent the value passed to {@link
     * android.app.Service#startService(Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86400000 ms, which is 24 × 60 × 60 × 1000,
                // one day. The load intent from createLoadIntent passes 0 instead, which turns off
                // the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns, so a cancel that arrived during loading is
                // reported as CANCELLED_LOADING even if a playlist was produced.
                if (cancelRequested
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio384887_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        Audio384887_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio384887_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Expansion needs an existing current playlist; its id, title and metadata carry
                // over to the new one. Without it the branch ends with ERROR_EXPANDING.
                Playlist playlistCopy = Audio384887_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                if (playlistCopy != null) {
                    playlistId = playlistCopy.id;
                    // Each of the four array resource ids defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so the expand
                    // intent must supply all four.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null filename with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Audio384887_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (cancelRequested) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlistCopy != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(playlistCopy.id, playlistCopy.title);
                        if (expander != null) {
                            // The four arrays are passed to addTracks together. Metadata is copied
                            // from the current playlist before build, so the expanded playlist
                            // keeps the same description, artwork, category, options and owner
                            // class.
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlistCopy.description;
                            expander.artworkUri = playlistCopy.artworkUri;
                            expander.category = playlistCopy.category;
                            expander.options = playlistCopy.options;
                            expander.ownerClassName = playlistCopy.ownerClassName;
                            newPlaylist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Covers a cancel that arrived while tracks were being added; in that case no
                // status EXPANDED and no broadcast follow.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, ahead of
                    // setCurrentPlaylist replacing it.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio384887_PlaylistManager.setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the expanded broadcast, so listeners get the new
                    // playlist before any SAVING or SAVED status.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save current playlist
                updateStatus(PlaylistStatus.SAVING);
                // The save path always writes the static current playlist; the intent supplies
                // only the filename.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio384887_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread as soon as the intent arrives, ahead of intents still
            // queued for the worker, so the flag and loader stop mode reach work already in
            // progress. stopSelf without a start id stops the service even if other intents are
            // queued, which leads to onDestroy.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // don't let it continue
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
