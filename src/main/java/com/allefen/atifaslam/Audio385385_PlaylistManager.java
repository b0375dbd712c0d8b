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

//
// Background service that loads, expands and saves playlists. Results are reported through local
// broadcasts, and the current status is kept in shared prefs so clients can read it.
//
public class Audio385385_PlaylistManager extends IntentService {

    //
    // Constants that represent actions.
    //
    private static final String ACTION_LOAD = "com.allefen.atifaslam.Audio385385.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.allefen.atifaslam.Audio385385.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.allefen.atifaslam.Audio385385.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.allefen.atifaslam.Audio385385.PlaylistManager.action.CANCEL";

    //
    // Constants that represent broadcasts.
    //
    private static final String BROADCAST_PLAYLIST_LOADED = "com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.ERROR";

    //
    // Constants that are used as a signature for each possible parameter.
    //
    private static final String EXTRA_FILENAME = "com.allefen.atifaslam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.allefen.atifaslam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.allefen.atifaslam.PlaylistManager.extra.STATUS";

    //
    // Default extra values.
    //
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    //
    // Shared prefs.
    //
    private static final String GROUP = "com.allefen.atifaslam.Audio385385.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    //
    // To send Intents to the same app.
    //
    private LocalBroadcastManager broadcastManager;

    //
    // Keep references to tasks in case they need to be stopped.
    //
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    //
    // Used to keep track of the playlist loading/saving/expanding state.
    //
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //
    // Set when a cancel action is received.
    //
    private volatile boolean cancelled;

    //
    // The current playlist, shared through static accessors.
    //
    private static Playlist currentPlaylist;

    /**
     * The name is given to the worker thread that runs onHandleIntent() one intent at a time.
     */
    public Audio385385_PlaylistManager() {
        super("Audio385385_PlaylistManager");
    }

    //
    // Creates an intent that loads the given playlist file regardless of its age.
    //
    static Intent createLoadIntent(Context invoker, String filename) {

        Intent serviceIntent = new Intent(ACTION_LOAD, null, invoker, Audio385385_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist(), so the file loads
        // however old it is.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return serviceIntent;

    }

    //
    // Loads a playlist from the given file. Invoked by onHandleIntent() to do the work of loading.
    //
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so a slow load doesn't add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On a cancelled or failed load with no exception, the status stays LOADING and
                // null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // With the default max age of 86,400,000 ms (24 hours), a file stamped 25
                    // hours ago has age 90,000,000 and is stale. A negative age means the
                    // timestamp is later than now, and that also counts as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { // If the caller gives 0 as maxAgeMillis, it wants to load no matter what.
                        // The playlist is left null, so onHandleIntent() broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    //
    // This is a convenience method to check if PlaylistManager is currently working on expanding a playlist.
    //
    static boolean isExpanding(ContextWrapper invoker) {
        PlaylistStatus status = readStatus(invoker);
        return status == PlaylistStatus.EXPANDING;
    }

    //
    // This is a convenience method to check if PlaylistManager is currently working on loading or expanding a playlist.
    //
    static boolean isLoadingOrExpanding(ContextWrapper invoker) {
        PlaylistStatus status = readStatus(invoker);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    //
    // This is a convenience method to check if PlaylistManager is currently working on saving or expanding a playlist.
    //
    static boolean isSavingOrExpanding(ContextWrapper invoker) {
        PlaylistStatus status = readStatus(invoker);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //
    // This is a convenience method to read the current status from shared prefs and return it in a
    // valid enum constant.
    //
    static PlaylistStatus readStatus(ContextWrapper invoker) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // setStatus() must use the same group name.
        SharedPreferences prefs = invoker.getSharedPreferences(GROUP, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException for a name that is not a constant, so
                // renaming a PlaylistStatus constant breaks reading a status already stored.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;

    }

    //
    // This is a convenience method to get the shared pref prefix for use when reading the shared prefs
    // directly.
    //
    public static String getPrefix() {
        return GROUP + ".";
    }

    //
    // Replaces the current playlist.
    //
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //
    // Returns the current playlist.
    //
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //
    // Called automatically by the system when this service is created.
    //
    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    //
    // Called when this service is being stopped for whatever reason.
    //
    @Override
    public void onDestroy() {

        // A loader that is saving is left running so the file write can finish. An expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();

    }

    //
    // Carries out the actual work of loading and expanding playlists depending on what parameters
    // the intent was created with.
    //
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than one day are treated as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three markers counts as cancelled. The loader and expander fields
                    // keep their values from earlier requests.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) { // Report cancellation if loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) { // Even if playlist isn't expanded, we can still broadcast its ID.
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast so receivers can
                                // read it through getCurrentPlaylist().
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is whatever loadPlaylist() left: NOT_FOUND, STALE,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {

                    String playlistId = playlist.id;
                    // The extras default to 0, which is not a valid resource ID. getStringArray()
                    // throws Resources.NotFoundException for it, so callers must supply all four
                    // IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so saving can still be requested.
                    // savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Don't even try to expand playlist if we were cancelled.
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {

                            Resources resources = getResources();
                            if (resources != null) {

                                // The builder starts from the loaded playlist's id and title, and
                                // the other metadata is copied before the tracks are added.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.artworkUri = playlist.artworkUri;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.ownerClassName = playlist.ownerClassName;
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    //
                    // Check whether expanding was cancelled while it ran. If so, broadcast.
                    //
                    if (playlistExpander != null && playlistExpander.isCancelled()) { // Don't save playlist if we were cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {

                        //
                        // If playlist wasn't cancelled, then check if it was expanded. If so, broadcast.
                        //
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so receivers see the new track list.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the stored status moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // This saves whatever currentPlaylist holds at this moment. If nothing has been
                // loaded, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                //
                // There's nothing more to do here since onStartCommand() already took care of this.
                //

            }
        }
    }

    //
    // Saves the given playlist to the given file and broadcasts the result. Invoked by onHandleIntent().
    //
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            // This repeats the status set by the SAVE action, but it is needed when saving follows
            // expanding.
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced so that a cancel or onDestroy() during the save acts on
            // this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {

                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    //
    // Called automatically by the system when this service is started for whatever reason. This is
    // used to determine when PlaylistManager has been cancelled.
    //
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() runs on the main thread before the intent is queued. This lets
                // a cancel reach tasks that the worker thread is already running.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service runs onDestroy(), which cancels any pending expander.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Sets the status field and saves it to shared prefs so clients can read it.
    //
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(GROUP, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so readStatus() called from another component
                // sees the new value at once.
                editor.commit();
            }
        }
    }

    //
    // Broadcasts an error with the name of the current status and, when given, the filename and
    // playlist id.
    //
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status field, so callers must call setStatus() before broadcastError().
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);

    }

}
