/*
 * Plays a fixed list of audio tracks through a bound AudioService and shows them in a
 * RecyclerView. onCreate builds the Playlist from resource arrays or asks a playlist manager
 * service to load or expand it. The manager returns the list through a static field and a local
 * broadcast to PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * receivers, and onStop undoes each step, so the two must change together. Service broadcasts
 * drive the seek bar, buttons, title and row redraws. Shuffle and repeat modes live in shared
 * preferences and are pushed to both this activity's list and the service's list.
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

/**
 * Receives control-bar clicks through onClick, and row taps and row context menus through the
 * PlaylistAdapter callbacks. Nearly all state lives in fields shared by those callbacks, the two
 * service connections and the broadcast receivers.
 */
public class Audio384924 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ItemMenuListener {

	// Common
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the literal "material".
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	// UI
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * The list shown in the rows. It is replaced by the service's own object when their contents
	 * match on connect, and by the manager's list on PLAYLIST_LOADED or PLAYLIST_EXPANDED, so code
	 * must not hold on to an older reference.
	 */
	private Playlist playlist = null;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
	 * first connection, so every use is guarded by a null check or by isPlayingPlaylist.
	 */
	private AudioService audioService;
	/**
	 * -1 means not yet resolved; onCreate fills it from ColorUtils, and both share fallbacks pass
	 * it to ColorUtils.getShareSubject.
	 */
	int defaultTitleRes = -1;
	private AudioCacheApi pendingDialog = null;
	private View trackInfoView = null;
	/**
	 * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied
	 * in onPrepareDialog; showTrackInfo resets it to 0 for a new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog sections. onPrepareDialog hides any section whose text is
	 * null or empty, and all six survive recreation through the saved instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	AudioItem pendingItem = null; // Item whose track info is being fetched
	/**
	 * The running metadata task for pendingItem. It is cancelled when the progress dialog is
	 * cancelled or in onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask pendingTask = null;
	/**
	 * Saved and restored across recreation and compared by isNewStatus before a live-stream
	 * metadata fetch; being volatile, every read sees the latest write from any thread.
	 */
	volatile String lastBadHtml = null;
	/**
	 * Permission flow state: the waiting request (1, 2 or 3) and the waiting row, with -1 meaning
	 * none. checkStoragePermission and requestWriteSettingsPermission set both, and each outcome
	 * (grant, denial, dialog cancel, settings refusal) resets them to -1 so a later callback
	 * cannot act on an old row.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused for every later message.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starts at a value other than -1, so applyThemeColors keeps it when neither a custom accent
	 * nor a toolbar theme is available.
	 */
	private int accentColor = -1 ^ (1 << 29);
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
	 * it from the accent or from the toolbar theme's secondary color.
	 */
	private int controlTint = -1 ^ (1 << 29);
	/**
	 * serviceBound turns true in onServiceConnected, while serviceBinding turns true as soon as
	 * bindService is called. This stops onStart from binding twice while a connection is pending,
	 * and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches, all true here. onCreateItemMenu adds the ringtone, notification, alarm and
	 * share entries only while their switch is set, onContextItemSelected acts on them under the
	 * same test, and shareMenuEnabled decides whether the toolbar share item stays.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Configuration
	private boolean playlistExpandable;	// True if the playlist can be expanded and refreshed
	private boolean autoPlayPending;	// True if we have automatically requested autoplay
	private boolean retainedInstance;	// True if Activity is being destroyed/recreated
	/**
	 * Set up in onCreate before any adapter refresh; playTrackAt, onClick and the receivers call
	 * recyclerView.getAdapter() directly, so it must exist before they run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Service-related
	private AudioServiceReceiver receiver = null;
	/**
	 * Each receiver field is non-null only between onStart and onStop. onStart registers a
	 * receiver when its field is null and onStop unregisters and clears it, which keeps
	 * registration one-to-one.
	 */
	private SetRingtoneReceiver setRingtoneReceiver = null;
	private PlaylistManagerReceiver playlistManagerReceiver = null;
	private AudioCacheServiceReceiver cacheReceiver = null;
	/**
	 * Latest cache sync pass; each cache broadcast stores a new task here, and onStop cancels
	 * whichever is current.
	 */
	private CacheSyncTask cacheSyncTask = null;

	// Refresh action
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;	// True if refresh has not completed
	private boolean refreshAvailable;	// True if refresh options should be available
	/**
	 * True while the track info dialog should be on screen. It is set by showTrackInfo, cleared by
	 * the dialog's OK or cancel, and carried across recreation so onCreate can force a fresh
	 * playlist load.
	 */
	boolean trackInfoShowing = false;
	/**
	 * Ids for showDialog. 2 is the track info dialog built in onCreateDialog and filled in
	 * onPrepareDialog; 3 is the progress dialog whose preparation starts the metadata fetch.
	 */
	static final int AUDIOINFODIALOG = 2;

	static final int GETTING_TRACK_INFO_DIALOG = 3;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Submenu id checked in onPrepareOptionsMenu when the stored mode is SEQUENTIAL.
	 */
	private static final int SHUFFLE_MODE_OFF_ID = R.id.shuffle_mode_off;
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio384924_activity_title); }

	/**
	 * Stores the request code and row in the pending fields, then either acts at once or asks for
	 * storage write permission. With the permission already granted, codes 1, 2 and 3 map to
	 * ringtone, notification and alarm, setAsRingtone runs and the pending fields are reset.
	 * Otherwise the system prompt is shown directly, or after a confirm dialog when the platform
	 * asks for a rationale, and onRequestPermissionsResult finishes the job using
	 * pendingTrackIndex.
	 */
	private void checkStoragePermission(int requestCode, int trackIndex) {
		// Save ID of the menu item we clicked, since it'll get passed to our
		// permission callback
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// Passes pendingRequestCode, which holds the same value as
										// the requestCode argument stored above, so
										// onRequestPermissionsResult can pick the sound type from
										// it.
										ActivityCompat.requestPermissions(Audio384924.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									// Cancel, or any other button, ends the flow and resets both
									// pending fields so a later result cannot act on this row.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// An unknown request code falls through the switch and only resets the pending fields.
			switch (requestCode) {
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Builds the share text for one row. With a title, the optional parts follow inside
	 * parentheses in the order album, artist, year; for example title "Song" with artist "A" and
	 * year "1999" but no album gives "Song (A, 1999)". A remote item then gets a space and its URI
	 * appended. Without a title the URI alone is used and nothing is appended, and a null item
	 * leaves the inner text empty. The result is always passed through the listening_to format
	 * string.
	 */
	private String describeItem(AudioItem item) {
		String artist_album_year = "";
		String titleText = "";

		if (item != null) {
			String title = item.title;

			if (title == null || title.length() == 0) {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					titleText = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Create "title (album, artist, year)"
				if (hasAlbum || hasArtist || hasYear) {
					artist_album_year = title + " (";

					if (hasAlbum) {
						artist_album_year += album;

						if (hasArtist) {
							artist_album_year += ", " + artist;
						}

						if (hasYear) {
							artist_album_year += ", " + year;
						}
					} else if (hasArtist) {
						artist_album_year += artist;

						if (hasYear) {
							artist_album_year += ", " + year;
						}
					} else if (hasYear) {
						artist_album_year += year;
					}

					artist_album_year += ")";
				} else {
					// With no optional part the title stands alone, without parentheses.
					artist_album_year = title;
				}

				// Only items whose isRemote is true get the URI, separated from the text by one
				// space.
				if (item.isRemote()) {
					if (artist_album_year.length() > 0) {
						artist_album_year += " ";
					}

					artist_album_year += item.uri;
				}

				titleText = artist_album_year;
			}
		}

		return getString(R.string.listening_to, titleText);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the greatest age
	 * the saved copy may have. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * local broadcast, and the latter leads to expandPlaylist. onCreate passes one day, or 0 when
	 * a track info dialog has to be rebuilt.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent msg = new Intent("com.allefen.atifaslam.Audio384924.PlaylistManager.action.LOAD", null, this,
				Audio384924_PlaylistManager.class);

		// Specify a filesystem-legal name for the playlist file
		msg.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", "Audio384924_playlist.json");
		// The file name above is also used by expandPlaylist, savePlaylist and the
		// download-and-play reload intent, so all of them share one file; the age limit is in
		// milliseconds.
		msg.putExtra("com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(msg);
	}

	// Track info from Shoutcast service
	void showTrackInfo(final AudioItem item, final LookupResult info) {
		// Receives the result of a metadata lookup for item and shows it in the track info dialog.
		// The pending fields are cleared right away, before the posted work runs, so a cancel of
		// the progress dialog in between finds no task to cancel. The dialog work itself is posted
		// through the handler to the main thread.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(GETTING_TRACK_INFO_DIALOG) builds a new one through
					// onCreateDialog.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcastInfo = "";

					// Save away information to fill in later
					if (info != null && info != LookupResult.empty()) {
						// Reached when info is non-null and is not the very object returned by
						// LookupResult.empty(); the comparison is by reference.
						String lineSeparator = System.getProperty("line.separator");

						if (info.getDescription().length() > 0) {
							// A non-empty description is placed under the title after a blank
							// line; title "Live" and description "News" give "Live", an empty
							// line, then "News".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
						} else {
							trackInfoTitle = item.title;
						}

						// Five stats lines follow: status, current and unique listeners, peak,
						// maximum, and bitrate, each separated by the system line separator with
						// none after the last.
						shoutcastInfo = getString(
								info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator;
						shoutcastInfo += getString(
								R.string.metadata_bitrate, info.bitrate);
					} else {
						// Without lookup data only the title is set, and the stats text stays
						// empty so that section is hidden.
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are not filled on this path, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top; only a recreated one restores a
					// saved offset.
					trackInfoScrollY = 0;
					trackInfoShowing = true;

					showDialog(AUDIOINFODIALOG);

					isNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list, then to the list held by the service,
	 * shuffling each when the mode is SHUFFLE. The service's list is reshuffled only when it does
	 * not have the same order as the local list, so a shared or already matching list is not
	 * shuffled a second time. The mode is then stored as PLAYLIST_MODE, which getShuffleMode reads
	 * back, and a non-empty toastText is shown.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastText) {
		// Take care of the current list first, and then any queued playlist
		if (playlist != null) {
			playlist.playlistMode = shuffleMode;

			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = shuffleMode;

			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the new mode, whether we changed the current list or not
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so an immediate getShuffleMode, such as on the next
				// tap of the indicator, already sees the new mode.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the accent. SEQUENTIAL restores the plain
	 * shuffle icon tinted with controlTint. Any other mode gets the same plain look and returns
	 * before the shared tint step.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		// Update buttons
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int color;

			switch (mode) {
				case SHUFFLE:
					color = accentColor;
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = controlTint;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike setShuffleMode, the service receives the mode through setRepeatMode rather than a
	 * field, and neither list is reordered. The mode is stored as REPEAT_MODE for getRepeatMode,
	 * and a non-empty toastText is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the new mode, whether we changed the current list or not
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in controlTint. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent color. Any other mode returns early with the
	 * plain icon in controlTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Update buttons
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int color;

			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = controlTint;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Uses one listener for both buttons, so the listener must tell them apart by its which
	 * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelListener covers the dialog being
	 * cancelled, for example with the back key.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows, and play hides, only when playing is true and the service holds this
	 * activity's list; in every other case play shows and pause hides. The views are looked up
	 * once and cached in the fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlaying = playing && isPlayingPlaylist();

		// Play button, pause/stop buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(showPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml. A null argument gives false,
	 * so a live-stream item with no URI goes straight to an empty result in onPrepareDialog.
	 */
	private boolean isNewStatus(String newStatus) {
		return newStatus != null && !newStatus.equals(lastBadHtml);
	}

	/**
	 * Used when the system settings write permission is missing. After confirmation it opens the
	 * platform's write-settings screen for this package with request code 50. onActivityResult
	 * then checks again and, if writing is allowed, continues with checkStoragePermission using
	 * the stored code and row.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the screen for this app instead of the full
							// app list.
							intent.setData(Uri.parse("package:com.allefen.atifaslam"));
							startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Reuses one Toast, created with empty text on first use, so each call replaces the text of
	 * the same toast; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Base-class callback with extracted colors. A toolbarColor of -1 means none, so the control
	 * panel keeps its background. The accent goes on to applyThemeColors, where -1 means fall back
	 * to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		boolean applyToolbarColor = toolbarColor != -1;

		if (applyToolbarColor) {
			this.toolbarColor = toolbarColor;

			// Control panel
			LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControlLayout != null) {
				musicControlLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	/**
	 * Resolves the accent and the control tint, then applies them to the control bar. With
	 * accentColor -1 the toolbar theme's primary color is used if the toolbar_theme attribute
	 * resolves; otherwise the previous accent is kept. controlTint starts as the accent and
	 * becomes the toolbar theme's secondary color when that theme exists. Play, pause, previous,
	 * next, the title and both time texts get the accent. The shuffle and repeat indicators get
	 * controlTint, which updateShuffleIndicator and updateRepeatIndicator may later replace for
	 * active modes.
	 */
	private void applyThemeColors(int accentColor) {
		// Get theme color if no custom color; update color filters
		if (accentColor == -1) {
				int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

				if (toolbarThemeResId != 0) {
					// Use the toolbar's theme color
					accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeResId));
					this.accentColor = accentColor;
				}
		} else {
			this.accentColor = accentColor;
		}

		controlTint = this.accentColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeResId != 0) {
			Context toolbarTheme = ThemeUtils.getThemeContext(this, toolbarThemeResId);
			controlTint = ThemeUtils.getSecondaryColor(toolbarTheme, this.accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.accentColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);

		if (timeTotal != null) {
			timeTotal.setTextColor(this.accentColor);
		}
	}

	/**
	 * Hands one row to SetRingtoneService for the given RingtoneManager type after a chain of
	 * checks, each of which fails with a long toast. External storage must be mounted, a list must
	 * exist, and the index must be valid, so a reset -1 index gives the could-not-get-item
	 * message. The item must not be a live stream, and the ringtone type also needs telephony. The
	 * service receives the item, the list's folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		// Requires WRITE_EXTERNAL_STORAGE permission
		boolean mExternalStorageAvailable = false;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		}

		if (mExternalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Notification and alarm sounds remain allowed on devices without
						// telephony; only TYPE_RINGTONE is refused here.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.allefen.atifaslam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			int messageId = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(messageId, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime) {
		// The view is cached on first lookup; setCurrentTime and setTrackTitle follow the same
		// lazy pattern.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Makes trackIndex current and asks the service to play it. The local index is set first and
	 * the item is fetched from the adapter. Nothing more happens if the adapter has no item there
	 * or the service is not connected yet. Otherwise the service gets this list, a zero retry
	 * count and autostart off before the PLAY intent with TRACK_INDEX is started.
	 */
	private void playTrackAt(int trackIndex) {
		// Set current track in playlist, then notify PlayerService
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// Dropping the cached title view makes updateFromService write the new track's
				// now-playing text, since it replaces the title only when trackTitleView is null
				// or the no_track text is showing.
				trackTitleView = null;

				// If the service is not bound yet, binding with the same intent delivers its state
				// through onServiceConnected; when already bound, the control bar is updated at
				// once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateFromService();
				}
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Lowercases "Audio", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to labels for error toasts. Any other type throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int typeNameId = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeNameId);
	}

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation and compared with the no_track string by updateFromService and by the Stopped
	 * handling.
	 */
	private String statusText;

	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the list from the four resource arrays, save
	 * it, and announce PLAYLIST_EXPANDED. Before the intent is sent, the manager's static loaded
	 * list is set to a built playlist carrying the id, the stored modes and this class name,
	 * without the resource contents. updateRefreshMenu then shows progress, or defers it until the
	 * menu exists.
	 */
	private void expandPlaylist() {
		Intent msg = new Intent("com.allefen.atifaslam.Audio384924.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio384924_PlaylistManager.class);

		// Let PlaylistManager know what to expand
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		// Same id string as the list built directly in onCreate.
		expander.id = "Audio384924/playlist_845632_686881_384924";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio384924_PlaylistManager.setLoadedPlaylist(expander.build());

		msg.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio384924_track_files);
		msg.putExtra("com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio384924_track_titles);
		msg.putExtra("com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio384924_track_descriptions);
		msg.putExtra("com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio384924_track_types);

		// Specify a filesystem-legal name for the save-file
		msg.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", "Audio384924_playlist.json");
		msg.putExtra("com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(msg);

		updateRefreshMenu();
	}

	/**
	 * Binds the current list to the adapter, creating the adapter on first use, scrolls to the
	 * saved listIndex, then settles any pending autoplay. Autoplay needs both list and service. An
	 * AutoPlayTrack from the intent wins over autoPlayPending, and play starts only if the service
	 * is stopped, or paused on a different list. For example, AutoPlayTrack 3 while paused on this
	 * same list plays nothing, yet autoPlayTrack still drops to -1. With neither pending the
	 * method returns before clearing autoPlayPending.
	 */
	private void refreshPlaylistAdapter() {
		// After changing the playlist adapter, scroll to the saved position
		if (recyclerView == null) {
			return;
		}

		int index = -1;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio384924);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex comes from the activity's own preferences, written by savePlaybackState; it is
		// 0 when never saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start a pending autoplay unless the service is already playing this list
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentTrack = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentTrack = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
					playTrackAt(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Created when the activity object is built on the main thread, so work posted through it,
	 * such as showTrackInfo's dialog changes, runs on the main thread.
	 */
	private final Handler handler = new Handler();

	private SharedPreferences getPrefs() {
		// This file holds the shuffle and repeat modes and is separate from the activity's own
		// getPreferences file, which holds the list position.
		return getSharedPreferences("com.allefen.atifaslam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. Enum valueOf never returns null, so the list, service
	 * and OFF fallbacks apply only if getPrefs yields null. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	@SuppressWarnings({"null"})
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Return list mode or shared preference
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			// Get from current list
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				// Default
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme for PLAYLIST_MODE with default SEQUENTIAL: the stored value wins over the list's
	 * and the service's mode, and an unknown stored name throws.
	 */
	@SuppressWarnings({"null"})
	private Playlist.PlaylistMode getShuffleMode() {
		// Return list mode or shared preference
		Playlist.PlaylistMode listMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			listMode = Playlist.PlaylistMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (listMode == null) {
			// Get from current list
			if (playlist != null) {
				listMode = playlist.playlistMode;
			} else if (audioService != null) {
				listMode = audioService.getShuffleMode();
			} else {
				// Default
				listMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return listMode;
	}

	/**
	 * Handles the control bar. Play hands this list to the service and plays the list's current
	 * index, or 0 without a list; pause and stop send the service's actions. Previous and next go
	 * to the service while it holds this list; otherwise they only move the local current index
	 * and redraw the rows. The shuffle button toggles between SEQUENTIAL and SHUFFLE, with any
	 * non-sequential mode counting as on. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
	 * OFF.
	 */
	@Override
	public void onClick(View v) {
		// Toolbar buttons
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					playIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", playlist != null ?
							playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist is true only with audioService non-null, so the service call
				// here is guarded.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	private int displayRotation = -1;

	private int autoPlayTrack = -1;

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Cached views, looked up lazily. onStop clears trackTitleView and seekBar, and playTrackAt
	 * clears trackTitleView so the next update re-reads the title.
	 */
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;

	/**
	 * On connect, the service instance comes from the binder's reference, the control bar is
	 * updated, and the blink timer starts if the service is paused on this list. The two lists are
	 * then reconciled, any pending autoplay runs, and the indicators show the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateFromService();

			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A null or empty service list is replaced by this one further down, while a
				// non-empty list with other contents is left in place.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When contents match, the activity adopts the service's object, so both refer
					// to one Playlist and mode or index changes made through either are seen by
					// both.
					if (playlist.matches(servicePlaylist)) {
						// The service's playlist has the same content; use it
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// No current playlist, so make the new one current
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}

				// Unlike refreshPlaylistAdapter, this path plays the pending track without
				// checking whether the service is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Tests list identity through matches, not playback, so it is true while the service holds
	 * this list even when paused or stopped.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Hands a freshly loaded list to the service while keeping its playback position. If the
	 * service already holds a list that is neither the playlist field's object nor matching
	 * newPlaylist in content, it returns and the service keeps its list. Otherwise the service's
	 * current track is carried over and its state copied before setPlaylist, and a service without
	 * a list simply gets the new one. The receiver assigns the playlist field before calling, so
	 * the identity test compares with newPlaylist itself.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkState();

				if (!servicePlaylist.isSameObject((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Carry the service's current track over to the new list
					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if its list item there is the item it is
					// playing. Otherwise the playing item is looked up in the new list, first as
					// an item, then by URI. For example, service index 4 holding a different item,
					// found at 6 in the new list, makes 6 current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);

							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state so savePlaybackState records it with the new
				// list.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Request codes: 1 to 3 name the sound type for storage permission requests and are stored in
	 * pendingRequestCode; 50 marks the return from the write-settings screen in onActivityResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Before API 23 there is no runtime check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = android.provider.Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * @return true if device has telephony capability
	 */
	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available; otherwise any phone type other
		// than PHONE_TYPE_NONE counts as telephony.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Finishes a storage permission request using the stored row, since the callback carries only
	 * the code. An empty grantResults array, as on a cancelled request, does nothing. The pending
	 * fields are reset afterwards for every code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view. If the options menu has
	 * not been created yet, refreshInProgress is set instead, and onCreateOptionsMenu calls back
	 * here once the item exists; the flag is also saved across recreation.
	 */
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Collapses the progress view and clears the deferred flag, leaving the refresh item itself in
	 * the menu.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	/**
	 * Brings the control bar in line with the service. When the service is missing or holds
	 * another list, the bar is reset to no track, zero times and the play button, and the rows are
	 * redrawn. Otherwise the seek bar gets the duration and position, the title is filled if
	 * unset, the one-second progress loop starts while playing, and a seek listener is installed.
	 * The seek bar is looked up anew on each call, since onStop clears it.
	 */
	private void updateFromService() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				// Not playing items from this playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				// Reset play/pause buttons, timer and title
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Refresh list rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Set totals and current time (if any) so they will show while paused
					seekBar.setMax(audioService.getDuration());

					// Only set the track title if we have not already set it
					if (trackTitleView == null
							|| statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The title is written only when no view is cached, no title has been set,
						// or the no_track text is showing, so an error message already displayed
						// is not overwritten.
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTime = "0:00";
					int progress = audioService.getCurrentPosition();

					// -1 means no position is known; the seek bar then sits at 0 and the clock
					// shows "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTime = TimeFormat.format(progress);
					} else {
						seekBar.setProgress(0);
					}

					setCurrentTime(currentTime);
					String totalTime = "0:00";
					int duration = audioService.getDuration();

					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					}

					setTotalTime(totalTime);

					// progressRunnable reposts itself every 1000 ms for as long as the service is
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Only user drags act, since setProgress calls from the progress loop and
						// the receivers report fromTouch false. Seeking the service also requires
						// it to hold this list, while the clock text follows the drag in either
						// case.
						if (fromTouch) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Called from onStop when the manager is neither saving nor expanding, and after each
	 * PLAYLIST_LOADED.
	 */
	private void savePlaylist() {
		Intent msg = new Intent("com.allefen.atifaslam.Audio384924.PlaylistManager.action.SAVE", null, this,
				Audio384924_PlaylistManager.class);

		// Specify a filesystem-legal name for the save-file
		msg.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", "Audio384924_playlist.json");

		// The manager picks the list up from a static field
		Audio384924_PlaylistManager.setLoadedPlaylist(playlist);
		startService(msg);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up views before state. The control bar stub is inflated first so the buttons exist for
	 * their click listeners, and the RecyclerView gets its layout manager before any adapter
	 * refresh. Saved state is then restored, the AutoPlayTrack extra read, and the playlist either
	 * requested from the manager or built directly, unless the manager is already loading one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up toolbar and player
		setToolbarTitle(R.string.Audio384924_activity_title);
		// The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep the
		// id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		View stopButton = findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip relayout of itself when only the adapter
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Other initialization
		if (defaultTitleRes == -1) {
			defaultTitleRes = ColorUtils.getDefaultTitleRes(this);
		}

		// Set when a metadata fetch was in progress before recreation; it forces a fresh load
		// below through a maximum age of 0.
		boolean needAction = false;

		// Update from state prior to rotation
		if (savedInstanceState != null) {
			// Each key must match the one written in onSaveInstanceState exactly.
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needAction = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Restores the title text before the service reconnects; updateFromService then leaves
			// it unless it is the no_track text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			// A row to play at start, -1 for none; consumed by refreshPlaylistAdapter or by
			// onServiceConnected.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Expand the playlist or load it from storage and refresh adapter
		autoPlayPending = false;

		// A load already running, as after rotation, is not restarted; its result arrives at the
		// receiver that onStart registers.
		if (!Audio384924_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio384924_track_types, R.array.Audio384924_track_files);

			if (playlistExpandable) {
				refreshAvailable = true;

				// 24 × 3600 × 1000 = 86,400,000 ms.
				long maxAge = 24 * 3600 * 1000;	// 1 day (ms)

				if (trackInfoShowing || needAction) {
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {
				// Build the playlist directly from resources
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				// Uses the same id as expandPlaylist and the modes from preferences; the list is
				// complete at once, so the adapter is refreshed synchronously.
				expander.id = "Audio384924/playlist_845632_686881_384924";
				expander = expander.withResources(this, R.array.Audio384924_track_files,
						R.array.Audio384924_track_titles,
						R.array.Audio384924_track_descriptions,
						R.array.Audio384924_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation the saved flags already hold these values, so only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio384924_track_types, R.array.Audio384924_track_files);
				refreshAvailable = playlistExpandable;
			}

			// Progress shows now, or is deferred until the options menu is created.
			if (Audio384924_PlaylistManager.isLoading(this)) {
				updateRefreshMenu();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for theme colors; onToolbarSwatchReady may call it again later with an extracted
		// accent.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the player service only when neither bound nor binding, binds the cache service on
	 * each start, registers each receiver whose field is null, then updates the control bar before
	 * the connection callback arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Player type 0, the same value that the play button and download-and-play send.
			Intent bindIntent = new Intent("com.allefen.atifaslam.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound records whether bindService succeeded, so onStop knows whether to unbind.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered here and unregistered in onStop
		if (receiver == null) {
			// State, text, position, track and error broadcasts from the audio service;
			// AudioServiceReceiver drops them unless the service holds this list.
			IntentFilter filter = new IntentFilter("com.allefen.atifaslam.broadcast.STATE_CHANGED");
			filter.addAction("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.allefen.atifaslam.broadcast.POSITION_CHANGED");
			filter.addAction("com.allefen.atifaslam.broadcast.TRACK_CHANGED");
			filter.addAction("com.allefen.atifaslam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();

			if (receiver != null) {
				broadcastManager.registerReceiver(receiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.allefen.atifaslam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Results of the LOAD, SAVE and EXPAND requests sent to the playlist manager.
			IntentFilter filter = new IntentFilter("com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			// Not STATUS_CHANGE: the sync pass's own status writes send it, so it would restart the pass without end.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DELETED");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ERROR");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.LOADED");
			filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.SAVED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updateFromService();
	}

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground, and
	 * resets retainedInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * On a restart after being hidden, an expandable list is expanded again if the manager reports
	 * EXPANDED, or reloaded if older than a day when it reports SAVED; other statuses leave the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio384924_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload if the saved list is older than a day
				loadPlaylist(24 * 3600 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Called when you are no longer visible to the user. You will next receive either onStart(),
	  * onDestroy(), or nothing, depending on later user activity.	*/
	@Override
	protected void onStop() {
		// Reverses onStart. An expandable list is saved unless the manager is still saving or
		// expanding, the cache pass is cancelled, both services are unbound, all receivers are
		// unregistered and cleared, and the cached views are dropped.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio384924_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding counts too, because bindService was called even if onServiceConnected has
		// not run yet.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// audioCacheService is dropped here because onServiceDisconnected is not called for a
		// normal unbind.
		if (cacheBound) { unbindService(cacheConnection); cacheBound = false; audioCacheService = null; }

		if (receiver != null) {
			broadcastManager.unregisterReceiver(receiver);
			receiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Cancel refresh indicator, leaving the action active
		hideRefreshProgress();
	}

	/**
	 * Cancels a running metadata fetch, stops the blink timer and drops the service reference
	 * before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Stores the dialog and title texts plus the playlist manager flags. The scroll offset is read
	 * live from the dialog's ScrollView while it is showing. pendingItem is written only when a
	 * fetch is pending, and onCreate treats its presence as needAction.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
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
		// Save playlist manager state
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Marked when the framework keeps the activity instance across a configuration change; the
	 * next onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds a row's context menu. Each entry's group id names the action and its item id is the
	 * row index, which onContextItemSelected reads back. Which entries appear depends on the item,
	 * the feature switches, whether this row is the service's current track, and the row's cache
	 * state.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null) {
					menu.setHeaderTitle(item.title);

					// "Get track info" is in group 6
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone is offered only on devices with telephony, matching the check in
				// setAsRingtone.
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}

				// Cache and player entries, each offered where its handler acts on this row
				boolean isCurrent = isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex);
				// isCurrent requires audioService to be non-null, so the later entries that test
				// isCurrent can call the service directly.
				String uri = playlist.getItemUri(trackIndex);
				// Without a bound cache service the row counts as NONE, so no cancel entry
				// appears.
				CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(uri).state : CacheItem.CacheState.NONE;

				// Download entries appear only for remote items that are not live streams, the
				// same test that groups 11 and 12 repeat.
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}

				if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				// Play shows unless this row is current and playing; resume shows when it is
				// current and paused, so a paused current row offers both.
				if (audioService != null && !(isCurrent && audioService.isPlaying())) {
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
				}

				if (isCurrent && audioService.isPaused()) {
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
				}

				if (isCurrent && audioService.isPlaying()) {
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}

				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
				}

				// Rewind appears for the current row, or for any row whose file is cached.
				if (audioService != null && (isCurrent || audioCacheService != null && audioCacheService.isCached(uri))) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}

				if (audioCacheService != null && audioCacheService.isCached(uri)) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * Dispatches on the group id, with the row index taken from the item id; -1 and unknown groups
	 * go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int trackIndex = menuItem.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Settings write permission comes first; the storage step follows directly, or
					// after the settings screen returns.
					if (canWriteSettings()) {
						checkStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
					}

					return true;
				}

				break;
			case 2:
				if (notificationEnabled ) {
					if (canWriteSettings()) {
						checkStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
					}

					return true;
				}

				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
					}

					return true;
				}

				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {
							String listening = describeItem(item);

							if (listening.length() == 0) {
								listening = getString(R.string.listening_to, ColorUtils.getShareSubject(this, defaultTitleRes));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}

				break;
			// Only records the row; showDialog then triggers onPrepareDialog, which starts the
			// fetch. The entry is reported handled even without a list or item.
			case 6: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}

				return true;
			}
			// Download and play builds a PendingIntent for AudioService's PLAY action. It carries
			// the row, the list id, the manager's prefs name, the title and a second PendingIntent
			// that reloads the playlist file. It is passed to the cache service's download call,
			// or to a DOWNLOAD intent with AUTOPLAY when the cache service is not bound.
			case 11: {
				// "Download and play"
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						// UniqueIds.next gives each PendingIntent its own request code, so two
						// requests with equal intents are not merged into one.
						int requestCode = UniqueIds.next();
						// This local copy shadows the field for the rest of the block.
						Playlist playlist = this.playlist;
						String displayTitle = item.title;
						Intent playIntent = new Intent("com.allefen.atifaslam.audio.action.PLAY", null, this,
								AudioService.class);
						// Add the played track
						playIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

						// Add the list that contains the played track
						if (playlist != null) {
							playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_MANAGER_PREFIX",
								Audio384924_PlaylistManager.getPrefsName());

						// Add the played track's title
						if (displayTitle != null && !displayTitle.isEmpty()) {
							playIntent.putExtra("com.allefen.atifaslam.extra.TITLE", displayTitle);
						}

						// Intent that reloads the playlist
						Intent msg = Audio384924_PlaylistManager.createLoadIntent(this, "Audio384924_playlist.json");
						playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, UniqueIds.next(), msg, 0));
						PendingIntent playEvent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// A null PendingIntent ends the action with an error toast.
						if (playEvent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, playEvent);
						} else {
							// Bring up the cache manager
							Intent downloadIntent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.allefen.atifaslam.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY_INTENT", playEvent);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}

				return true;
			}
			case 12:
				// "Download"
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY false reaches it through startService.
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri);
						} else {
							// Bring up the cache manager
							Intent downloadIntent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.allefen.atifaslam.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}

				return true;
			case 13:
				// "Stop download"
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs the bound cache service; without it the entry does nothing
					// but is still reported handled.
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}

				return true;
			// Play and resume share one path: both call playTrackAt for the row.
			case 14:
				// "Play"
				// falls through
			case 15:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the service holds this list and this row is its current
			// index, the same test that decided whether onCreateItemMenu offered them.
			case 16:
				// "Pause"
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}

				return true;
			case 17:
				// "Stop"
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}

				return true;
			// Rewind seeks the current row to 0 and, with a bound cache service, sets its cached
			// size to 0. A non-current row only has its cached size reset, which needs the cache
			// service. Either change redraws the rows.
			case 18:
				// "Reset"
				boolean doRefresh = false;

				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						}

						doRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
						doRefresh = true;
					}

					if (doRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			// Delete goes through the bound cache service, or by a DELETE intent when it is not
			// bound.
			case 19:
				// "Delete"
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(item.uri);
						} else {
							// Bring up the cache manager
							Intent deleteIntent = new Intent("com.allefen.atifaslam.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.allefen.atifaslam.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}

				return true;
			default:
				// Not handled here
				return super.onContextItemSelected(menuItem);
		}

		// Groups 1 to 4 reach here when their switch is off or no share intent was built, and
		// still report the item handled.
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Fills dialogs each time they are shown. In the track info dialog, each section (artist,
	 * album, year, stream stats, description) shows its heading, divider and text only when its
	 * text is non-empty. For the progress dialog it starts the fetch: live streams use
	 * MetadataFetchTask when isNewStatus allows, assets use AssetTrackInfoTask on the asset file,
	 * and other items use RemoteMetadataTask. Each listener receives this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case AUDIOINFODIALOG:
				// Track info dialog
				if (trackInfoShowing && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleView != null) {
						// An empty or null title falls back to the track_has_no_title string.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Scrolling is posted so it runs after the newly set text has been
								// laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}

				break;
			case GETTING_TRACK_INFO_DIALOG:
				// "Getting track info" dialog
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						// A live stream whose URI is null or equals lastBadHtml skips the fetch
						// and shows the dialog with an empty result.
						if (isNewStatus(pendingItem.uri)) {
							// Fetch metadata for the live stream
							final AudioItem item = pendingItem;
							pendingItem = item;
							MetadataFetchTask.ResultListener listener = new Audio384924_MetadataResultListener(this, item);
							MetadataFetchTask httpTask = new MetadataFetchTask(listener);
							pendingTask = httpTask;
							httpTask.execute(item.uri);
						} else {
							showTrackInfo(pendingItem, LookupResult.empty());
						}
					} else {
						final AudioItem item = pendingItem;
						pendingItem = item;
						TrackInfoListener listener = new Audio384924_TrackInfoCallback(this, item);

						// Can we get metadata from assets?
						if (item.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							pendingTask = assetTask;

							try {
								String fileRef = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty folder prefixes the asset path; folder "audio" and
								// uri "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									fileRef = folder + "/" + fileRef;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileRef);
								assetTask.execute(afd);
							} catch (IOException e) {
								// If the asset cannot be opened, the pending state is cleared and
								// the dialog shows the item's own title and description through an
								// empty result.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, LookupResult.empty());
										}
									});
								}
							}
						} else {
							RemoteMetadataTask streamTask = new RemoteMetadataTask(listener);
							pendingTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				} else {
					// With no pending item, the MissingItemRunnable is posted to the main thread.
					if (handler != null) {
						handler.post(new Audio384924_MissingItemRunnable(this));
					}
				}

				break;
		}
	}

	/**
	 * Builds each dialog once; the framework reuses it until removeDialog. The info dialog's view
	 * is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children,
	 * and both OK and cancel clear trackInfoShowing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case AUDIOINFODIALOG: {
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										trackInfoShowing = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										trackInfoShowing = false;
									}
								})
								.create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so the next request builds a
				// fresh one; with no task running, the cancel only dismisses it.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
	 * only when refreshAvailable, and a progress request that arrived before the menu existed is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Shuffle" (sub)menu
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();

			if (subMenu != null) {
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				int modeItem = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? SHUFFLE_MODE_OFF_ID : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(modeItem);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// "Repeat" (sub)menu
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeItem = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						modeItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItem = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = subMenu.findItem(modeItem);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Toolbar and overflow items. Shuffle choices leave handled false, so the base class also sees
	 * them, and repeat choices apply only with a list and are otherwise passed on. Refresh saves
	 * the list position before expanding. Share prefers the service's now-playing text plus the
	 * URI of a remote current item, then the local current item, then a generic subject.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Save list position, then reload
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}

				break;
			case R.id.share:
				String listening = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						listening = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						// Append the URL
						if (listening.length() > 0) {
							listening += " ";
						}

						listening += currentItem.uri;
					}
				} else if (playlist != null) {
					int index = playlist.getCurrentIndex();

					// A current index of -1 leaves the text empty for the fallback below.
					if (index != -1) {
						listening = describeItem(playlist.getCurrentItem());
					}
				}

				if (listening.length() == 0) {
					listening = getString(R.string.listening_to, ColorUtils.getShareSubject(this, defaultTitleRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listening);
				startActivity(intent);

				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			default:
				// Not handled
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Note: this method is only called if savedInstanceState is non-null
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes listIndex (the first fully visible row, or 0 when none) into the activity's own
	 * preferences, separate from the mode file of getPrefs. With a list it also writes that list's
	 * player state name and current index. refreshPlaylistAdapter reads listIndex back.
	 */
	private void savePlaybackState() {
		// Index of the first item completely on screen
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * On return from the write-settings screen, the storage step continues if the permission is
	 * now granted and a request is pending; otherwise the pending fields are reset.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handle write settings permissions request
		if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Can do nothing without write settings permission
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the service position and updates the bar and clock. It reposts itself after 1000 ms
	 * only while playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();

					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * While paused, each tick flips the current time between visible and invisible;
	 * onServiceConnected, the Paused broadcast and PLAYLIST_LOADED start it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Stops blinking and leaves the time visible, so a stop during the invisible phase does not
	 * leave it hidden; it acts only once currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the audio service's local broadcasts for this screen; any broadcast arriving while
	 * the service holds another list is dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.allefen.atifaslam.broadcast.STATE_CHANGED".equals(msg)) {
				// Start or stop the seekBar timer
				String state = intent.getStringExtra("com.allefen.atifaslam.extra.STATE");
				intent.getIntExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

				// STATE must be a PlaybackState name; null or an unknown name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updateFromService();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;
					// Preparing shows the pause button at once and resets the bar and clock to
					// zero for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// On stop, a real title is blanked, but the no_track text stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.allefen.atifaslam.broadcast.POSITION_CHANGED".equals(msg)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.allefen.atifaslam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(msg)) {
				String text = intent.getStringExtra("com.allefen.atifaslam.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; while stopped, a real title is blanked instead of
				// replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Let something else clear the title
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.allefen.atifaslam.broadcast.TRACK_CHANGED".equals(msg)) {
			} else if ("com.allefen.atifaslam.broadcast.ERROR".equals(msg)) {
				// Put the error message up as the title
				String message = intent.getStringExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE");

				if (message != null) {
					// The error message replaces the title; statusText then holds it, so
					// updateFromService keeps it.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Every broadcast in its filter starts a new CacheSyncTask for this activity and stores it in
	 * cacheSyncTask, which onStop cancels.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio384924.this;
			cacheSyncTask.execute();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getAction();

			if ("com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET".equals(msg)) {
			} else if ("com.allefen.atifaslam.SetRingtoneService.ERROR".equals(msg)) {
			}
		}
	}

	/**
	 * Takes playlists from the manager's static field. LOADED and EXPANDED both apply the stored
	 * modes to the new list, sync it to the service, and refresh the adapter and indicators. They
	 * also hand the list to the service again if the service was following the old one. LOADED
	 * additionally saves the list and updates the control bar. NOT_LOADED starts expansion, and
	 * EXPANDED or an expanding error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getAction();

			if ("com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(msg)) {
				// Decided against the old list before it is replaced; a bound service with no list
				// counts as following it.
				boolean trackIsCurrent = audioService != null;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null) {
						trackIsCurrent = servicePlaylist.matches(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist playlistFromManager = Audio384924_PlaylistManager.getLoadedPlaylist();

				if (playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (trackIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateFromService();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(msg)) {
				expandPlaylist();
			} else if ("com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(msg)) {
				boolean trackIsCurrent = audioService != null;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null) {
						trackIsCurrent = servicePlaylist.matches(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist playlistFromManager = Audio384924_PlaylistManager.getLoadedPlaylist();

				if (playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (trackIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(msg)) {
			} else if ("com.allefen.atifaslam.Audio384924.PlaylistManager.broadcast.ERROR".equals(msg)) {
				String statusName = intent.getStringExtra("com.allefen.atifaslam.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// STATUS must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_SAVING:
							// falls through
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Set by cacheConnection and checked before each cache call, with intents to AudioCacheService
	 * as the path taken when it is null.
	 */
	private AudioCacheService audioCacheService = null;
	private boolean cacheBound = false;

	/**
	 * On connect, the cache service opens "audio_cache.dat" and is given this screen's own cache
	 * file name through mergeAndDelete. On disconnect only cacheBound and pendingDialog are
	 * cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio384924_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingDialog = null;
		}
	};

	/**
	 * Background pass that reconciles each row's cache record with the files on disk and, when the
	 * service is bound, with playback state. It returns whether any record changed, and
	 * onPostExecute then redraws the rows if the pass was not cancelled. The loops check
	 * isCancelled on each row, so onStop can end a pass early. All data is read through activity,
	 * which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio384924 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changedAnything = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean useCache = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// Only current track, if it's from the current list, can be streaming
				if (activity.audioService != null) {
					// Only when the service holds this list can a row be its current track;
					// otherwise each row is compared with AudioItem.empty().
					boolean currentList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nItems = activity.playlist.size();

					for (int i = 0; i < nItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean thisIsCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A complete record needs caching enabled, a file name and an
								// existing file; with caching disabled, for example, every
								// complete record is marked incomplete.
								if (cacheItem.complete) {
									// Complete items should correspond to downloaded files
									boolean isAvailable = false;

									if (useCache && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String originalName = cacheItem.fileName;

										File cachedFile = new File(activity.audioCacheService.getCachePath(originalName));
										isAvailable = cachedFile.exists();
									}

									if (!isAvailable) {
										activity.audioCacheService.setItemComplete(uri, false);
										changedAnything = true;
									}
								} else {
									CacheItem.CacheState itemStatus = cacheItem.state;

									// An incomplete record in DOWNLOADED becomes complete if its
									// file exists, and returns to NONE otherwise.
									if (itemStatus == CacheItem.CacheState.DOWNLOADED) {
										boolean isAvailable = false;

										if (useCache && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String originalName = cacheItem.fileName;
											File cachedFile = new File(activity.audioCacheService.getCachePath(originalName));
											isAvailable = cachedFile.exists();
										}

										if (isAvailable) {
											// cacheItem.fileName should never be null here
											activity.audioCacheService.setItemComplete(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}

										changedAnything = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;

								// With auto download on, queued rows that are remote and not live
								// streams start downloading.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record for any row other than the
									// service's current track is set to STOPPED.
									if (!thisIsCurrent || !currentList) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changedAnything = true;
									}
								}
							}

							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused; a stopped service leaves the record as
							// it is.
							if (thisIsCurrent && currentList) {
								// Set current track's cache state to streaming, playing
								// or paused according to AudioService
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changedAnything = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changedAnything = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the file checks run, and no playback state is
					// touched.
					int nItems = activity.playlist.size();

					for (int i = 0; i < nItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.complete) {
									// Complete items should correspond to downloaded files
									boolean isAvailable = false;

									if (useCache && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										String originalName = cacheItem.fileName;

										File cachedFile = new File(activity.audioCacheService.getCachePath(originalName));
										isAvailable = cachedFile.exists();
									}

									if (!isAvailable) {
										activity.audioCacheService.setItemComplete(uri, false);
										changedAnything = true;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;

									if (status == CacheItem.CacheState.DOWNLOADED) {
										boolean isAvailable = false;

										if (useCache && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String originalName = cacheItem.fileName;
											File cachedFile = new File(activity.audioCacheService.getCachePath(originalName));
											isAvailable = cachedFile.exists();
										}

										if (isAvailable) {
											// cacheItem.fileName should never be null here
											activity.audioCacheService.setItemComplete(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}

										changedAnything = true;
									}
								}
							}
						}
					}
				}
			}

			return changedAnything;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changedAnything) {
			// The background result is a Boolean; a true result redraws the rows only while the
			// list view still exists.
			Boolean result = (Boolean) changedAnything;

			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					// Update cache UI status while it's still on screen
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
