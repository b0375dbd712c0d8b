/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * currently loaded playlist with tracks from string-array resources, and saving it. Each step
 * records its progress through setStatus, which updates a volatile field and shared preferences,
 * so other components can poll it with getStatus and the is* helpers. Results go out as local
 * broadcasts. A loaded or expanded playlist is kept in the static loadedPlaylist, which expand and
 * save read, so it must be set by a load or by setLoadedPlaylist first. Cancel requests are acted
 * on in onStartCommand on the calling thread, because queued intents would otherwise wait behind
 * the running job.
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

public class Audio384924_PlaylistManager extends IntentService {
	// Intent actions to handle:                                           EXTRAS:
	private static final String ACTION_LOAD = "com.allefen.atifaslam.Audio384924.PlaylistManager.action.LOAD";
	// com.allefen.atifaslam.PlaylistManager.extra.FILENAME, com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS
	private static final String ACTION_CANCEL = "com.allefen.atifaslam.Audio384924.PlaylistManager.action.CANCEL";
	// (no extras)
	private static final String ACTION_EXPAND = "com.allefen.atifaslam.Audio384924.PlaylistManager.action.EXPAND";
	// com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID, com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID, com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID, com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID, com.allefen.atifaslam.PlaylistManager.extra.FILENAME, com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING
	private static final String ACTION_SAVE = "com.allefen.atifaslam.Audio384924.PlaylistManager.action.SAVE";
	// com.allefen.atifaslam.PlaylistManager.extra.FILENAME
	// String extras:
	public static final String EXTRA_STATUS = "com.allefen.atifaslam.PlaylistManager.extra.STATUS";
	/**
	 * Public so broadcast receivers can read these extras by the same keys the service writes.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.allefen.atifaslam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.allefen.atifaslam.PlaylistManager.extra.FILENAME";
	// long extras:
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// int extras:
	private static final String EXTRA_FILES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each of these four is the resource id of a string array that the expand step reads with
	 * getStringArray.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// boolean extras:
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Intent broadcasts that you can listen for:
	// com.allefen.atifaslam.PlaylistManager.extra.FILENAME, com.allefen.atifaslam.PlaylistManager.extra.PLAYLIST_ID
	public static final String BROADCAST_PLAYLIST_LOADED = "com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// com.allefen.atifaslam.PlaylistManager.extra.STATUS, com.allefen.atifaslam.PlaylistManager.extra.FILENAME
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// com.allefen.atifaslam.PlaylistManager.extra.PLAYLIST_ID
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// com.allefen.atifaslam.PlaylistManager.extra.FILENAME
	public static final String BROADCAST_PLAYLIST_SAVED = "com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.ERROR";
	
	// SharedPreferences:
	private static final String PREFS_NAME = "com.allefen.atifaslam.Audio384924.PlaylistManager";
	/**
	 * Appends a '.' to PREFS_NAME; the preferences this class reads and writes are opened under
	 * PREFS_NAME itself, without the dot.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	private static final String PREF_NAME_STATUS = "STATUS";
	
	// class constants:
	//    milliseconds in 1 day:
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	// class variables:
	private static Playlist loadedPlaylist = null;
	
/* instance variables: */
	// for broadcasting LocalBroadcasts:
	private LocalBroadcastManager broadcaster;
	// for cancelling:
	private volatile boolean cancelled;
	/**
	 * These three are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio384924_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio384924_PlaylistManager");
	}
	
	// "CONSTRUCTORS" to create an appropriate intent for the given action:
	static Intent createLoadIntent(final Context from, final String filename) {
		// Explicit intent aimed at this service, so startService routes it here and onHandleIntent
		// dispatches on the action.
		Intent result = new Intent(ACTION_LOAD, null, from, Audio384924_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Disables the age check in loadPlaylist, which only applies a limit when maxAgeMillisecs
		// > 0.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 means no age limit
		return result;
	}
	
	/**
	 * Returns null and leaves the cause in status for a stale file (STALE), a missing file
	 * (NOT_FOUND) or an IOException (ERROR_LOADING); on cancel or loader failure it returns null
	 * without touching status, so it stays LOADING unless the caller changes it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Kept in a field so a cancel arriving in onStartCommand can set its stopMode while load()
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time the load itself takes is not counted as file
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) return null;	// Note: playlist is already null.
				
				// Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before
				// now, age exceeds the limit and the file is STALE; a timestamp after now gives a
				// negative age, which is also treated as stale.
				final long ageMillisecs = now - loader.timestamp;
				if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		
		return playlist;
	}
	
	// Reads the status as stored in the shared preferences, e.g. from Activities of the application:
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_NAME_STATUS))) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * EXPANDING also counts as loading, so callers treat an expand in progress as a load in
	 * progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
	 * carrying no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set before the loader is created so onDestroy, which skips cancelling while status is
		// SAVING, lets a save in progress finish.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent relies on this, as every result path sends through broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	// Called by startService():
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each startService call, so a cancel takes effect while a job
		// runs on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		}
		// super still queues the cancel intent; onHandleIntent reaches it later and does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Cancel anything not yet cancelled:
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
		// A builder left pending or running is cancelled as the service goes down.
		if ((builder != null) && ((builder.isPending()) || (builder.isRunning()))) builder.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; a value of 0, as createLoadIntent sets,
				// means no limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after loading because a cancel can arrive mid-load; any cancel flag
					// outranks the result and reports CANCELLED_LOADING.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
						// still LOADING when the loader failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver can fetch the playlist with
						// getLoadedPlaylist on receipt.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever loadedPlaylist holds at this moment.
				Playlist sourcePlaylist = Audio384924_PlaylistManager.getLoadedPlaylist();
				String sourcePlaylistId = null;
				// If we can't even load the source Playlist, we can't even get its ID in order to broadcast an error related to it.
				if (sourcePlaylist != null) {
					sourcePlaylistId = sourcePlaylist.id;
					
					// A missing extra leaves the resource id at 0.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename leaves the flag as sent,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					// A cancel that arrived before this job began stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new builder takes the source's id and title, and its metadata is
							// copied below, so the expanded playlist keeps the source's identity
							// when it replaces loadedPlaylist.
							builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (builder != null) {
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] types = res.getStringArray(typesResourceId);

								builder.author = sourcePlaylist.author;
								builder.link = sourcePlaylist.link;
								builder.description = sourcePlaylist.description;
								builder.artworkUri = sourcePlaylist.artworkUri;
								builder.ownerClassName = sourcePlaylist.ownerClassName;
								playlist = builder.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel during building outranks any playlist that build() returned.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expansion before the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// Now, save the result if desired:
						if (saveAfterExpanding) {
							// Runs in the same job, so status moves from EXPANDED to SAVING and
							// then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// With no source playlist there is neither filename nor id to put in the error
					// broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; a null there ends as ERROR_SAVING inside
				// savePlaylist.
				Playlist playlistToSave = Audio384924_PlaylistManager.getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the failure status before calling this;
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String intentFilename, String intentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (intentFilename != null)
		intent.putExtra(EXTRA_FILENAME, intentFilename);
		if (intentPlaylistId != null)
		intent.putExtra(EXTRA_PLAYLIST_ID, intentPlaylistId);
		broadcaster.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// commit writes synchronously, so the status is stored before the next step, which may
		// send a broadcast.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString(PREF_NAME_STATUS, newStatus.name());
				editPrefs.commit();
			}
		}
	}
}
