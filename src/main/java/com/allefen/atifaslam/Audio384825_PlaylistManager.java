/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each request moves a PlaylistStatus through setStatus,
 * which keeps it both in the status field and in private shared preferences, so the static status
 * queries can read it from any ContextWrapper. A LOAD stores its result in the static
 * currentPlaylist. EXPAND builds a longer playlist from that one and SAVE writes it out, so both
 * need an earlier LOAD or setCurrentPlaylist. A CANCEL is caught in onStartCommand, which sets the
 * cancelled flag and stops the active loader and builder so the worker sees it mid-request.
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

public class Audio384825_PlaylistManager extends IntentService
{

    /**
     * The name labels the IntentService worker thread. The UNKNOWN status here lives only in
     * memory, since setStatus is not called.
     */
    public Audio384825_PlaylistManager()
    {
        super("Audio384825_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for filename with a maximum age of 0, which loadPlaylist treats as no
     * limit, so a playlist of any age is accepted; without this extra onHandleIntent would use
     * 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.allefen.atifaslam.Audio384825.PlaylistManager.action.LOAD", null, context, Audio384825_PlaylistManager.class);
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads filename through a new PlaylistLoader kept in loader, so onStartCommand and onDestroy
     * can stop it mid-load. It returns the playlist only when the load was neither cancelled nor
     * failed and passed the age check. A cancelled or failed load returns null without touching
     * the status, leaving the LOADING set by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if (currentLoader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is taken before load runs. Example: maxAgeMillis 86400000 and a
                // timestamp 90000000 ms before now give age 90000000, which is over the limit, so
                // the result is STALE; a timestamp in the future gives a negative age, also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // a maximum age of zero or less accepts a playlist of any age
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist here, before onHandleIntent checks
                    // whether a cancel should discard it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of the general IOException because it is a subclass of it; in the
                // other order a missing file would report ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus, so it works from any component and outlives this
     * service instance; with no stored value it gives UNKNOWN. Enum valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.allefen.atifaslam.Audio384825.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions all begin with this
     * string.
     */
    public static String getActionPrefix()
    {
        return "com.allefen.atifaslam.Audio384825.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE act on, without loading anything or
     * changing the status.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING; an
     * IOException from save is printed and ends the same way. Only a completed save sets SAVED and
     * sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any earlier one in loader, so a CANCEL through
            // onStartCommand reaches this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the in-memory status and persists it with commit, which writes synchronously, so a
     * getStatus call from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.allefen.atifaslam.Audio384825.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status, so callers set the failure status
     * first; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status through getStatus, so they report the last value
     * set, even when no request is running now.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster is set before any request is handled, as onHandleIntent and its helpers
        // send their outcomes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is loading, or saving while status is not SAVING, is told to cancel; while
        // status is SAVING it is left to finish. A builder that is running or pending is cancelled
        // too.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, so a LOAD, EXPAND or
     * SAVE finishes before the next begins; a CANCEL has to go through onStartCommand to reach a
     * request already running.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.allefen.atifaslam.Audio384825.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is set first so isLoadingOrExpanding reports the request while it runs; a
            // missing or empty filename moves it to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME");
            // Without the extra the maximum age is 86400000 ms, one day; createLoadIntent passes
            // 0, which lifts the limit.
            long maxAge = intent.getLongExtra("com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename))
            {
                Playlist loaded = loadPlaylist(filename, maxAge);
                // Any cancel seen after the load, whether the cancelled flag, a cancelled loader
                // or a cancelled builder, discards the result and reports CANCELLED_LOADING, even
                // when a playlist was loaded.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (loaded != null)
                    {
                        if (loaded != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared one that EXPAND and SAVE use.
                            currentPlaylist = loaded;
                            loadedIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // A null result with no cancel is sent as PLAYLIST_NOT_LOADED with the status
                    // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the loader failed.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if ("com.allefen.atifaslam.Audio384825.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works from the shared playlist; with none it ends in ERROR_EXPANDING with
            // neither filename nor id.
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
                String playlistId = playlist.id;
                // The four extras are array resource ids whose string arrays are passed to
                // addTracks; each defaults to 0 when missing.
                int filesResId = intent.getIntExtra("com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // Only a non-empty filename enables saving; a null filename still reads the flag,
                // and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                {
                    saveAfterExpanding = intent.getBooleanExtra("com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expanded = null;
                // A cancel that arrives before the build skips it and ends the request.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder is kept in expander so onStartCommand and onDestroy can
                        // cancel it. It starts from the current playlist's id, title, track lists
                        // and owner class, and addTracks receives the resource arrays before
                        // build.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        expanded = null;
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.files = playlist.files;
                            expander.descriptions = playlist.descriptions;
                            expander.titles = playlist.titles;
                            expander.trackTypes = playlist.trackTypes;
                            expander.ownerClassName = playlist.ownerClassName;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel of the builder is checked before the result is used, so a cancelled
                // expansion is reported even if build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    // EXPANDED is set before any save, so with saveAfterExpanding the status goes
                    // on through SAVING to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the expanded playlist before currentPlaylist
                    // is replaced by it.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.allefen.atifaslam.Audio384825.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE writes the shared playlist to the given filename; savePlaylist sets SAVING
            // again and reports the outcome.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME"));
            return;
        }
        // cancelling is handled in onStartCommand
        "com.allefen.atifaslam.Audio384825.PlaylistManager.action.CANCEL".equals(action);
    }

    /**
     * This runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
     * effect at once on the request in progress instead of waiting behind it. Nothing in this
     * class clears the flag, so later LOAD and EXPAND requests on the same instance are reported
     * as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.allefen.atifaslam.Audio384825.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent matches no branch for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist is shared across service instances and reachable through
     * getCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These volatile fields are written on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, so a write on one thread is visible on the other.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

}
