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

import static com.allefen.atifaslam.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for managing playlists in a background thread.
 */
public class Audio385574_PlaylistManager extends IntentService {
    /**
     * Volatile fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, or the other way round.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives each service instance for as long as the process lives.
     * Load, expand and save all read or replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets up a newly constructed {@code PlaylistManager}.
     */
    public Audio385574_PlaylistManager() {
        // This name is given to the worker thread.
        super("Audio385574_PlaylistManager");
    }

    /* Factory methods to create intents to load, expand and save playlists */

    /**
     * Creates an intent to LOAD a playlist from a named file.
     * <p>
     * The intent carries the name of the file and a maximum age of 0,
     * which means the file is loaded regardless of its age.
     * </p>
     *
     * @param context used to set the context of the intent to {@code context}
     * @param playlistFileName the playlist file to load
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // The explicit component routes the intent only to this service.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio385574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // The 0L literal must stay a long. An int 0 would be stored as an Integer, getLongExtra
        // would then return its default, and the load would get the one-day limit instead of no
        // limit.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }


    /* Getters/setters */

    /**
     * Returns a prefix to use for keys with this class.
     *
     * @return {@code "com.allefen.atifaslam.Audio385574.PlaylistManager."}
     */
    public static String getKeyPrefix() {
        return (KEY_PREFIX);
    }

    /**
     * Returns the status stored in this service's SharedPreferences.
     *
     * @param context the context to be used to call {@link Context#getSharedPreferences}
     * @return the loaded status value (UNKNOWN if no value found in preferences)
     */
    static PlaylistStatus getStatus(ContextWrapper context ) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && (sharedPrefs.contains(KEY_STATUS))) {
            // The contains check keeps a missing key at UNKNOWN. valueOf throws
            // IllegalArgumentException if the stored string names no PlaylistStatus constant.
            currentStatus = 
                    PlaylistStatus.valueOf(
                            sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return (currentStatus);
    }

    /**
     * Returns the current playlist
     *
     * @return the {@link Playlist} that's currently loaded
     */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Sets the current playlist
     *
     * @param playlist the {@link Playlist} to make current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks whether a playlist is currently being expanded
     *
     * @param context the context used to read the stored status
     * @return {@code true} if status is {@code EXPANDING}
     * @see {@link #getStatus(ContextWrapper)}
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == EXPANDING);
    }

    /**
     * Checks whether a playlist is currently being loaded or expanded
     *
     * @param context the context used to read the stored status
     * @return {@code true} if status is {@code LOADING} or {@code EXPANDING}
     * @see {@link #getStatus(ContextWrapper)}
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == LOADING) || (status == EXPANDING);
    }

    /**
     * Checks whether a playlist is currently being saved or expanded
     *
     * @param context the context used to read the stored status
     * @return {@code true} if status is {@code SAVING} or {@code EXPANDING}
     * @see {@link #getStatus(ContextWrapper)}
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == SAVING) || (status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and used from the worker thread for every result broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader's stop mode is left alone, so a write in progress is
        // not switched to CANCEL when the service is destroyed. Loads, and an expansion that is
        // pending or running, are cancelled.
        if ((status != SAVING) && (playlistFile != null)
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
        }
        if ((playlistExpander != null)
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /* Workers: perform tasks in response to intents, and broadcast results */

    /**
     * The default {@code onHandleIntent()} method. Dispatches the intent to the appropriate handler.
     *
     * @param intent the intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent changes no status and broadcasts nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without an EXTRA_MAX_AGE extra, a file older than one day is treated as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY);
                // A null or empty name fails without creating a loader, giving ERROR_LOADING.
                if ((playlistFileName != null) && (!"".equals(playlistFileName))) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                    // The result is dropped if cancellation came from the service flag, the loader
                    // or the expander. currentPlaylist is then left as it was and an error is
                    // broadcast instead.
                    if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled())
                            && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent completedIntent = new Intent();
                                completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                completedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                                completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(completedIntent);
                            }
                        } else {
                            Intent completedIntent = new Intent();
                            completedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            completedIntent.putExtra(EXTRA_STATUS, status.name());
                            completedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcaster.sendBroadcast(completedIntent);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(EXPANDING);
                Resources resources;
                Playlist expandedPlaylist;
                // The static playlist is read once, so a change made by setCurrentPlaylist during
                // expansion does not affect this run.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied. An absent extra gives 0, which is
                    // not a valid resource id, so getStringArray throws
                    // Resources.NotFoundException.
                    int arrayFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int arrayTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int arrayDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int arrayTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, but savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(playlistFileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if ((playlist != null)
                            && ((resources = getResources()) != null)
                            && ((playlistExpander = new Playlist.PlaylistBuilder(
                                playlist.id, playlist.title)) != null)) {
                        String[] uris = resources.getStringArray(arrayFilesResId);
                        String[] titles = resources.getStringArray(arrayTitlesResId);
                        String[] descriptions = resources.getStringArray(arrayDescriptionsResId);
                        String[] trackTypes = resources.getStringArray(arrayTrackTypesResId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.album = playlist.album;
                        playlistExpander.artworkUri = playlist.artworkUri;
                        playlistExpander.ownerClassName = playlist.ownerClassName;
                        expandedPlaylist = playlistExpander
                                .addTracks(uris, titles, descriptions, trackTypes).build();
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation is checked again after build(). A cancelled expansion leaves
                    // currentPlaylist unchanged even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent completedIntent = new Intent();
                            completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            completedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(completedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and moves status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(SAVING);
                // Saves whatever playlist is current when this intent reaches the worker, not when
                // it was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST_TASKS.equals(action)) {
                // cancelling is done in onStartCommand()
            }
        }
    }

    /*
     * The default {@code onStartCommand} method. Handles a cancel intent by cancelling the
     * running tasks and stopping the service, then calls the super version, which queues
     * the intent for onHandleIntent().
     *
     * @param intent the intent to handle
     * @return super.onStartCommand(intent, flags, startId)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && ACTION_CANCEL_PLAYLIST_TASKS.equals(intent.getAction())) {
            // Cancel is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time on the worker thread. A cancel intent queued there would only
            // be seen after the running load or expand had finished. The volatile flags set here
            // are read by the worker while it is still busy.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /* Workers: perform tasks in response to intent actions */

    /**
     * Loads a playlist using {@link Playlist.PlaylistLoader}.
     * <p>
     * Creates a playlist from the named file only if the file could be read
     * and isn't too old.
     * </p>
     *
     * @param playlistFileName the name of the file to open
     * @param maxAge the maximum age in milliseconds of the file to open; 0 or less for no limit
     * @return the new {@link Playlist}, or null if none was loaded
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        Playlist playlist = null;
        try {
            playlistFile = new Playlist.PlaylistLoader();
            if (playlistFile != null) {
                // now is taken before the read, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = now - playlistFile.timestamp;
                    // maxAge of 0 or less means no age limit. A negative fileAge (timestamp later
                    // than now) counts as stale. With maxAge ONE_DAY = 86,400,000, a file written
                    // 25 hours earlier has fileAge 90,000,000, so it is STALE and null is
                    // returned.
                    if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return (playlist);
    }

    /**
     * Saves a playlist to the named file and broadcasts the result.
     *
     * @param playlist the playlist to save
     * @param playlistFileName the name of the file to write
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if ((playlist == null)
                || (playlistFileName == null)
                || ("".equals(playlistFileName))) {
            setStatus(ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(SAVING);
            // playlistFile now points at the writing loader, so a cancel from onStartCommand sets
            // CANCEL on this write.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            try {
                playlistFile.save(this, playlistFileName);
                setStatus(SAVED);
                Intent completedIntent = new Intent();
                completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcaster.sendBroadcast(completedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * Updates the status and saves it in this app's persistent storage.
     *
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read status,
        // not the stored preference.
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so getStatus from another
                // component sees the new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param playlistFileName the name of the failed file; only supplied if relevant
     * @param playlistId the id of the failed playlist; only supplied if relevant
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent completedIntent = new Intent();
        completedIntent.setAction(BROADCAST_ERROR);
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, since the broadcast carries the current field
        // value.
        completedIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            completedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(completedIntent);
    }
    
    /* Constants */
    
    private static final String KEY_PREFIX =
            "com.allefen.atifaslam.Audio385574.PlaylistManager.";
    private static final String SHARED_PREFS_NAME =
            "com.allefen.atifaslam.Audio385574.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_ =
            "com.allefen.atifaslam.Audio385574.PlaylistManager."
            + "action.";
    private static final String BROADCAST_ =
            "com.allefen.atifaslam.Audio385574.PlaylistManager."
            + "broadcast.";
    static final String ACTION_LOAD_PLAYLIST = ACTION_ + "LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_ + "EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_ + "SAVE";
    static final String ACTION_CANCEL_PLAYLIST_TASKS = ACTION_ + "CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";
    /**
     * Extra keys use a different prefix from actions and broadcasts. Receivers must use these
     * constants rather than building keys from KEY_PREFIX.
     */
    private static final String EXTRA_ = "com.allefen.atifaslam.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_ + "STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
    static final String EXTRA_MAX_AGE = EXTRA_ + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";
    /**
     * 86,400,000 ms. The int product fits below 2^31 before widening to long.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;
}
