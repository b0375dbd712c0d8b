/*
 * Shows one playlist of audio tracks with playback controls and passes playback, download and
 * ringtone commands to background services. onStart binds AudioService and AudioCacheService and
 * registers local broadcast receivers, and onStop undoes all of it and saves the playlist. The
 * playlist comes from Audio385498_PlaylistManager, either loaded from a JSON file or expanded from
 * resource arrays. It arrives through a static hand-off plus a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast, after which it is merged into the audio service. Service broadcasts
 * drive the seek bar, play and pause buttons, title and a blinking time label, while cache
 * broadcasts start a background pass that reconciles each row's cache state. A per-row context
 * menu encodes the command in the group id and the row in the item id, and the sound commands
 * chain write-settings and storage permission requests through pendingType and pendingPosition.
 */
package com.allefen.atifaslam;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio385498 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	private static boolean isEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent is
	 * reachable for the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Color used for the share text fallback
	int defaultTitleRes = -1;

	// Pending context menu command, waiting for a permission
	private int pendingType = -1;
	/**
	 * With pendingType, records a ringtone, notification or alarm command that is waiting on a
	 * permission; -1 in both means nothing is pending. Types 1, 2 and 3 stand for ringtone,
	 * notification and alarm, and the type is also used as the permission request code so
	 * onRequestPermissionsResult can map the answer back.
	 */
	private int pendingPosition = -1;

	// Audio playback components
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is kept and its text replaced by showToast, so quick repeated messages update a
	 * single toast instead of queuing several.
	 */
	private Toast toast = null;
	/**
	 * The playlist this screen shows; it stays null until a resource build in onCreate or a
	 * playlist manager broadcast assigns it, so most uses null-check it.
	 */
	private Playlist currentPlaylist;
	private AudioCacheApi cacheApi;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Overwritten by applyTheme from the toolbar theme or the swatch color; tintColor is then
	 * derived from it.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved with the instance state and compared against the "no track" string.
	 */
	private String statusText;
	/**
	 * True only after onServiceConnected has run for the audio service.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Holds the return of bindService from onStart, so onStop unbinds even before the connection
	 * callback; the callback then sets it true.
	 */
	private boolean cacheBound;
	/**
	 * Set when bindService has been called for the audio service but no connection has arrived
	 * yet, so onStart and playTrack do not bind twice; onStop unbinds if either this or
	 * audioServiceBound is set, then clears both.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The most recently started sync pass; onStop cancels it, and a new cache broadcast replaces
	 * the reference without cancelling the previous pass.
	 */
	private CacheSyncTask cacheSyncTask;

	// Whether the context menu options are enabled
	private boolean ringtoneEnabled = true;
	/**
	 * Like ringtoneEnabled, alarmEnabled and shareEnabled, this gates both whether the context
	 * menu entry is added and whether onContextItemSelected acts on it.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, the share action is pinned to the toolbar with an icon; when false it is removed
	 * from the options menu.
	 */
	private boolean showShareAction = true;

	// Playback controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Progress updating stuff
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posting to it moves track info results from
	 * the fetch tasks back onto the UI thread before any dialog is touched.
	 */
	private final Handler handler = new Handler();

	// Track-info window values
	boolean showingTrackInfo;
	/**
	 * Inflated each time dialog 2 is created in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Read from the live scroll view on save and reapplied after layout when the description
	 * section is shown; reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3; cleared once a result arrives or the fetch is
	 * cancelled. It is parcelled on save, and a restored non-null value makes onCreate treat track
	 * info as pending.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds a live stream URI that isNewHtml compares against; while it equals a stream's URI,
	 * opening track info skips the metadata fetch and shows an empty result. It is saved and
	 * restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// Store current phone rotation so we can tell if it changes between portrait and landscape
	private int lastRotation = -1;

	// Playlist state and expander state
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, the next service connection or playlist view update plays
	 * row 0, and both places clear it afterward.
	 */
	private boolean playFirstTrack;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays the request once it has the item. It is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
	 * the playlist can be expanded from its resources.
	 */
	private boolean needRefreshAction;

	// Other internal members
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService; a successful connection reconciles this screen's playlist with
	 * the one the service already holds and applies any pending auto-play.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; get() can yield null, which is why
			// later uses check audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			updatePlaybackUi();

			// A track from this playlist left paused resumes the blinking current-time label, the
			// same as the Paused broadcast does.
			if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();

			if (currentPlaylist != null && audioService != null)
			{
				Playlist playlist = audioService.getPlaylist();

				if (playlist != null && playlist.size() != 0)
				{
					// When the service already holds a matching playlist, its instance is adopted
					// so the list shows the service's current index and state; when it holds
					// nothing, this screen's playlist is handed over. A non-empty service playlist
					// that does not match is left in place.
					if (currentPlaylist.matches(playlist)) // same playlist
					{
						currentPlaylist = playlist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				} else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}

				// An explicit track from the launch intent wins over playing the first row; both
				// are cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// The icons are refreshed on each connection because getShufflePreference and
			// getRepeatPreference can fall back to the service's values.
			updateShuffleIcon(getShufflePreference());
			updateRepeatIcon(getRepeatPreference());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to the cache service; the cache must be opened before the legacy file can be
	 * merged into it.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Open the cache and import the legacy cache file into it
			cacheService.openCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio385498_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheService keeps its reference here; onStop is where it is set to null.
			cacheApi = null;
		}
	};

	/**
	 * Each timer tick flips the current-time label between visible and invisible; stopBlink stops
	 * the timer and forces the label back to visible so it does not stay hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current-time label once a second, rescheduling itself only while
	 * the service reports playing, so the loop ends by itself on pause or stop and
	 * updatePlaybackUi starts it again. A position of -1 means the service has none; SeekBar
	 * clamps the negative progress to 0 and the label shows 0:00.
	 */
	private final Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Schedule the timer again
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Builds the share text for an item as title (album, artist, year), keeping only the non-empty
	 * parts; for example title "T", album "A", no artist and year "Y" give "T (A, Y)". Remote
	 * items append a space and their URI. Without a title the URI alone is used, and the result
	 * always goes through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		// Create a '<title> (album, artist, year)' string if we have any metadata
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				boolean album = item.album != null && item.album.length() > 0;
				boolean artist = item.artist != null && item.artist.length() > 0;
				boolean year = item.year != null && item.year.length() > 0;

				if (album || artist || year)
				{
					String details = title + " (";

					if (album)
					{
						details += item.album;
						if (artist)
							details += ", " + item.artist;
						if (year)
							details += ", " + item.year;
					} else if (artist)
					{
						details += item.artist;
						if (year)
							details += ", " + item.year;
					} else if (year)
					{
						details += item.year;
					}

					title = details + ")";
				}

				// Remote items get their URI appended so the shared text carries a link; local
				// items share the title only.
				if (item.isRemote())
					nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					nowPlayingText = title;
			} else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the command as pending first, so the rationale dialog and onRequestPermissionsResult
	 * can finish or clear it. Without storage permission it only requests it, with the type as
	 * request code; with permission it sets the sound at once and clears the pending state.
	 */
	private void setSoundWithPermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system advises explaining the request, the user is asked first; OK issues
			// the same request, while Cancel, any other button or dismissing the dialog drops the
			// pending command.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio385498.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// If this request is cancelled, reset the pending info
						pendingType = -1;
						pendingPosition = -1;
					}
				});
				return;
			}

			// The request code is the pending command type
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, type);
			return;
		}

		// Maps the pending type to a RingtoneManager type; any other value sets nothing but still
		// clears the pending state.
		switch (type)
		{
			case 1:
				setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the JSON playlist file; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion from
	 * resources.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.allefen.atifaslam.Audio385498.PlaylistManager.action.LOAD", null, this,
				Audio385498_PlaylistManager.class);
		intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", "Audio385498_playlist.json");
		intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the track info fields from a stream lookup. A real result appends its description to
	 * the title after a blank line and builds five status lines: online state, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are always cleared so values
	 * from an earlier track are not shown.
	 */
	private void populateTrackInfo(AudioItem item, LookupResult result)
	{
		// LookupResult.empty() is compared by reference, so only that exact instance counts as no
		// result.
		if (result != null && result != LookupResult.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getDescription().length() > 0 ? item.title + separator + separator + result.getDescription() : item.title;
			StringBuilder tooltip = new StringBuilder();
			// A nonzero online value is shown as online.
			tooltip.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			tooltip.append(separator);
			tooltip.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
			tooltip.append(separator);
			tooltip.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
			tooltip.append(separator);
			tooltip.append(getString(R.string.metadata_max_listeners, result.maxListeners));
			tooltip.append(separator);
			tooltip.append(getString(R.string.metadata_bitrate, result.bitrate));
			trackInfoShoutcast = tooltip.toString();
		} else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Receives a stream lookup result and shows it in dialog 2. The task and pending item are
	 * cleared first so a later cancel of dialog 3 does nothing, and the dialog work is posted to
	 * the handler so it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final LookupResult result)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Dialog id 3 is the 'getting track info' progress dialog, 2 the track info dialog
					removeDialog(3);

					populateTrackInfo(item, result);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
	}

	/**
	 * Shuffle keeps the icon and uses the theme color; sequential resets the icon and uses the
	 * tint color. Any other mode resets the icon, applies the tint and returns early.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton ii = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ii != null)
		{
			int colorId;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = tintColor;
					break;
				case SHUFFLE:
					colorId = themeColor;
					break;
				default:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ii.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			ii.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's, then stores it under
	 * PLAYLIST_MODE. When switching to shuffle, the service playlist is shuffled again only if its
	 * order differs from the one just shuffled, so when both are the same instance it is shuffled
	 * once.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String statusMsg)
	{
		// Set the pref so when a new player thread starts it will use this
		if (currentPlaylist != null)
		{
			currentPlaylist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		// If there's a player running, set the mode on its playlist too
		Playlist boundPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (boundPlaylist != null)
		{
			boundPlaylist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
				if (currentPlaylist == null || !boundPlaylist.hasSameOrder(currentPlaylist))
					boundPlaylist.shuffle();
		}

		updateShuffleIcon(playlistMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// commit writes synchronously, so getShufflePreference reads the new mode right
				// after.
				ed.putString("PLAYLIST_MODE", playlistMode.name());
				ed.commit();
			}
		}

		if (statusMsg != null && statusMsg.length() > 0)
			showToast(statusMsg);
	}

	/**
	 * Off and all-tracks use the plain repeat icon and one-track the single-repeat icon; off is
	 * tinted, while the other two end up in the theme color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView ii = (ImageView) findViewById(R.id.indicator_repeat);
		if (ii != null)
		{
			int colorId;
			switch (repeatMode)
			{
				case OFF:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = tintColor;
					break;
				case ONE_TRACK:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = themeColor;
					break;
				case ALL_TRACKS:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ii.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					colorId = themeColor;
					break;
				default:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ii.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			ii.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service and the current playlist, then is stored under REPEAT_MODE so
	 * later preference reads return it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (statusMsg != null && statusMsg.length() > 0)
			showToast(statusMsg);
	}

	/**
	 * Both buttons get the same listener, which tells them apart by its which argument; dismissing
	 * by back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Update the UI controls for the playback state
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		// The pause button shows only when the service plays this screen's playlist; if another
		// playlist is playing, this screen still shows play.
		boolean playing = isPlaying && isServicePlayingPlaylist();

		// Start/Pause buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps a cache file name to its path through the cache service and checks that the file
	 * exists; false when the cache service is not bound or the name is null or empty.
	 */
	private boolean isCachedFile(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * True for any non-null value other than lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the user before opening the system page that grants this app write-settings access. The
	 * result comes back through onActivityResult with request code 50, which resumes the command
	 * through setSoundWithPermission, where storage permission may be requested next.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The 'package' scheme makes the settings page open for this app
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.allefen.atifaslam"));

						// The result is handled in onActivityResult
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist instance to the audio service while keeping the service on
	 * its current track. If the service holds a different object, the new list must match it or
	 * nothing changes; the current index is kept when it still points at the service's current
	 * item, else the item is looked up by identity and then by URI. For example, if the playing
	 * track moved from row 3 to row 5, the URI lookup sets index 5. The player state is copied
	 * over before the swap.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist existingPlaylist = audioService.getPlaylist();
		if (existingPlaylist != null)
		{
			Playlist.checkState();

			if (!existingPlaylist.isSameObject(currentPlaylist))
			{
				// A playlist that does not match the service's leaves the service untouched, so
				// playback of another list is not replaced.
				if (!existingPlaylist.matches(newPlaylist))
					return;

				// Find the track the service is on in the new instance
				int saveIndex = existingPlaylist.getCurrentIndex();
				if (saveIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(saveIndex), audioService.getCurrentItem()))
				{
					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null)
					{
						saveIndex = newPlaylist.indexOf(curItem);
						if (saveIndex == -1)
							saveIndex = newPlaylist.indexOfUri(curItem.uri);
					} else
						saveIndex = -1;
				}
				if (newPlaylist.isValidIndex(saveIndex))
					newPlaylist.setCurrentIndex(saveIndex);
			}

			// Copy the player state to the new instance
			newPlaylist.playerState = audioService.getState();
		}

		// Also reached when the service had no playlist, in which case the new one is installed
		// with no index or state carried over.
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Colors the playback controls. A color of -1 means none was given, so the toolbar theme's
	 * primary color is used; if the theme attribute is missing, themeColor keeps its previous
	 * value. tintColor is then derived from themeColor by the toolbar theme and goes to the
	 * shuffle and repeat indicators, while the other buttons and labels use themeColor.
	 */
	private void applyTheme(int resultColor)
	{
		// Without a given color, read the theme color from the toolbar theme
		if (resultColor == -1)
		{
			int baseId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (baseId != 0)
			{
				resultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, baseId));
				themeColor = resultColor;
			}
		} else
			themeColor = resultColor;

		// Apply the tint color to some other icons
		tintColor = themeColor;
		int baseId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (baseId != 0)
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, baseId), themeColor);

		// Apply the theme color to various views
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(themeColor);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the row is
	 * valid and not a live stream, and that a ringtone is only set on a phone-capable device, each
	 * failure showing its own toast. On success the work goes to SetRingtoneService with the item,
	 * the playlist folder and the sound type.
	 */
	private void setSoundFromItem(int position, int type)
	{
		// Make sure the external storage is mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (currentPlaylist != null)
			{
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(position))
					item = currentPlaylist.getItem(position);
				if (item != null)
				{
					// Do not try to set a ringtone to a live stream, since it won't work
					if (item.type.isLiveStream())
					{
						String phrase = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, phrase, Toast.LENGTH_LONG).show();
						return;
					}

					// A device without a phone can't have a ringtone
					if (type == RingtoneManager.TYPE_RINGTONE && !isCellularDevice())
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.allefen.atifaslam.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
		{
			String phrase = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, phrase, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached; a missing view is skipped quietly.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves this playlist's current index first, then starts the service with that index in
	 * TRACK_INDEX. The adapter item only confirms the row exists; without it or without a service
	 * nothing starts, though the index has already moved.
	 */
	private void playTrack(int position)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updatePlaybackUi treat the title as unset and
			// replace it with the service's now-playing text.
			trackTitleView = null;

			// If the service isn't bound at this point, bind it now
			if (!audioServiceBound)
			{
				// onServiceConnected will call updatePlaybackUi, so it is skipped here.
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even when the view is missing, so the value still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Starts a rebuild of the playlist from the track resource arrays. A new playlist carrying the
	 * id, modes and owner class is handed to the manager through a static setter, while the intent
	 * carries only resource ids and the file name. The spinner starts here and stops when
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		// Launch the playlist manager's expand
		Intent intent = new Intent("com.allefen.atifaslam.Audio385498.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio385498_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id is given to the playlist built from resources in onCreate.
		builder.id = "Audio385498/playlist_845632_686881_385498";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getShufflePreference();
		builder.repeatMode = getRepeatPreference();
		builder.ownerClassName = getClass().getName();
		Audio385498_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio385498_track_files);
		intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio385498_track_titles);
		intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio385498_track_descriptions);
		intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio385498_track_types);
		intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", "Audio385498_playlist.json");

		// Save the playlist at the end of expansion so the position and state can be saved
		intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaylistPosition. Auto-play starts only when the service is stopped, or
	 * paused on a different playlist, so playback running or paused on this list is left alone.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio385498));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}

		// These per-activity preferences hold the list position and are separate from the mode
		// preferences in getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Doing an auto-play -- if it is the running playlist, don't restart it
				boolean playlistContainsPlayer = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistContainsPlayer))
					playTrack(autoPlayTrack);

				// Cleared even when playback was not started, so the launch request is used at
				// most once.
				autoPlayTrack = -1;
			} else
			{
				if (!playFirstTrack)
					return;

				// If it's the running playlist don't create a new player - let it continue
				boolean playlistContainsPlayer = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistContainsPlayer))
					playTrack(0);
			}
			// Reached after either branch, so playFirstTrack is also dropped after an auto-play
			// request.
			playFirstTrack = false;
		}
	}

	/**
	 * Private preference file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.allefen.atifaslam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. Since Enum.valueOf throws rather than
	 * returning null for an unknown name, the fallbacks to the playlist, the service and finally
	 * OFF apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatPreference()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
				return currentPlaylist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatPreference for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShufflePreference()
	{
		Playlist.PlaylistMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
				return currentPlaylist.playlistMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current track index. Called from onPause and before a refresh, so
	 * updatePlaylistView can scroll back to it.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) // No view is completely visible
				index = 0;

			// Save the playlist position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", index);
					if (currentPlaylist != null)
					{
						ed.putString("playerState", currentPlaylist.playerState.name());
						ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * The common gate for UI updates and commands: true only when the service exists and its
	 * playlist matches the one this screen shows.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
	}

	/**
	 * Write-settings access is a runtime grant only from API level 23 (M); earlier levels always
	 * allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing telephony service counts as cellular; only a reported phone type of none hides the
	 * ringtone option and blocks setting one.
	 */
	private boolean isCellularDevice()
	{
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu is not built yet, refreshSpinning stays true so onCreateOptionsMenu starts the
	 * spinner; for example, a call from onCreate sets the flag, and the later menu creation calls
	 * this again with the item present and clears it.
	 */
	private void startRefreshAnimation()
	{
		// Spin the refresh item now, or remember to do it once the item exists
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);

		refreshSpinning = refreshItem == null;
	}

	/**
	 * Reset the state of the seekbar and current-time display
	 */
	private void resetSeekBar()
	{
		// The seek bar reference is dropped in onStop, so it may need looking up again here.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the spinner if the item exists and always clears the pending flag, so a later menu
	 * creation does not restart it.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	/**
	 * Brings the playback area in line with the service. When the service is missing or plays
	 * another playlist, the controls are disabled and reset to zero, the title shows "no track"
	 * and blinking stops. Otherwise the seek bar spans the track duration, the title is set only
	 * when still unset or "no track", position and total time are shown, and the one-second
	 * progress loop starts if playing.
	 */
	private void updatePlaybackUi()
	{
		// Looked up on every call because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isServicePlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// The list is redrawn so the rows reflect that nothing from this playlist is
				// playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// Set the status string if it isn't already set
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				// Start the seekbar at the current position
				int position = audioService.getCurrentPosition();
				// -1 means the service has no position, shown as 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int total = audioService.getDuration();
				setTotalTimeText(total != -1 ? TimeFormat.format(total) : "0:00");

				// Schedule the timer if it is playing, it only runs when playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			} else
			{
				seekBar.setProgress(0);
			}

			// Listen for changes to the seekbar progress
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// Only user drags act: the service seeks only when it plays this playlist, while
				// the label follows the thumb either way.
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// This event is only interesting if it's from the user
					if (fromUser && audioService != null)
					{
						// If this is the currently playing list, seek the service
						if (isServicePlayingPlaylist())
							audioService.seekTo(progress);

						// Be sure to update the current-position display even if audio isn't running
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Update the buttons
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the current playlist to its JSON file through the manager service; the instance goes
	 * through a static setter, and the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.allefen.atifaslam.Audio385498.PlaylistManager.action.SAVE", null, this,
				Audio385498_PlaylistManager.class);
		intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", "Audio385498_playlist.json");

		Audio385498_PlaylistManager.setCurrentPlaylist(currentPlaylist); // Can't send a Playlist - too big!

		startService(intent);
	}

	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Restoring visibility matters because the timer can stop during an invisible phase of the
	 * blink.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as a click on a row that is no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu with the command in the group id and the row position in the item id,
	 * which onContextItemSelected reads back. For example, a remote non-live row that is the
	 * service's current, paused, uncached track gets download and play, download, play, resume,
	 * stop and rewind.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
		{
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// A ringtone is only offered when the device can take calls, the same check
			// setSoundFromItem makes.
			if (ringtoneEnabled && isCellularDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);

			// Cache and player entries, each offered only where its handler in onContextItemSelected acts on this row
			if (item != null)
			{
				// current requires the service to be playing this playlist and this row to be its
				// current index, so playing and paused are false for every other row.
				boolean current = isServicePlayingPlaylist() && currentPlaylist.isCurrentIndex(position);
				boolean playing = current && audioService.isPlaying();
				boolean paused = current && audioService.isPaused();
				boolean cached = cacheService != null && cacheService.isCached(item.uri);
				CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
				if (item.isRemote() && !item.type.isLiveStream())
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				if (audioService != null && !playing)
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				if (paused)
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
				if (playing)
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				if (playing || paused)
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				if (audioService != null && (current || cached))
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				if (cached)
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio385498_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the static checker shared by all instances, keyed by "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings page. If access is now granted, a pending
	 * sound command continues to the storage-permission step; if not, it is dropped. Other codes
	 * go only to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code of the 'write settings' page
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// If the context menu command is waiting for permission, complete the command now
				if (pendingType != -1 && pendingPosition != -1)
					setSoundWithPermission(pendingType, pendingPosition);
			} else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the playback bar. Play gives the service this playlist and its current index; prev
	 * and next control the service only when it plays this playlist, otherwise they just move the
	 * list's current index without starting anything. Shuffle toggles between the two modes and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play replaces the service's playlist with this one, even if a different playlist
				// was loaded there.
				audioService.setPlaylist(currentPlaylist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// 0 is used when there is no playlist.
				intent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev)
		{
			if (isServicePlayingPlaylist()) // The current list is the running list
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next)
		{
			if (isServicePlayingPlaylist())	// The current list is the running list
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle)
		{
			Playlist.PlaylistMode shuffleMode = getShufflePreference();
			if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatPreference();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Handles the context menu commands; the item ID is the playlist position and the group ID the command.
	 *
	 * @param item menu item that was clicked
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item id -1 is not a row, so it goes to the base class.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		Intent intent;
		switch (groupId)
		{
			case 1:
				// If write-settings access is already allowed, the command goes on to the storage
				// check; otherwise the write-settings request stores it as pending. Either way the
				// item is reported as handled.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				return true;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				return true;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				return true;

			// Shares the row's details as plain text, falling back to the default share subject
			// when the text comes out empty.
			case 4:
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (currentPlaylist != null)
					{
						AudioItem rowData = currentPlaylist.getItem(position);
						if (rowData != null)
						{
							String nowPlayingText = buildNowPlayingText(rowData);
							if (nowPlayingText.length() == 0)
								nowPlayingText = getString(R.string.listening_to, ColorUtils.getShareSubject(this, defaultTitleRes));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendIntent != null)
						startActivity(sendIntent);
				}
				return true;

			// Only records the item and opens the progress dialog; the fetch itself starts in
			// onPrepareDialog for dialog 3.
			case 6:
				if (currentPlaylist != null)
				{
					AudioItem rowData = currentPlaylist.getItem(position);
					if (rowData != null)
					{
						rowData.type.isLiveStream();
						pendingItem = rowData;
						showDialog(3);
					}
				}
				return true;

			// Downloads a remote, non-live track and plays it when done. The play intent carries
			// the row index, the playlist id, the manager's action prefix and the title, plus a
			// nested pending intent that starts the playlist load. Each PendingIntent gets its own
			// request code from UniqueIds, since the system hands back the same PendingIntent for
			// equal intents with an equal request code.
			case 11:
				if (currentPlaylist != null)
				{
					AudioItem rowData = currentPlaylist.getItem(position);
					if (rowData != null && rowData.isRemote() && !rowData.type.isLiveStream())
					{
						int notificationId = UniqueIds.next();
						Playlist playlist = currentPlaylist;
						String title = rowData.title;

						// The downloader starts this intent to play the file once it is complete
						Intent playIntent = new Intent("com.allefen.atifaslam.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

						if (playlist != null)
							playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_MANAGER_PREFIX", Audio385498_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.allefen.atifaslam.extra.TITLE", title);

						Intent loadIntent = Audio385498_PlaylistManager.createLoadIntent(this, "Audio385498_playlist.json");
						playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// If the cache is already there, begin at once
						if (cacheService != null)
						{
							// A bound cache service queues the download directly; otherwise the
							// same request goes out as a started-service intent with AUTOPLAY set.
							cacheService.download(rowData.uri, false, true, pendingIntent);
						} else
						{
							Intent downloadIntent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.allefen.atifaslam.extra.FROM_URI", rowData.uri);
							downloadIntent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						eventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			// Same as download and play without playback afterwards; AUTOPLAY is false on the
			// intent path.
			case 12:
				if (currentPlaylist != null)
				{
					AudioItem rowData = currentPlaylist.getItem(position);
					if (rowData != null && rowData.isRemote() && !rowData.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.startDownload(rowData.uri);
						} else
						{
							intent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", rowData.uri);
							intent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it the command does nothing.
			case 13:
				if (currentPlaylist != null && cacheService != null)
				{
					AudioItem rowData = currentPlaylist.getItem(position);
					if (rowData != null)
						cacheService.cancelDownload(rowData.uri);
				}
				return true;

			// Play and resume both go through playTrack with this row's index.
			case 14:
			case 15:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop only reach the service when this row is the current track of the
			// playlist it is playing.
			case 16:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
				{
					// This item is associated with the current player -- pause it
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;

			case 17:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
				{
					// This item is associated with the current player -- stop it
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;

			// Rewind: on the current track of the running playlist, seek to 0 and reset the cached
			// size; on any other row, only reset the cached size, which needs the cache service.
			// The list is redrawn only if something changed.
			case 18:
				if (audioService != null && currentPlaylist != null)
				{
					boolean itemStatusChanged = false;

					if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setItemSize(currentPlaylist.getItemUri(position), 0);

						itemStatusChanged = true;
					} else if (cacheService != null)
					{
						cacheService.setItemSize(currentPlaylist.getItemUri(position), 0);
						itemStatusChanged = true;
					}

					if (itemStatusChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			// Deletes the cached copy, directly through the bound cache service or by a
			// started-service intent when not bound.
			case 19:
				if (currentPlaylist != null)
				{
					AudioItem rowData = currentPlaylist.getItem(position);
					if (rowData != null)
					{
						if (cacheService != null)
						{
							cacheService.delete(rowData.uri);
						} else
						{
							intent = new Intent("com.allefen.atifaslam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", rowData.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the controls and list, restores saved state, then decides how the playlist is
	 * obtained. If the playlist manager is idle, an expandable playlist is loaded from its JSON
	 * file and shown when the broadcast arrives, while a fixed one is built from resources and
	 * shown at once. If the manager is busy, the flags are only recomputed for a fresh start and
	 * the spinner runs while expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize the toolbar
		setToolbarTitle(R.string.Audio385498_activity_title);

		// Replace the music controls stub with the controls layout
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout's root declares instead of assigning a
			// new one.
			controlsStub.setInflatedId(View.NO_ID);
			// If nothing is inflated the stub is hidden so it takes no space.
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Initialize the buttons and other controls
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		View stopButton = findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Initialize the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled once and later passed to ColorUtils.getShareSubject for the share fallback text.
		if (defaultTitleRes == -1)
			defaultTitleRes = ColorUtils.getDefaultTitleRes(this);

		// Retrieve any info the activity saved
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// trackInfoPending starts from the saved showing flag and also becomes true when a
			// fetch was in progress, which sets the playlist load's max age below to 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null)
				trackInfoPending = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(statusText);

			// Read the refresh state
			this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			trackInfoPending = false;
		}

		// Process any extras in the launch intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load the playlist (either from a saved file, or from the internal resource value)
		this.playFirstTrack = false;

		// Checking the manager first avoids starting a second load while it is still loading or
		// expanding.
		if (!Audio385498_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio385498_track_types, R.array.Audio385498_track_files);
			if (playlistExpandable)
			{
				this.needRefreshAction = true;

				// Refresh the playlist if it is older than one day, unless track info is being shown
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else
			{
				// The playlist isn't loadable via JSON
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio385498/playlist_845632_686881_385498";
				Playlist.PlaylistBuilder loadedBuilder = builder.withResources(this, R.array.Audio385498_track_files,
						R.array.Audio385498_track_titles, R.array.Audio385498_track_descriptions,
						R.array.Audio385498_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.playlistMode = getShufflePreference();
				loadedBuilder.repeatMode = getRepeatPreference();
				loadedBuilder.ownerClassName = getClass().getName();

				currentPlaylist = loadedBuilder.build();
				updatePlaylistView();
			}
		} else
		{
			// Playlist is either loading or expanding
			if (savedInstanceState == null)
			{
				// A fresh start recomputes these; a recreated activity has already restored them
				// from the saved state.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio385498_track_types, R.array.Audio385498_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Audio385498_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Make this a music-controlled activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Store the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Runs last so the inflated controls exist to be colored.
		applyTheme(-1);
	}

	/**
	 * Dialog 2 wraps the inflated track info view, kept in trackInfoView for onPrepareDialog; OK
	 * or cancel clear showingTrackInfo so it is no longer saved as showing. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops a running fetch and drops the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // Track info
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3: // Getting track info
			{
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dlg)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share action is pinned with an icon or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spin requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The 'refresh' action is only shown when the playlist is expandable
		if (this.needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning)
				startRefreshAnimation();
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The track info fetch and the blink timer are stopped so they do not touch this activity
	 * after it is gone; the service reference is dropped last.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancel the track info task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		if (blinkTimer != null)
			blinkTimer.stop();

		audioService = null;

		super.onDestroy();
	}

	/**
	 * A false handled value sends the item on to the base class. The shuffle entries change the
	 * mode and still pass through, and the repeat entries need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			// Always shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.share:
			{
				String nowPlayingText = "";

				// The service's now-playing text is used unless it is empty or "no track", and a
				// remote track adds its URI. Without a service track, the current playlist row is
				// described instead.
				if (audioService != null && audioService.hasTrack())
				{
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, status);

					// Add the link of the current track
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += currentItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					// Playback isn't running; fall back to the current playlist item
					nowPlayingText = buildNowPlayingText(currentPlaylist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, ColorUtils.getShareSubject(this, defaultTitleRes));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save playlist position
		savePlaylistPosition();

		retainingInstance = false;
	}

	/**
	 * Fills dialogs just before they show. For dialog 2 each section is shown only with non-empty
	 * text, hiding its heading and divider otherwise. For dialog 3 it starts the fetch that fits
	 * pendingItem, and posts the missing-item runnable when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);
		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set the actual text displays
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

					View headingBar = trackInfoView.findViewById(R.id.artist_heading);
					final View headingLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingBar != null)
							headingBar.setVisibility(View.VISIBLE);
						if (headingLine != null)
							headingLine.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingBar != null)
							headingBar.setVisibility(View.GONE);
						if (headingLine != null)
							headingLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					headingBar = trackInfoView.findViewById(R.id.album_heading);
					final View headingLine2 = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingBar != null)
							headingBar.setVisibility(View.VISIBLE);
						if (headingLine2 != null)
							headingLine2.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingBar != null)
							headingBar.setVisibility(View.GONE);
						if (headingLine2 != null)
							headingLine2.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					headingBar = trackInfoView.findViewById(R.id.year_heading);
					final View headingLine3 = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingBar != null)
							headingBar.setVisibility(View.VISIBLE);
						if (headingLine3 != null)
							headingLine3.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingBar != null)
							headingBar.setVisibility(View.GONE);
						if (headingLine3 != null)
							headingLine3.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					headingBar = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View headingLine4 = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingBar != null)
							headingBar.setVisibility(View.VISIBLE);
						if (headingLine4 != null)
							headingLine4.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (headingBar != null)
							headingBar.setVisibility(View.GONE);
						if (headingLine4 != null)
							headingLine4.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					headingBar = trackInfoView.findViewById(R.id.description_heading);
					final View headingLine5 = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingBar != null)
							headingBar.setVisibility(View.VISIBLE);
						if (headingLine5 != null)
							headingLine5.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Restore the scroll position once the view is laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting defers the scroll until after layout, when the content
								// height is known.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (headingBar != null)
							headingBar.setVisibility(View.GONE);
						if (headingLine5 != null)
							headingLine5.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3:
			{
				final AudioItem trackItem = pendingItem;
				if (trackItem != null)
				{
					// Live streams take their info from the stream server, unless their URI equals
					// lastBadHtml, in which case an empty result is shown at once.
					if (trackItem.type.isLiveStream())
					{
						// Live streams get their info from the stream server
						if (isNewHtml(trackItem.uri))
						{
							pendingItem = trackItem;
							MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio385498_MetadataResultListener(this, trackItem));
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{trackItem.uri});
							break;
						}
						showTrackInfo(trackItem, LookupResult.empty());
						break;
					}

					pendingItem = trackItem;
					// Shared by the asset and remote tasks: it clears the task state, then on the
					// UI thread closes the progress dialog and fills the fields. A missing title
					// or description falls back to the item's own; missing album, artist or year
					// stay empty or null and their sections are hidden.
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);

										trackInfoTitle = info != null && info.title != null ? info.title : trackItem.title;
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = info != null && info.description != null ? info.description : trackItem.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					};

					// Asset tracks are read from the app's assets, under the playlist folder when
					// one is set; for example folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
					if (trackItem.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String uri = trackItem.uri;
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still opens with the
							// item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										populateTrackInfo(trackItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
						break;
					}

					// Any other item's metadata is fetched from its URI by a background task.
					RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{trackItem.uri});
					break;
				}

				if (handler != null)
					handler.post(new Audio385498_MissingItemRunnable(this));
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes; any mode other than sequential
	 * checks shuffle on, and any repeat mode other than one-track or all-tracks checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu smi = item.getSubMenu();
			if (smi != null)
			{
				Playlist.PlaylistMode shuffleMode = getShufflePreference();
				item = smi.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item == null) return super.onPrepareOptionsMenu(menu);
		SubMenu smi = item.getSubMenu();
		if (smi == null) return super.onPrepareOptionsMenu(menu);
		Playlist.RepeatMode repeatMode = getRepeatPreference();
		int id = R.id.repeat_mode_off;
		switch (repeatMode)
		{
			case ONE_TRACK:
				id = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				id = R.id.repeat_mode_all;
				break;
			default:
				break;
		}
		item = smi.findItem(id);
		if (item != null)
			item.setChecked(true);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * pendingPosition supplies the row recorded by setSoundWithPermission. The pending command is
	 * cleared afterward whatever the outcome, including denial and codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the pending command type
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Only expandable playlists react. If the manager's last status was EXPANDED the playlist is
	 * expanded again; if SAVED it is reloaded from the file with the one-day age limit; other
	 * statuses leave it alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio385498_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks the instance as being retained; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is saved only when non-null, and the scroll offset only while the dialog is
	 * showing, read from the live scroll view; otherwise onCreate reads the offset as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the state of the track info
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh state
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the receivers. The audio service is bound only when neither
	 * bound nor already requested, while the cache service is bound on each start. Each receiver
	 * is registered only when its field is null, and onStop unregisters and clears them, so each
	 * start registers each receiver once. It ends with a UI refresh that shows the idle state
	 * until the connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!audioServiceBound && !bindRequested)
		{
			bindRequested = true;
			Intent audioIntent = new Intent("com.allefen.atifaslam.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Storing the bindService result lets onStop unbind even if the connection callback has
		// not run yet.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.allefen.atifaslam.broadcast.STATE_CHANGED");
			filter.addAction("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.allefen.atifaslam.broadcast.POSITION_CHANGED");
			filter.addAction("com.allefen.atifaslam.broadcast.TRACK_CHANGED");
			filter.addAction("com.allefen.atifaslam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.allefen.atifaslam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			// Not STATUS_CHANGE: the sync pass's own status writes send it, so it would restart the pass without end.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.LOADED");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DELETED");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.SAVED");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels a running sync
	 * pass, unbinds both services, unregisters the receivers and drops view references; the
	 * audioService reference itself is kept until onDestroy.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist again in case we modified the state
		if (playlistExpandable && !Audio385498_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the service
		if (audioServiceBound || bindRequested)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		// cacheService is cleared here, which CacheSyncTask and the context menu treat as not
		// bound.
		if (cacheBound) { unbindService(cacheConnection); cacheBound = false; cacheService = null; }

		// Disconnect from the receivers
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clear out references to views so they don't hang around in the heap
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A status bar color of -1 leaves the controls' background as it is; the window background
	 * color goes to applyTheme, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int windowBackgroundColor)
	{
		if (statusBarColor != -1)
		{
			// Update our view elements which implicitly use the title bar color
			toolbarColor = statusBarColor;
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarLayout != null)
				toolbarLayout.setBackgroundColor(toolbarColor);
		}

		applyTheme(windowBackgroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the layout to the base class's content setup.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Nothing is done for either result
			String action = intent.getAction();
			if (!"com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.allefen.atifaslam.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Reacts to the playlist manager. For LOADED and EXPANDED, whether the service was running
	 * this list is decided before currentPlaylist is replaced, and the stored modes are read first
	 * and written onto the new instance so the file's modes do not win. The new instance is merged
	 * into the service and shown; LOADED also saves it and restores the blink, while EXPANDED
	 * stops the spinner. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// A new playlist instance has been loaded
				boolean playlistRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

				// Save these, because we need to reapply them
				Playlist.RepeatMode repeatMode = getRepeatPreference();
				Playlist.PlaylistMode shuffleMode = getShufflePreference();

				// The loaded instance is read from the manager's static slot, not from the
				// broadcast.
				Playlist playlist = Audio385498_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = shuffleMode;

					mergePlaylist(currentPlaylist);
					updatePlaylistView();
					updateShuffleIcon(getShufflePreference());
					updateRepeatIcon(getRepeatPreference());
					savePlaylist();

					if (playlistRunning)
					{
						// Set the current playlist on the service once more, since the one it has is probably an invalid copy
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}

					// Restore the blink state if we were paused
					updatePlaybackUi();
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			} else if ("com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start expanding the playlist now
				expandPlaylist();
			} else if ("com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// An existing playlist instance has been preserved and expanded
				boolean playlistRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));

				// Save these, because we need to reapply them
				Playlist.RepeatMode repeatMode = getRepeatPreference();
				Playlist.PlaylistMode shuffleMode = getShufflePreference();

				Playlist playlist = Audio385498_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = shuffleMode;

					mergePlaylist(currentPlaylist);
					updatePlaylistView();
					updateShuffleIcon(getShufflePreference());
					updateRepeatIcon(getRepeatPreference());

					if (playlistRunning)
					{
						// Set the current playlist on the service once more, since the one it has is probably an invalid copy
						audioService.setPlaylist(currentPlaylist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do here - we don't process the result of a save operation
			} else if ("com.allefen.atifaslam.Audio385498.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.allefen.atifaslam.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only ERROR_EXPANDING has an effect, stopping the spinner; saving and loading
					// errors are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Each cache broadcast starts a fresh sync pass, and the field then points at the newest pass.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio385498.this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Ignores broadcasts unless the service plays this screen's playlist. Preparing shows the
	 * pause button with progress at zero, stopped resets the seek bar and blanks the title unless
	 * it reads "no track", playing does a full refresh and paused starts blinking. The list is
	 * then redrawn so row states follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// No need to do processing of anything here if the running playlist is not the one we're displaying
			if (!isServicePlayingPlaylist())
				return;

			if ("com.allefen.atifaslam.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.allefen.atifaslam.extra.STATE");
				intent.getIntExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);
						stopBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();

						updatePlayButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updatePlaybackUi();

						updatePlayButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.allefen.atifaslam.broadcast.POSITION_CHANGED".equals(action))
			{
				// The playback position changed in the service
				if (seekBar != null)
				{
					// A missing extra is treated as position 0.
					int seekPosition = intent.getIntExtra("com.allefen.atifaslam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.allefen.atifaslam.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				// A late message after the service has stopped clears the title instead
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					title = "";

				setTrackTitle(title);
			} else if ("com.allefen.atifaslam.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do when a new track starts
			} else if ("com.allefen.atifaslam.broadcast.ERROR".equals(action))
			{
				// The error text replaces the title; a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// Syncs the cache states of the playlist items with the cache settings and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the receiver before execute; every read of activity state in the pass goes
		 * through it.
		 */
		Audio385498 activity;

		/**
		 * Runs off the UI thread and reconciles each row's cache entry. A complete entry whose
		 * file is gone, or with caching off, becomes incomplete; a downloaded but incomplete entry
		 * becomes complete if its file exists, otherwise NONE. With a player, queued remote tracks
		 * start downloading when auto-download is on, stale PLAYING or STREAMING entries become
		 * STOPPED, and the current row of the running playlist is marked streaming, playing or
		 * paused. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.currentPlaylist;
			boolean itemsChanged = false;

			if (playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// If there is an audio service running, sync with it so we can check which item is now playing/streaming
				if (activity.audioService != null)
				{
					boolean playlistContainsPlayer = activity.currentPlaylist.matches(activity.audioService.getPlaylist());

					// When the service plays another playlist this placeholder never decides
					// anything, since each use of itemIsCurrent is paired with
					// playlistContainsPlayer.
					AudioItem nowPlaying = playlistContainsPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.currentPlaylist.size();
					// The loop stops early once the task is cancelled, as onStop does.
					for (int ii = 0; ii < count && !isCancelled(); ii++)
					{
						AudioItem item = activity.currentPlaylist.getItem(ii);
						if (item != null)
						{
							String fileUri = item.uri;
							boolean itemIsCurrent = item.isSameAs(nowPlaying);

							if (activity.cacheService.hasItem(fileUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fileUri);
								if (cacheItem.complete)
								{
									// If it is complete but the file is now missing, reset it
									if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName)))
									{
										// For example, a downloaded track whose file was deleted,
										// or any complete track while caching is off, is marked
										// incomplete and the list redraws.
										activity.cacheService.setItemComplete(fileUri, false);
										itemsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
										activity.cacheService.setItemComplete(fileUri, true);
									else
										activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
									itemsChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// Download queued items that come from the Internet
									if (item.isRemote() && !item.type.isLiveStream())
										activity.cacheService.startDownload(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistContainsPlayer || !itemIsCurrent))
								{
									// The item is no longer playing
									activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}

							// Mark the current item of the running playlist as playing, streaming or paused
							if (playlistContainsPlayer && itemIsCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								} else
								{
									// A current row that is neither playing nor paused keeps its
									// cache state and does not count as a change.
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(fileUri, newState);
								itemsChanged = true;
							}
						}
					}
				} else    // There's no player running, so only sync the downloaded states
				{
					// Without a service only the completeness checks run; playing states are left
					// as they are.
					int count = activity.currentPlaylist.size();
					for (int ii = 0; ii < count && !isCancelled(); ii++)
					{
						AudioItem item = activity.currentPlaylist.getItem(ii);
						if (item != null)
						{
							String fileUri = item.uri;

							if (activity.cacheService.hasItem(fileUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fileUri);
								// Complete entries whose file is present are left alone; the
								// others become incomplete.
								if (cacheItem.complete)
								{
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
										continue;
									activity.cacheService.setItemComplete(fileUri, false);
								} else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
										activity.cacheService.setItemComplete(fileUri, true);
									else
										activity.cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}
						}
					}
				}
			}

			return itemsChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; the list is redrawn only when the pass changed something and was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean itemsChanged = (Boolean) result;

			if (!isCancelled() && itemsChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
