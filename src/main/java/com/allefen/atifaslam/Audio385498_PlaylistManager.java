package com.allefen.atifaslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.atifaslam.Playlist.PlaylistBuilder;
import com.allefen.atifaslam.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a single worker thread, so LOAD, EXPAND and SAVE
 * never overlap inside one instance. Status goes to shared preferences so readStatus can report it
 * without a service instance.
 */
public class Audio385498_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.allefen.atifaslam.Audio385498.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.allefen.atifaslam.Audio385498.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.allefen.atifaslam.Audio385498.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.allefen.atifaslam.Audio385498.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ERROR = "com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.allefen.atifaslam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.allefen.atifaslam.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.allefen.atifaslam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.allefen.atifaslam.Audio385498.PlaylistManager";
	/**
	 * 86400000 ms is 24 hours. It applies only when a LOAD intent has no max-age extra;
	 * createLoadIntent always sends 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static, so the playlist outlives this service instance and callers can read it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// Status of the Playlist file -- what the PlaylistManager is currently doing
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing shown clears it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;	// To cancel a particular action
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Audio385498_PlaylistManager() {
		super("Audio385498_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio385498_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check when loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Loads a Playlist from a file.
	 * @param filename Name of the file to load from
	 * @param maxAge Maximum number of milliseconds since the file was last saved, before it's considered "stale" and won't be loaded
	 * @return A Playlist loaded from the file, or null if there was an error
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		
		playlistStore = new PlaylistLoader();
		if (playlistStore == null)
			return playlist;
		
		try {
			// Taken before the read, so time spent reading is not counted in the age.
			long currentDate = System.currentTimeMillis();
			playlistStore.load(this, filename);

			// A cancelled or failed read returns null and leaves the status as the caller set it.
			if (playlistStore.isCancelled() || playlistStore.hasFailed())
				return playlist;

			// Check the date of the Playlist file.
			// If the Playlist file is too old we won't load it.
			long playlistAge = currentDate - playlistStore.timestamp;
			// Negative age (saved time in the future) is treated as stale too. Example: maxAge
			// 86400000 and a file saved 25 hours ago gives an age of 90000000, which is STALE. A
			// maxAge of 0 or less skips both checks.
			if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
				// Playlist file is too old
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = playlistStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// currentPlaylist is not set here; onHandleIntent sets it only after the cancel check
			// passes.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException fnfe) {
			// Playlist file not found
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			// Exception while reading Playlist file
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN if setStatus has never run. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Default status if we don't find out otherwise
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The key "STATUS" must match the one written in setStatus.
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	/**
	 * This prefix is shared by every ACTION_ and BROADCAST_ string. The EXTRA_ keys lack the
	 * Audio385498 segment and do not match it.
	 */
	public static String getActionPrefix() {
		return "com.allefen.atifaslam.Audio385498.PlaylistManager.";
	}
	/**
	 * Gets the most recently loaded Playlist in memory
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Sets the most recently loaded Playlist in memory
	 * @param playlist The new most-recently-loaded Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * These checks read the persisted status, so they report the last value any instance wrote,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Save the Playlist to a file.
	 * @param playlist The Playlist to save to a file
	 * @param filename The filename to save the playlist under
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is left out of the error intent by broadcastError.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before writing so onDestroy leaves the store running during a save.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
		
		try {
			playlistStore.save(this, filename);
			// Playlist file saved
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio385498_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio385498_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			// Exception while saving Playlist file
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Only a store that is pending or running and not saving is cancelled. The expander is
		// cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving()))
			playlistStore.stopMode = PlaylistLoader.StopMode.CANCEL;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	
	/**
	 * Update our record of the Playlist status
	 * @param newStatus The new status of the Playlist
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError puts it in EXTRA_STATUS. commit()
		// writes synchronously, so readStatus sees the new value at once.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers must call setStatus before this, since the intent carries the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is persisted before the read so isLoadingOrExpanding is true while the file
			// is read.
			setStatus(PlaylistStatus.LOADING);
			// Get the filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Get the milliseconds after the playlist was last saved when we consider it too old to be loaded
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Try to load the playlist from a file first. If the playlist loads, then return it.
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after the load, so a cancel that arrives mid-read gives CANCELLED_LOADING
			// instead of a loaded or not-loaded result.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {

				// Success -- return the playlist in the PLAYLIST_LOADED broadcast
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio385498_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the intent is handed on, so receivers
					// calling getCurrentPlaylist get the new one.
					Audio385498_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(Audio385498_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(Audio385498_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				return;
			}

			// Broadcast that we haven't loaded the playlist
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio385498_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio385498_PlaylistManager.EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(Audio385498_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);


		} else if (ACTION_EXPAND.equals(action)) {
			// Add the tracks from the resource arrays to the current playlist

			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the in-memory playlist, so a load or setCurrentPlaylist must have
			// happened first.
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			
			Playlist newPlaylist = null;
			// Each id defaults to 0. getStringArray throws Resources.NotFoundException for an id
			// that does not exist, so all four must be supplied.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false;
			// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new PlaylistBuilder(playlistId, playlist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The existing track arrays are given to the expander before addTracks
						// runs.
						expander.files = playlist.files;
						expander.descriptions = playlist.descriptions;
						expander.titles = playlist.titles;
						expander.trackTypes = playlist.trackTypes;
						expander.ownerClassName = playlist.ownerClassName;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				// Expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (newPlaylist != null) {
				// Success expanding
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio385498_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the intent is handed on, as in LOAD.
					Audio385498_PlaylistManager.setCurrentPlaylist(newPlaylist);
					broadcastIntent.putExtra(Audio385498_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs after the EXPANDED intent, so the status then moves on to SAVING
				// and then SAVED or ERROR_SAVING.
				if (save)
					savePlaylist(newPlaylist, filename);
			} else {
				// Error expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
			
		} else if (ACTION_SAVE.equals(action)) {
			// Save the playlist in memory to a file

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is in memory. With no current playlist, the result is ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here -- cancelling is handled in onStartCommand
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so cancelling takes effect while onHandleIntent is busy. The
		// CANCEL intent is still queued through super and reaches the empty branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Cancel Playlist loading or saving
			if (playlistStore != null)
				playlistStore.stopMode = PlaylistLoader.StopMode.CANCEL;
			
			// Cancel Playlist expanding
			if (expander != null)
				expander.cancel();

			// Stop the service
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	
}
