/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView, mirrors an AudioService's
 * playback state in a control bar, and forwards user actions to that service and to an
 * AudioCacheService, either as intents or as direct calls. The playlist is either built at once
 * from resource arrays or obtained through Audio385385_PlaylistManager. The manager replies with
 * local broadcasts, and PlaylistManagerReceiver turns each reply into a new playlist that
 * setServicePlaylist hands to the service. onStart binds both services and registers four
 * receivers; onStop saves the playlist, cancels the cache sync task and undoes the binds and
 * registrations. Shuffle and repeat modes are kept in shared preferences, in the Playlist and in
 * the service, and the setters update all three together.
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

import com.allefen.atifaslam.AudioService.PlaybackState;
import com.allefen.atifaslam.CacheItem.CacheState;
import com.allefen.atifaslam.Playlist.AdvanceReason;
import com.allefen.atifaslam.Playlist.PlaylistSource;
import com.allefen.atifaslam.Playlist.PlaylistBuilder;
import com.allefen.atifaslam.Playlist.RepeatMode;
import com.allefen.atifaslam.Playlist.PlaylistMode;

public class Audio385385
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{

	/* Track context menu item groups */
    private static final int RINGTONE_GROUP_ID           = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID        = 3;
    private static final int SHARE_GROUP_ID              = 4;
    
    /**
     * Like the group ids above, these must all differ from one another and from every other group
     * id here. onContextItemSelected switches on the group alone, because each menu item's own id
     * carries the track index.
     */
    private static final int CACHE_PLAY_GROUP_ID = 11;
    private static final int CACHE_PREFETCH_GROUP_ID = 12;
    private static final int CACHE_CANCEL_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int STREAM_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int CACHE_SET_REMAINING_TO_ZERO_GROUP_ID = 18;
    private static final int CACHE_DELETE_GROUP_ID = 19;
    
    /**
     * 6 is not used by any other group, so the switch in onContextItemSelected can tell track info
     * apart from the sound, share, cache and player entries.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;
    
	/* Dialogs */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for showDialog. onCreateDialog builds a progress dialog for 3 and the metadata dialog
     * for 2, and onPrepareDialog runs each time either one is shown: for 3 it starts the fetch,
     * for 2 it fills in the fields.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    
    /* Permissions request codes */
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * These request codes double as pendingPermissionType values. handleStoragePermission passes
     * the type straight to requestPermissions as the request code, and onRequestPermissionsResult
     * maps each code back to a RingtoneManager type. -1 means no request is pending.
     */
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    
    /* Activity request codes */
    private static final int WRITE_SETTINGS = 50;

    /* Playlist file */
    private static final String PREF_AUDIO_PLAYLIST_FILE             = "Audio385385_playlist.json";
    
    /**
     * Named preference file returned by getPrefs, which stores the mode names. The list position
     * and playback keys below go to the activity's own getPreferences(0) file instead.
     */
    private static final String PREF_AUDIO_SHARED_PREFS_NAME         = "com.allefen.atifaslam.AudioActivity";

    /**
     * Both keys hold enum constant names written with name(). getShuffleMode and getRepeatMode
     * parse them back with valueOf, so if a PlaylistMode or RepeatMode constant is renamed, a
     * value stored earlier no longer parses and valueOf throws.
     */
    private static final String PREF_AUDIO_PLAYLIST_MODE              = "PLAYLIST_MODE";
    private static final String PREF_AUDIO_REPEAT_MODE               = "REPEAT_MODE";
    
    /**
     * Keys written by savePlaybackState to getPreferences(0). Of the three, only
     * PREF_AUDIO_LIST_INDEX is read back in this class, by refreshPlaylistView, which scrolls the
     * list to that row.
     */
    private static final String PREF_AUDIO_LIST_INDEX                = "listIndex";
    private static final String PREF_AUDIO_PLAYER_STATE              = "playerState";
    private static final String PREF_AUDIO_CURRENT_TRACK             = "currentTrack";
    
    /* Bundle-based recreation data */
    private static final String OPT_SHOWING_TRACK_INFO               = "ShowingTrackInfo";
    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate. With them a recreated
     * activity can restart a pending track info fetch, redraw the info dialog with its scroll
     * offset, keep the refresh progress indicator running and show the last title text.
     */
    private static final String OPT_LAST_BAD7_HTML                   = "LastBad7Html";
    private static final String OPT_GETTING_TRACK_INFO               = "GettingTrackInfo";
    private static final String OPT_TRACK_INFO_TITLE                 = "TrackInfoTitle";
    private static final String OPT_TRACK_INFO_ALBUM                 = "TrackInfoAlbum";
    private static final String OPT_TRACK_INFO_ARTIST                = "TrackInfoArtist";
    private static final String OPT_TRACK_INFO_YEAR                  = "TrackInfoYear";
    private static final String OPT_TRACK_INFO_SHOUTCAST             = "TrackInfoShoutcast";
    private static final String OPT_TRACK_INFO_DESCRIPTION           = "TrackInfoDescription";
    private static final String OPT_TRACK_INFO_SCROLL_Y              = "TrackInfoScrollY";
    private static final String OPT_NEED_REFRESH_ACTION              = "NeedRefreshAction";
    private static final String OPT_PLAYLIST_IS_EXPANDABLE           = "PlaylistIsExpandable";
    private static final String OPT_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String OPT_STATUS_TEXT                      = "StatusText";
    
    /* Intent data */
    private static final String EXTRA_FILES_RES_ID                   = "com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extras that Audio385385_PlaylistManager reads. expandPlaylist sends the four resource array
     * ids, the file name and the save-after-expanding flag. loadPlaylistFile sends the file name
     * and a maximum age, and savePlaylist sends only the file name.
     */
    private static final String EXTRA_FILENAME                       = "com.allefen.atifaslam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS              = "com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID                  = "com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID            = "com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID             = "com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING           = "com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras on the launching intent. onCreate reads AutoPlayTrack as a track index to play once
     * both a playlist and the service are available, with -1 as the default for no request.
     */
    private static final String EXTRA_FROM_NOTIFICATION              = "fromNotification";
    private static final String EXTRA_AUTOPLAY_TRACK                 = "AutoPlayTrack";

    private static boolean enabled = true;

    /* Decides whether the parent activity can be reached */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, which is the only place that sets it. Comparisons with
     * the no_track string decide whether a Stopped broadcast clears the title and whether
     * refreshPlayerUi fetches the now-playing text again. onSaveInstanceState saves it in the
     * bundle.
     */
    private String statusText;

    /* Value passed to ColorUtils when building the share text */
    int defaultTitleRes = -1;
    
    /* Permission requests */
    private int pendingPermissionType = -1;
    /**
     * With pendingPermissionType, this carries the chosen track through the system settings screen
     * and the permission dialog, which both answer asynchronously. Each path resets both values to
     * -1 once the request is done, refused or cancelled.
     */
    private int pendingPermissionTrack = -1;
    
    /* Player type preference */
    private PlayerType playerType = PlayerType.STREAM;
    
    /* Toast elements */
    private Toast toast = null;
    
    /* Theme colors */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Both colors start out equal and are replaced by applyThemeColors, which onCreate calls. The
     * shuffle and repeat indicators use primaryColor when their mode is active and secondaryColor
     * when it is off.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set only by onToolbarSwatchReady, and only when that callback supplies a background other
     * than -1. It then becomes the background of the music controls bar.
     */
    private int toolbarColor;
    
    /* Service connection */
    private boolean serviceBound = false;
    /**
     * serviceBinding is set before each bindService call and stays set until onStop clears it.
     * onStart checks it together with serviceBound, so no second bind is issued while a connection
     * is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected. It is null before that and again after
     * onDestroy, so nearly every use checks it first; the receivers also rely on
     * isPlayingThisPlaylist, which checks it too.
     */
    private AudioService audioService;
    
    /* Cache Service connection */
    private boolean cacheServiceBound;
    /**
     * Set from the cache binder and cleared in onStop. While it is null, the download, prefetch
     * and delete actions fall back to sending intents to AudioCacheService, and the sync task
     * returns without doing anything.
     */
    private AudioCacheService audioCacheService;               
    private AudioCacheApi cacheServiceHandle;
    
    /* Options */
    private boolean ringtoneAllowed = true;
    /**
     * These flags decide which entries onCreateItemMenu adds and whether onContextItemSelected
     * acts on them. Nothing in this class changes any of them from true.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    
    /* Blink the current time while paused */
    private boolean titleVisible = false;

    /* GUI elements */
    private SeekBar seekBar;
    /**
     * The text views are looked up lazily and then cached by setCurrentTimeText, setTotalTimeText
     * and setTrackTitle. onStop and playTrack null trackTitleView, and onStop nulls seekBar, so
     * those two are looked up again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /* Pause button */
    private ImageButton pauseButton;
    
    /* Play button */
    private ImageButton playButton;
    
    /* Recycler view */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Refresh menu control */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation once the item is known, and startRefreshAnimation
     * clears the flag as soon as it can expand the item.
     */
    private boolean progressRunning;

    /* Settings to restore activity state, if killed */
    private boolean autoPlayOnLoad;
    /**
     * needsRefresh decides whether the refresh item stays in the options menu. playlistExpandable
     * marks a track list that has to go through the PlaylistManager instead of being built
     * directly. Both flags survive recreation through the saved bundle.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    
    /* Playlist details */
    private Playlist playlist;
    /**
     * Track index from the launch intent, or -1 for none. Whichever of refreshPlaylistView and
     * onServiceConnected first runs with both a playlist and a service consumes it and resets it
     * to -1, whether or not playback starts.
     */
    private int autoPlayTrack = -1;
    
    /* Display rotation at creation time */
    private int lastRotation = -1;
    
    /* Periodic UI updates to track progress */
    private final Handler handler = new Handler();

    /**
     * Each tick sets the current time view's visibility from titleVisible and then flips the flag,
     * so the time blinks on and off. It is started on Paused and stopped by resetTitleBlink, which
     * also leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and the time label, then posts itself again one
     * second later while the service is playing. It stops posting as soon as isPlaying is false or
     * the service or seek bar is gone; refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
            if (audioService == null) { return; }
            
            if (seekBar != null) {
                // -1 means there is no position, and the label falls back to 0:00.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /* Track info data */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * each one to its view, and a section whose text is null or empty is hidden.
     * onSaveInstanceState saves them all so the dialog can be redrawn after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and kept for reuse. onPrepareDialog fills
     * it on every show, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    
    /* Whether the track info dialog is showing, so it can be re-opened after rotation */
    boolean showingTrackInfo;

    /* Track information dialog data */
    volatile String lastTrackHtml;
    /**
     * Track whose info is being fetched. onSaveInstanceState parcels it, and a non-null value
     * makes onCreate set handleReload.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task. It is cancelled by onDestroy and by cancelling the progress dialog, and
     * cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTask;
    
    /* Set while the activity is being recreated for a configuration change */
    private boolean retainingInstance;
    
    /* Ringtone settings */
    private boolean canWriteSettings() {
    	// Settings.System.canWrite exists only from Android M. On earlier versions true is
    	// returned, so the sound-setting flow goes straight on to the storage permission check.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	} else {
    		return true;
    	}
    }
    
    /* Shared preferences */
    private SharedPreferences getPrefs() {
        // This file holds the shuffle and repeat modes; the list position goes to getPreferences
        // instead.
        return getSharedPreferences(PREF_AUDIO_SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /* Receiver for music-related broadcasts */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
            // Broadcasts are dropped unless the service's playlist matches this one, so state from
            // a different playlist never changes these controls. This check runs before the action
            // is even looked at.
            if (!isPlayingThisPlaylist()) { return; }
            
        	if ("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String text = intent.getStringExtra("com.allefen.atifaslam.extra.NOW_PLAYING_TEXT");
        		
        		if ((text == null) || (text.length() == 0)) {
        			text = getString(R.string.no_track);
        		} else {
                    // An empty text has just become the no_track string. A non-empty text is
                    // blanked when the service is Stopped and the title does not currently read
                    // no_track, so a stopped player shows an empty title instead of the last track
                    // name.
                    if ((audioService != null) &&
                        (audioService.getState() == PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
        		}
        		
        		setTrackTitle(text);
        	} else if ("com.allefen.atifaslam.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.allefen.atifaslam.extra.STATE");
                intent.getIntExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is missing.
                PlaybackState state = PlaybackState.valueOf(stateText);

                switch (state) {
                    case Stopped: {
                        // onStop nulls seekBar, so it is looked up again here before it is reset
                        // to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // resetTitleBlink acts only when currentTimeView is already cached;
                        // setCurrentTimeText just above caches it when the view exists.
                        resetTitleBlink();
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                            }
                        break;
                        }

                    // Preparing shows the service's now-playing text and the pause button before
                    // playback actually begins, with the seek bar and the time reset to 0 and
                    // 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                            }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                            }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // refreshPlayerUi reads the duration and position again and starts
                    // progressUpdater, which only keeps running while the service reports it is
                    // playing.
                    case Playing: {
                    	refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                        }

                    // The current time blinks while paused. Stopped, Preparing and Playing all
                    // call resetTitleBlink, which ends the blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                            }
                        break;
                        }

                    default: {
                        break;
                        }
                    }

                /* Update the tiles in the list view */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change rebinds all rows with notifyDataSetChanged, so any row that
                // shows playback or cache state picks up the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.allefen.atifaslam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position arrives in SEEK_POSITION, with 0 as the default. It is
                    // applied to the seek bar and formatted for the label in the same way as
                    // progressUpdater does.
                    int position = intent.getIntExtra("com.allefen.atifaslam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                    }
        	} else if ("com.allefen.atifaslam.broadcast.TRACK_CHANGED".equals(action)) {
                /* Nothing to do */
        	} else if ("com.allefen.atifaslam.broadcast.ERROR".equals(action)) {
                // The message also becomes statusText. Because it differs from no_track,
                // refreshPlayerUi leaves it in place while the service has a track on this list,
                // unless trackTitleView has been cleared, as playTrack and onStop do.
                String message = intent.getStringExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
    	}
    }
    
    /* Receiver for cache service-related broadcasts */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache broadcast starts a new PlaylistCacheSyncTask and stores it in
            // cacheSyncTask, which onStop cancels. The task needs the activity reference before
            // execute is called.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio385385.this;
            cacheSyncTask.execute();
        }
    }
    
    /* Task to bring the cache states of the playlist items up to date */
    final class PlaylistCacheSyncTask extends AsyncTask {
    	/**
    	 * Owning activity, set by the receiver before execute. The task reads its playlist and
    	 * both services from the background thread.
    	 */
    	Audio385385 activity;
    	
        @Override
        protected final Object doInBackground(Object[] param) {
        	AudioItem current;
        	boolean updated;
        	boolean usingPlaylist;
        	
        	// Returns false when there is nothing to check. Otherwise it returns whether any cache
        	// entry was written, and onPostExecute uses that result to decide whether to redraw
        	// the list.
        	if ((activity.playlist == null) || (activity.audioCacheService == null)) {
        		return false;
        	}
        	updated = false;
        	boolean cacheEnabled = CacheSettings.isEnabled();
        	boolean prefetch = CacheSettings.isAutoDownloadEnabled();
        	
        	// With a playback service, each item is also compared with the service's current item
        	// so its status can follow playback. Without one, only the file checks in the else
        	// branch run.
        	if (activity.audioService != null) {
            	usingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
            	
            	// usingPlaylist also guards every use of isCurrent below, so no row is treated as
            	// current while the service plays another playlist.
            	current = usingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

            	/* Loop over all playlist items */
                int count = activity.playlist.size();
                // isCancelled is checked before each item, so a cancel from onStop stops the walk
                // between items instead of only at the end.
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                	String path;
                	boolean isCurrent;
                	
                	AudioItem item = activity.playlist.getItem(i);
                	if (item == null) { continue; }
                	
                	path = item.uri;
                	isCurrent = item.isSameAs(current);
                	
                	/* Update item's state */
                    if (activity.audioCacheService.hasItem(path)) {
                    	CacheState state;
                    	CacheItem cacheItem = activity.audioCacheService.getItem(path);
                        boolean fileExists;

                        // A complete entry is marked incomplete when its file is missing.
                        // fileExists also stays false when caching is disabled or the file name is
                        // null or empty, so those entries are marked incomplete as well.
                        if (cacheItem.complete) {
                        	fileExists = false;
                            if (cacheEnabled &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0)) {
                            	String fullPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                fileExists = new File(fullPath).exists();
                            }

                            /* Undownload file, if it doesn't exist */
                            if (!fileExists) {
                                activity.audioCacheService.setItemComplete(path, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                            /* Check to see if item really is in cache */
                        	fileExists = false;
                            if (cacheEnabled &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0)) {
                                String fullPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                fileExists = new File(fullPath).exists();
                            }
                            
                            /* Update state depending on whether the file exists */
                            if (fileExists) {
                                activity.audioCacheService.setItemComplete(path, true);
                            } else {
                                activity.audioCacheService.setItemStatus(path, CacheState.NONE);
                            }
                            updated = true;
                        }
                        
                        /* Start download of queued tracks if prefetching is enabled */
                        state = cacheItem.state;
                        // With auto-download enabled, a QUEUED remote file starts downloading on
                        // this pass. Live streams are never downloaded.
                        if ((prefetch) && (state == CacheState.QUEUED)) {
                            if (item.isRemote() && (!item.type.isLiveStream())) {
                                activity.audioCacheService.startDownload(item.uri);
                            }
                        } else if (((state == CacheState.PLAYING) ||
                                    (state == CacheState.STREAMING)) &&
                                   ((!usingPlaylist) || (!isCurrent))) {
                            /* Set stopped any playing track that isn't the one playing in the service */
                            activity.audioCacheService.setItemStatus(path, CacheState.STOPPED);
                            updated = true;
                        }
                    }
                    
                    /* Update status of current track */
                    if ((usingPlaylist) && (isCurrent)) {
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused. This
                        // block sits outside the hasItem check, so it also writes a status for a
                        // path that had no cache entry.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(path, CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(path, CacheState.PLAYING);
                            }
                            updated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(path, CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
        	} else {
            	/* Loop over all playlist items */
                int count = activity.playlist.size();
                // Without a playback service, only the complete and DOWNLOADED checks run. PLAYING
                // and STREAMING states are left as they are, since there is no current track to
                // compare with.
                for (int i = 0; (i < count) && (!isCancelled()); i++) {
                	String path;
                	AudioItem item = activity.playlist.getItem(i);
                	if (item == null) { continue; }
                	
                	path = item.uri;
                	
                    if (activity.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(path);
                        
                        if (cacheItem.complete) {
                            boolean fileExists = false;
                            if (cacheEnabled &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0)) {
                                String fullPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                fileExists = new File(fullPath).exists();
                            }
                            
                            /* Undownload file, if it doesn't exist */
                            if (!fileExists) {
                                activity.audioCacheService.setItemComplete(path, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                            /* Check to see if item really is in cache */
                            boolean fileExists = false;
                            if (cacheEnabled &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0)) {
                                String fullPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                fileExists = new File(fullPath).exists();
                            }
                            
                            /* Update state depending on whether the file exists */
                            if (fileExists) {
                                activity.audioCacheService.setItemComplete(path, true);
                            } else {
                                activity.audioCacheService.setItemStatus(path, CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }
        	
            return updated;
        }
            
        @Override
        protected final void onPostExecute(Object result) {
        	Boolean updated = (Boolean)result;
        	
            if (isCancelled()) { return; }
            
            // The list is redrawn only after a pass that changed at least one entry.
            if (updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    
    /* Receiver for set ringtone broadcasts */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	if (!"com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.allefen.atifaslam.SetRingtoneService.ERROR".equals(action);
            }
    	}
    }

    /* Receiver for PlaylistManager-related broadcasts */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // PLAYLIST_LOADED: the manager's current playlist replaces this one and keeps the
            // modes read just before. It is handed to the service, shown, written back to the
            // file, and the controls are refreshed.
            if ("com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean usingExistingPlaylist = true;
                
            	// usingExistingPlaylist is false when there is no service, or when the service
            	// already holds a playlist that differs from the old one here. It stays true when
            	// the service holds no playlist or a matching one.
            	if ((audioService == null) || ((audioService.getPlaylist() != null) &&
            		                           (!audioService.getPlaylist().matches(playlist)))) {
            		usingExistingPlaylist = false;
            	}
            	
            	/* Save current repeat and shuffle modes */
            	RepeatMode repeat = getRepeatMode();
            	PlaylistMode shuffle = getShuffleMode();

            	/* Grab the current playlist from the PlaylistManager */
                Playlist p = Audio385385_PlaylistManager.getCurrentPlaylist();
                
                if (p != null) {
                    playlist = p;
                    // The loaded playlist's own modes are overwritten with the ones read from
                    // preferences, so the user's last choice wins over whatever was saved with the
                    // playlist.
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    
                    /* Make sure the AudioService has this playlist */
                    setServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist passes this same Playlist object to the manager again through
                    // its static current playlist and starts a SAVE.
                    savePlaylist();
                    
                    /* Restart playlist, if needed */
                    if (usingExistingPlaylist) {
            		    // When the service held no playlist or one matching the previous list, the
            		    // new playlist is set here, whether or not setServicePlaylist returned
            		    // early, and retries start over from 0.
            		    audioService.setPlaylist(playlist);
            		    audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    
                    /* Blink the time while the track is paused */
                    if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /* Create a brand new playlist */
                expandPlaylist();
            } else if ("com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED uses the same hand-over as PLAYLIST_LOADED, but does not call
                // savePlaylist or refresh the controls. The progress indicator is stopped even
                // when the manager has no playlist to return.
                boolean usingExistingPlaylist = true;
                
            	if ((audioService == null) || ((audioService.getPlaylist() != null) &&
            		                           (!audioService.getPlaylist().matches(playlist)))) {
            		usingExistingPlaylist = false;
            	}

            	/* Save current repeat and shuffle modes */
            	RepeatMode repeat = getRepeatMode();
            	PlaylistMode shuffle = getShuffleMode();

            	/* Grab the current playlist from the PlaylistManager */
                Playlist p = Audio385385_PlaylistManager.getCurrentPlaylist();
                
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;

                    /* Make sure the AudioService has this playlist */
                    setServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    /* Restart playlist, if needed */
                    if (usingExistingPlaylist) {
            		    audioService.setPlaylist(playlist);
            		    audioService.retryCount = 0;
                    }
                }
                    
                /* Stop progress indicator */
                stopRefreshAnimation();
            } else if ("com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field and holds a PlaylistStatus name. Only
                // ERROR_EXPANDING needs action, because only expandPlaylist starts the refresh
                // animation; loading and saving do not.
                String statusText = intent.getStringExtra("com.allefen.atifaslam.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                            }

                        case ERROR_EXPANDING: {
                            /* Stop progress indicator */
                            stopRefreshAnimation();
                            break;
                            }

                        default: {
                            break;
                            }
                        }
                    }
            }
        }
    }
    
    /* The Intent broadcast receivers for music-related and set ringtone broadcasts */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    /* Task to synchronize playlist with data saved in cache */
    private PlaylistCacheSyncTask cacheSyncTask;
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio385385_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/*
     * Set up button listeners
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        
        super.onCreate(savedInstanceState);
        
        /* Set up local broadcaster */
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio385385_activity_title);
        
        /* Get music controls from inflated stub */
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            /* Inflate the extra content */
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated view keeps the id declared in the music_controls layout, so
            // later findViewById calls, such as the one in onToolbarSwatchReady, find it under
            // that id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                 stub.setVisibility(View.GONE);
            }
        }
        
        /* Play button */
        if (playButton == null) {
            // The play and pause buttons are looked up once and cached; updatePlayPauseButtons
            // later switches their visibility on these same views.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        playButton.setOnClickListener(this);
        }
        
        /* Pause button */
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        
        /* Previous button */
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        
        /* Next button */
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        
        /* Shuffle indicator */
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        
        /* Repeat indicator */
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        
        // recyclerView is used without null checks here and in several handlers, so the layout set
        // by setContentView must contain R.id.recycler.
        recyclerView =  (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        /* Layout manager to handle my list */
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // ColorUtils supplies the resource used for the fallback share subject when no track label
        // can be built, in both the menu share and the track share.
        if (defaultTitleRes == -1) {
            defaultTitleRes = ColorUtils.getDefaultTitleRes(this);
        }

        // handleReload becomes true when the activity is recreated with the info dialog showing or
        // a fetch pending. For an expandable playlist it then forces a load with a maximum age of
        // 0 below.
        boolean handleReload = false;
        
        /* If the activity is being recreated, restore UI and other state */
        if (savedInstanceState != null) {
            /* Restore all-important track information */
            showingTrackInfo = savedInstanceState.getBoolean(OPT_SHOWING_TRACK_INFO);
            handleReload = showingTrackInfo;
            lastTrackHtml = savedInstanceState.getString(OPT_LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(OPT_GETTING_TRACK_INFO);
            if (pendingItem != null) {
            	handleReload = true;
            }
            
            trackInfoTitle = savedInstanceState.getString(OPT_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(OPT_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(OPT_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(OPT_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(OPT_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(OPT_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(OPT_TRACK_INFO_SCROLL_Y, 0);
            
            /* Restore all-important things needed to keep playlist refresh functions going */
            statusText = savedInstanceState.getString(OPT_STATUS_TEXT);
            // Passing the restored text through setTrackTitle puts the old title back in the view
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
                }

            // A restored progressRunning takes effect when onCreateOptionsMenu finds
            // refreshMenuItem and starts the animation.
            progressRunning = savedInstanceState.getBoolean(OPT_START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(OPT_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(OPT_PLAYLIST_IS_EXPANDABLE);
        }

        /* Look for optional extras */
        intent = getIntent();
        if (intent != null) {
            /* Check for a track to play */
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
            }
        autoPlayOnLoad = false;
        
        // When the manager is idle, an expandable track list is loaded from the playlist file, and
        // any other list is built here straight from the four resource arrays. While the manager
        // is busy, its broadcasts deliver the playlist later, so only the flags and the progress
        // indicator are set.
        if (!Audio385385_PlaylistManager.isLoadingOrExpanding(this)) {
        	/* Create playlist data */
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio385385_track_types, R.array.Audio385385_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The maximum age is 0 after a recreation with track info pending, which forces a
                // fresh result. Otherwise it is 86400000 ms, that is twenty-four hours.
                loadPlaylistFile(handleReload ? 0L : 86400000L);
                } else {
                	/* Build the playlist directly from the resources */
                	PlaylistBuilder expander = new PlaylistBuilder(this);
                	// expandPlaylist gives its builder the same id string, so playlists built
                	// directly and those produced by the manager carry the same id.
                	expander.id = "Audio385385/playlist_845632_686881_385385";
                	expander = expander.withResources(this,
                			               R.array.Audio385385_track_files,
                			               R.array.Audio385385_track_titles,
                			               R.array.Audio385385_track_descriptions,
                			               R.array.Audio385385_track_types);
                	expander.source = PlaylistSource.AUTOMATIC;
                	// The modes come from preferences, so a playlist rebuilt here keeps the last
                	// choice the user made.
                	expander.playlistMode = getShuffleMode();
                	expander.repeatMode = getRepeatMode();
                	expander.ownerClassName = Audio385385.this.getClass().getName();
                	Audio385385.this.playlist = expander.build();
                	
                	refreshPlaylistView();
                }
            } else {
            // On a fresh start the flags are computed here. After recreation they have already
            // been restored from the bundle and are left alone.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio385385_track_types, R.array.Audio385385_track_files);
            }
            if (Audio385385_PlaylistManager.isExpanding(this)) {
                /* Show progress indicator */
                startRefreshAnimation();
            }
        }
        
        /* Volume keys control the music stream */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         * Attach the advertisement to the layout;
         * this code is here so it will be called after the
         * layout is selected with setContentView().
         */
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        /* Remember the display rotation */
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        /* Apply the theme colors to the player controls */
        applyThemeColors(-1);
    }
	
	/*
     * Cancel pending track info requests
     */
    @Override
    protected void onDestroy() {
        // The pending fetch is cancelled and both fetch references are cleared, and the blinker is
        // stopped so it no longer changes currentTimeView, before the service reference is
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        
    	audioService = null;
        super.onDestroy();
    }
    
    /*
     * Process main menu requests
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track always shows the no_current_track message, whatever the
                // playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to that row when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                /* Save playback state, if possible */
                savePlaybackState();

                /* Launch playlist control service */
                expandPlaylist();
                
                /* Log event to Analytics */
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                Intent sendIntent;
                // Share text is built in order of preference: listening_to with the now-playing
                // title when the service has a track, plus a space and the URI for a remote item;
                // otherwise the label of the playlist's current item. For example, title Song on a
                // remote item gives the listening_to text for Song, then a space, then its URI.
                String url = "";
                
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&  
                        (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track)))) {
                        url = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (url.length() > 0) {
                            url += " ";
                            }
                        url += currentItem.uri;
                        }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    url = buildTrackLabel(currentItem);
                }
                
                // Reached when neither branch produced any text, for example when the service's
                // track has no title, or has the no_track title, and is a local item.
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, ColorUtils.getShareSubject(this, defaultTitleRes));
                }

                /* Create and send item */
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Playback control goes through startService with the service's own stop
                    // action and class, not through a direct method call.
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off: {
            	// handled stays false, so after the mode change the superclass also sees the item
            	// and decides the return value.
            	setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            	handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
            	setShuffleMode(PlaylistMode.SHUFFLE, null);
            	handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
            	// Repeat items count as handled only when a playlist exists; otherwise the item
            	// goes on to the superclass.
            	if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
            	} else {
            		handled = false;
            	}
                break;
            }
            case R.id.repeat_mode_single: {
            	if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
            	} else {
            		handled = false;
            	}
                break;
            }
            case R.id.repeat_mode_all: {
            	if (playlist != null) {
            	    setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	} else {
            		handled = false;
            	}
                break;
            }
            default: {
            	handled = false;
                break;
            }
        }
        
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
            	return false;
            }
        }
        return true;
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    	        	
	/* 
	 * Buttons:
	 * R.id.play
	 * R.id.pause
	 * R.id.stop
	 * R.id.prev
	 * R.id.next
	 * R.id.indicator_shuffle
	 * R.id.indicator_repeat
	 */
	@Override
	public void onClick(View v) {
		if (v == null) { return; }

		int id = v.getId();
		
	    if (id == R.id.play) {
	        if (audioService != null) {
	            // Play first pushes this playlist to the service, so the TRACK_INDEX sent is this
	            // list's current index; with no playlist, index 0 is sent.
	            audioService.setPlaylist(playlist);
	            audioService.retryCount = 0;
	            Intent intent = new Intent(audioService.getPlayAction(),
	                                       null,
	                                       this,
	                                       audioService.getClass());
	            intent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	            intent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
	            startService(intent);
	    
	            /* Log in Analytics */
	            analyticsEventName();
	            getActivityTitleForAnalytics();
	            }
	        } else if (id == R.id.pause) {
	            if (audioService != null) {
	                Intent intent = new Intent(audioService.getPauseAction(),
	            	                               null,
	            	                               this,
	            	                               audioService.getClass());
	                startService(intent);
	                }
	        } else if (id == R.id.stop) {
	            if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(),
	            	                               null,
	            	                               this,
	            	                               audioService.getClass());
	                startService(intent);
	                }
	        } else if (id == R.id.prev) {
	            // While the service plays this list, prev and next are sent to it. Otherwise only
	            // the local cursor moves and the list is redrawn, so the next Play, which sends
	            // getCurrentIndex, starts from the new track.
	            if (isPlayingThisPlaylist()) {
	                Intent intent = new Intent(audioService.getPreviousAction(),
	                                           null,
	                                           this,
	                                           audioService.getClass());
	                startService(intent);
	            } else if (playlist != null) {
	            	playlist.previous();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	            	}
	            } else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (id == R.id.next) {
	            if (isPlayingThisPlaylist()) {
	                Intent intent = new Intent(audioService.getNextAction(),
	                                           null,
	                                           this,
	                                           audioService.getClass());
	                startService(intent);
	            } else if (playlist != null) {
	            	playlist.advance(AdvanceReason.MANUAL);
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	            	}
	            } else {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	        } else if (id == R.id.indicator_shuffle) {
	        	// Tapping toggles between the two modes; any mode other than SEQUENTIAL counts as
	        	// on and switches back to SEQUENTIAL.
	        	if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
	        		setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
		        	setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        } else if (id == R.id.indicator_repeat) {
	        	RepeatMode mode = getRepeatMode();
	        	// Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step shows a
	        	// toast naming the new mode.
	        	switch(mode) {
	        	    case OFF: {
	        	    	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        	    	break;
	        	        }

	        	    case ONE_TRACK: {
	        	    	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        	    	break;
	        	    	}

	        	    case ALL_TRACKS: {
	        	    	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	        	    	break;
	        	    	}

	        	    default: {
	        	    	break;
	        	        }
	        	    }
	        }
	}

	/* Analytics event data */
	private static String analyticsEventName() {
		// "Audio" lower-cased gives audio, so the result is audio_event.
		return "Audio".toLowerCase() + "_event";
    }

	/* Get the name of a ringtone (etc.) type from its constant */
	private String getRingtoneTypeName(int type) {
        int id;

        // Only the three RingtoneManager types that onRequestPermissionsResult and
        // handleStoragePermission pass in are valid here; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
                }

            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
                }

            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
                }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        
        return getString(id);
    }

    /* Build track info string from metadata */
    private String buildTrackLabel(AudioItem item) {
    	// Builds the title, then the non-empty parts of artist, album and year in parentheses,
    	// then a space and the URI for remote items. Without a title it uses the URI alone, or an
    	// empty string. The result is always wrapped in listening_to. Example: title Intro, artist
    	// A and year Y on a local file give Intro (A, Y).
    	boolean artist = false;
    	boolean album = false;
    	boolean year = false;
    	String text = "";
    	
        if ((item != null) &&
            (item.title != null) &&
            (item.title.length() > 0)) {
        	text = item.title;

        	String metaArtist = item.artist;
        	String metaAlbum = item.album;
    		String metaYear = item.year;

    		if ((metaArtist != null) && (metaArtist.length() > 0)) {
    			artist = true;
    		}
    		if ((metaAlbum != null) && (metaAlbum.length() > 0)) {
    			album = true;
    		}
    		if ((metaYear != null) && (metaYear.length() > 0)) {
    			year = true;
    		}
    		
    		if (artist || album || year) {
    			text += " (";
    			
    			// Commas go only between parts that are present, so an item with only an album
    			// gives Title (Album), and one with nothing but a title gets no parentheses.
    			if (artist) {
    				text += metaArtist;
    				if (album) {
    					text += ", " + metaAlbum;
    				}
    				if (year) {
    					text += ", " + metaYear;
    				}
    			} else if (album) {
    				text += metaAlbum;
    				if (year) {
    					text += ", " + metaYear;
    				}
    			} else if (year) {
    				text += metaYear;
    			}

    			text += ")";
    		}
            
            /* Add URL before returning */
            if (item.isRemote()) {
            	if (text.length() > 0) {
            		text += " ";
            	}
            	text += item.uri;
            	}
    		} else if ((item != null) &&
                       (item.uri != null) &&
                       (item.uri.length() > 0)) {
            text = item.uri;
        	}
        
        return getString(R.string.listening_to, text);
    }
    
    /* Create a dialog with Yes and No options */
    private void showConfirmDialog(String message,
    		                       DialogInterface.OnClickListener buttonListener,
			                       DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by button id; closing the dialog
        // without pressing a button calls cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    	}
    
    /* Save mode change and display message */
    private void setShuffleMode(PlaylistMode mode, String message) {
    	/* Update the Playlist instance used by the UI */
    	if (playlist != null) {
        	// The UI playlist is shuffled again every time SHUFFLE is chosen, even when it was
        	// already in shuffle mode.
        	playlist.playlistMode = mode;
            
            if (mode == PlaylistMode.SHUFFLE) {
            	playlist.shuffle();
                }
    	}

    	/* Update the Playlist instance used by the Service */
    	Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    	// The service's playlist always takes the new mode. For SHUFFLE it is reshuffled only when
    	// its order differs from the freshly shuffled UI list, or when there is no UI list; if the
    	// two share an order it is left as it is.
    	if (servicePlaylist != null) {
        	servicePlaylist.playlistMode = mode;
            
            if (mode == PlaylistMode.SHUFFLE) {
            	/* If playlists are not identical, shuffle the service's playlist */
            	if (playlist != null) {
            		if (!servicePlaylist.hasSameOrder(playlist)) {
            	    	servicePlaylist.shuffle();
            	    }
            	} else {
	                servicePlaylist.shuffle();
                }
            }
        }

        /* Update the shuffle indicator */
        updateShuffleIndicator(mode);

        /* Store mode in shared prefs for possible use with next loaded playlist */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name is what getShuffleMode reads next time, since it checks
                // preferences before the playlist or the service.
                editor.putString(PREF_AUDIO_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
    	
        /* Show shuffle/sequential mode */
    	if ((message != null) && (message.length() > 0)) {
    	    showToast(message);
    		}
        }

    /* Update shuffle indicator to reflect track play order */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
        	switch(mode) {
        	// SHUFFLE only tints the current drawable with primaryColor and leaves the image as it
        	// is; the other modes reset the shuffle icon and tint it with secondaryColor.
        	case SHUFFLE: {
                b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        		}

        	case SEQUENTIAL: {
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        		}

        	default: {
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        		}
        	}
        }
    }

    /* Change repeat mode and display message */
    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode is written to the service, the UI playlist and preferences. getRepeatMode reads
        // preferences first, so it returns the new mode at once.
        if (audioService != null) {
        	/* Save repeat mode in AudioService */
        	audioService.setRepeatMode(mode);
        	}
        
        /* Save repeat mode in Playlist instance */
        if (playlist != null) {
        	playlist.repeatMode = mode;
        	}
        
        /* Update repeat mode UI */
        updateRepeatIndicator(mode);
        
        /* Store mode in shared prefs for possible use with next loaded playlist */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_AUDIO_REPEAT_MODE, mode.name());
                editor.commit();
        	}
        }
        
        /* Show repeat mode */
    	if ((message != null) && (message.length() > 0)) {
    	    showToast(message);
    		}
    	}

    /* Update repeat indicator to reflect repeat mode */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
        	switch(mode) {
        	case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        		}

        	// ONE_TRACK is the only mode shown with the repeat-one icon. ONE_TRACK and ALL_TRACKS
        	// are tinted with primaryColor, while OFF and any other mode use secondaryColor.
        	case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        		}

        	case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        		}

        	default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        		}
        	}
        }
    }
    
    /* Show a toast message */
    private void showToast(String message) {
    	if ((message == null) || (message.length() == 0)) { return; }
    	
        // A single Toast is created and reused, so each new message updates that toast instead of
        // building another one.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
            }
        }

    /* Current shuffle mode */
    private PlaylistMode getShuffleMode() {
    	// Preferences come first. When no name is stored, the default name SEQUENTIAL is used, and
    	// valueOf never returns null, so the playlist and service fallbacks are reached only when
    	// getPrefs returns null. A stored name that is not a PlaylistMode constant makes valueOf
    	// throw.
    	PlaylistMode result = null;
    	
        /* Check the SharedPreferences first */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String reps = prefs.getString(PREF_AUDIO_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
            result = PlaylistMode.valueOf(reps);
        }
        
        /* But use playlist's mode, if the above didn't work */
        if (result == null) {
            /* Next, look at playlist */
            if (playlist != null) {
            	result = playlist.playlistMode;
            } else if (audioService != null) {
            	/* Last, look at service */
            	result = audioService.getShuffleMode();
            } else {
        	    /* If we got here, looking at all 3 locations didn't work, so use initial value */
        	    result = PlaylistMode.SEQUENTIAL;
            }
        }
        
    	return result;
    	}

    /* Current repeat mode */
    private RepeatMode getRepeatMode() {
    	// Same lookup order as getShuffleMode, with OFF as the default name when nothing is
    	// stored.
    	RepeatMode result = null;
    	
        /* Check the SharedPreferences first */
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String reps = prefs.getString(PREF_AUDIO_REPEAT_MODE, RepeatMode.OFF.name());
            result = RepeatMode.valueOf(reps);
        }
        
        /* But use playlist's mode, if the above didn't work */
        if (result == null) {
            /* Next, look at playlist */
            if (playlist != null) {
            	result = playlist.repeatMode;
            } else if (audioService != null) {
            	/* Last, look at service */
            	result = audioService.getRepeatMode();
            } else {
        	    /* If we got here, looking at all 3 locations didn't work, so use initial value */
        	    result = RepeatMode.OFF;
            }
        }
        
    	return result;
    	}

    /*
     * Save a brief amount of data to allow activity to resume at same
     * playlist item before it was suspended.
     */
    private void savePlaybackState() {
		/* Save current playlist position, if it is visible */
    	int firstPosition;
		
		// Nothing is saved before onCreate has created the layout manager.
		if (layoutManager == null) { return; }
		
		/* Get first visible position */
		firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // instance with an empty list, and 0 is stored instead.
        if (firstPosition == -1) {
			firstPosition = 0;
			}
		
		/* Now save state */
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_AUDIO_LIST_INDEX, firstPosition);

				/* Save state of playlist */
				if (playlist != null) {
				// Player state and current index are saved only when a playlist exists.
				// refreshPlaylistView reads back only the list index.
				editor.putString(PREF_AUDIO_PLAYER_STATE, playlist.playerState.name());
		
				/* Save the current track */
				editor.putInt(PREF_AUDIO_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
				}
			}
    	}

    /* Save playlist */
    private void savePlaylist() {
        // The playlist reaches the manager through its static current playlist, not through the
        // intent, so setCurrentPlaylist must run before startService.
        Intent intent = new Intent("com.allefen.atifaslam.Audio385385.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio385385_PlaylistManager.class);

        /* Set the filename */
        intent.putExtra(EXTRA_FILENAME, PREF_AUDIO_PLAYLIST_FILE);

        /* Pass the playlist */
        Audio385385_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    	}

    /* Start expansion of the playlist data */
    private void expandPlaylist() {
        /* Tell PlaylistManager to create a new playlist */
        Intent intent = new Intent("com.allefen.atifaslam.Audio385385.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                   Audio385385_PlaylistManager.class);
        
        /* Create a playlist "wrapper" data */
        PlaylistBuilder expander = new PlaylistBuilder(this);
        // The manager receives a builder result that carries only the id, source, modes and owner
        // class, together with the resource ids from which it fills in the tracks.
        expander.id = "Audio385385/playlist_845632_686881_385385";
        expander.source = PlaylistSource.AUTOMATIC;
    	expander.playlistMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        
        /* Pass the playlist */
        Audio385385_PlaylistManager.setCurrentPlaylist(expander.build());
        
        /* Set the track resource ID */
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio385385_track_files);

        /* Set the titles resource ID */
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio385385_track_titles);
        
        /* Set the descriptions resource ID */
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio385385_track_descriptions);
        
        /* Set the track type resource ID */
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio385385_track_types);

        /* Set the filename */
        intent.putExtra(EXTRA_FILENAME, PREF_AUDIO_PLAYLIST_FILE);
        
        /* Tell PlaylistManager to save the playlist after expanding it */
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        
        // The animation starts now, and the receiver stops it when PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING error arrives.
        startService(intent);
        
        /* Show progress indicator */
        startRefreshAnimation();
    	}

    /* Start loading of the playlist data */
    private void loadPlaylistFile(long maxAgeMilliSecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; on the latter, the
        // receiver calls expandPlaylist to build a new playlist.
        Intent intent = new Intent("com.allefen.atifaslam.Audio385385.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio385385_PlaylistManager.class);

        /* Set the filename */
        intent.putExtra(EXTRA_FILENAME, PREF_AUDIO_PLAYLIST_FILE);

        /* Set the max data age */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);

        startService(intent);
    }

    /* Hand a newly loaded playlist to the service, keeping its current track */
    private void setServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service holds a different
        // object that does not match the new list, the service keeps its playlist and the method
        // returns before setPlaylist.
        if ((audioService == null) || (newPlaylist == null)) { return; }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();

            // isSameObject is checked against the playlist field, which the receivers have already
            // set to newPlaylist, so when the service still holds that object the index search is
            // skipped.
            if (!servicePlaylist.isSameObject(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                /* Locate the service's current track in the new playlist */
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept only when it points at the item the service reports
                // as current. Otherwise the current item is looked up in the new list, first as an
                // item and then by URI. Example: if index 3 holds some other item and the current
                // item is at 5 in the new list, 5 is used.
                if ((index == -1) ||
                    (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index of -1, or any index the new list rejects as invalid, leaves the new
                // list's own current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            /* Update playback state */
            newPlaylist.playerState = audioService.getState();
        }

        // Reached when the service had no playlist or a matching one: the new list replaces it,
        // and the retry count starts over from 0.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /* Display playlist */
    private void refreshPlaylistView() {
        if (recyclerView == null) { return; }
        
        /* Update the playlist */
    	if (recyclerView.getAdapter() == null) {
    	    // The adapter is created once; later calls only give it the new playlist, so its row
    	    // views stay in place.
    	    recyclerView.setAdapter(new PlaylistAdapter(this,
    	    		                                this,
    	    		                                this,
    	    		                                playlist,
    	    		                                R.layout.audio_list_row_audio385385));
    		} else {
    	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	        if (adapter != null) {
                adapter.setPlaylist(playlist);
        	}
    	}

    	/* Restore position saved from previous use */
    	SharedPreferences prefs = getPreferences(0);

		if (prefs != null) {
			/* Scroll playlist to previous index, if possible */
			int lastIndex = prefs.getInt(PREF_AUDIO_LIST_INDEX, 0);
        	if (layoutManager != null) {
		        layoutManager.scrollToPosition(lastIndex);
        	}
		}

    	/* Start playback, if requested */
    	if ((playlist != null) && (audioService != null)) {
            // autoPlayTrack is consumed once, whether it plays or not. It plays only while the
            // service is stopped, or while it is paused on another playlist.
            if (autoPlayTrack >= 0) {
            	boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            		
            	if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) &&
                     (!samePlaylist))) {
            	    playTrack(autoPlayTrack);
            	}
            	autoPlayTrack = -1;
        	} else {
        	    // Without an autoplay request, playback starts only when autoPlayOnLoad is set,
        	    // and then always from track 0; a return here leaves autoPlayOnLoad unchanged.
        	    if (!autoPlayOnLoad) { return; }

            	boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            	if ((audioService.isStopped()) ||
            	    ((audioService.isPaused()) &&
                     (!samePlaylist))) {
            	    playTrack(0);
            	}
            }
            autoPlayOnLoad = false;
    	}
    	}

    /* Play a track selected in the list */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (position < 0) { return; }

        playTrack(position);

        /* Log plays in Analytics */
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /* Open context menu to handle track selection */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
    	// Every item added below uses the track index as its item id, so onContextItemSelected can
    	// find the track without any extra state.
    	if ((playlist == null) || !(playlist.isValidIndex(index))) { return; }
    	
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            // Track info is offered only for a readable item. A null item gets the generic title
            // and, from the entries below, only the ringtone, sound and share ones.
            menu.setHeaderTitle(item.title);
        	menu.add(TRACK_INFO_GROUP_ID,
			         index,
			         Menu.NONE,
			         R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}

        /* Ringtones only make sense on devices with telephony */
        if ((ringtoneAllowed) && hasCellularPhone()) {
        	menu.add(RINGTONE_GROUP_ID,
        			         index,
        			         Menu.NONE,
        			         R.string.audio_context_menu_ringtone);
        	}

        /* Add notification sound option */
        if (notificationAllowed) {
        	menu.add(NOTIFICATION_SOUND_GROUP_ID,
        			         index,
        			         Menu.NONE,
        			         R.string.audio_context_menu_notification_sound);
        	}

        /* Add alarm sound option */
        if (alarmAllowed) {
        	menu.add(ALARM_SOUND_GROUP_ID,
        			         index,
        			         Menu.NONE,
        			         R.string.audio_context_menu_alarm_sound);
        	}

        /* Add option to share name of song */
        if (shareAllowed) {
        	menu.add(SHARE_GROUP_ID,
        			         index,
        			         Menu.NONE,
        			         R.string.audio_context_menu_share);
        	}

        /* Cache and player entries, each offered only when its handler would act on this row */
        if (item == null) { return; }
        // remote excludes live streams, so live streams are never offered the two download
        // entries.
        boolean remote = item.isRemote() && !item.type.isLiveStream();
        CacheState cacheState = (audioCacheService != null) ? audioCacheService.getItem(item.uri).state : CacheState.NONE;
        boolean cached = (audioCacheService != null) && audioCacheService.isCached(item.uri);
        // current means the service plays this list and this row is its current index. playing and
        // paused narrow that further, so Resume, Pause and Stop appear only on the current row.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        if (remote) menu.add(CACHE_PLAY_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
        if (remote) menu.add(CACHE_PREFETCH_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_download);
        if ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING)) menu.add(CACHE_CANCEL_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
        // Play appears on every row except the one currently playing, and only while the service
        // is bound.
        if ((audioService != null) && !playing) menu.add(PLAY_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_play);
        if (paused) menu.add(STREAM_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_resume);
        if (playing) menu.add(PAUSE_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_pause);
        if (playing || paused) menu.add(STOP_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_stop);
        // Rewind is offered on the current row, or on any cached row while the service is bound.
        if (current || ((audioService != null) && cached)) menu.add(CACHE_SET_REMAINING_TO_ZERO_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_rewind);
        if (cached) menu.add(CACHE_DELETE_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_delete_download);
    	}

    /* Process track context menu selections */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        
        // The item id is the track index set in onCreateItemMenu, and the group id picks the
        // action.
        int id = item.getItemId();
        
        // -1 is never a track index from onCreateItemMenu, so such items go to the
        // superclass.
        if (id == -1) { return super.onContextItemSelected(item); }
        
        switch(item.getGroupId()) {
            // Each sound type needs permission to write system settings first. Without it the
            // settings screen is requested, and onActivityResult resumes the flow with the same
            // type and track.
            case RINGTONE_GROUP_ID: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                	    handleStoragePermission(PERMISSION_RINGTONE, id);
                	} else {
            		    requestWriteSettingsPermission(PERMISSION_RINGTONE, id);
                	}
                	return true;
                }
            	break;
            }
            case NOTIFICATION_SOUND_GROUP_ID: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                	    handleStoragePermission(PERMISSION_NOTIFICATION, id);
                	} else {
            		    requestWriteSettingsPermission(PERMISSION_NOTIFICATION, id);
                	}
                	return true;
                }
            	break;
            }
            case ALARM_SOUND_GROUP_ID: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                	    handleStoragePermission(PERMISSION_ALARM, id);
                	} else {
            		    requestWriteSettingsPermission(PERMISSION_ALARM, id);
                	}
                	return true;
                }
            	break;
            }
            case SHARE_GROUP_ID: {
                if (shareAllowed) {
                	// This local statusText shadows the field, so sharing a track never changes
                	// the title shown in the controls.
                	String statusText = "";
                	
                	/* Run Android's share function */
                	intent = null;

                	/* Get selected item */
                	if (playlist != null) {
                		AudioItem audioItem = playlist.getItem(id);
                		if (audioItem != null) {
                		    statusText = buildTrackLabel(audioItem);
                			if (statusText.length() == 0) {
                				statusText = getString(R.string.listening_to, ColorUtils.getShareSubject(this, defaultTitleRes));
                			}
                		
                	        /* Create and launch intent */
                	        intent = new Intent(Intent.ACTION_SEND);
                	        intent.setType("text/plain");
                	        intent.putExtra(Intent.EXTRA_TEXT, statusText);
                		} else {
                    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                		}
                	} else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case TRACK_INFO_GROUP_ID: {
                if (playlist != null) {
    	    	    AudioItem audioItem = playlist.getItem(id);
    	    	    if (audioItem != null) {
    	    	    	audioItem.type.isLiveStream();

    	    	    	/* Read track info */
                   	    pendingItem = audioItem;
	                    // showDialog creates the progress dialog; its onPrepareDialog step starts
	                    // the actual fetch for pendingItem.
	                    showDialog(GETTING_TRACK_INFO_DIALOG);
    	    		}
    	    	}
            	break;
            }
            case CACHE_PLAY_GROUP_ID: {
                if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(id);
                	if ((audioItem != null) &&
                		(audioItem.isRemote()) &&
                		(!audioItem.type.isLiveStream())) {
                		// Download and play: the play request is wrapped in a PendingIntent handed
                		// to the cache service with the download. A second PendingIntent, attached
                		// to the play request, carries a load intent for this playlist file.
                		int nextId = UniqueIds.next();
                		
                		/* Create playback intent */
    	        		Playlist newPlaylist = playlist;
                        String statusText = audioItem.title;
        	            Intent playTrackIntent = new Intent("com.allefen.atifaslam.audio.action.PLAY", null, this, AudioService.class);
        	            playTrackIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", id);
        	            playTrackIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
        	            if (newPlaylist != null) {
        	                playTrackIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_ID", newPlaylist.id);
        	            }
        	            playTrackIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_MANAGER_PREFIX", Audio385385_PlaylistManager.getPrefix());
        	            if (statusText != null && !statusText.isEmpty()) {
                            playTrackIntent.putExtra("com.allefen.atifaslam.extra.TITLE", statusText);
        	            }

                        /* Pending intent that reloads the playlist */
        	            intent = Audio385385_PlaylistManager.createLoadIntent(this, PREF_AUDIO_PLAYLIST_FILE);
        	            // Each PendingIntent gets its request code from UniqueIds.next(). Android
        	            // tells apart PendingIntents that differ only in extras by request code,
        	            // so a new code keeps an earlier request's extras from being returned
        	            // instead.
        	            playTrackIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, 
                                                                                                       UniqueIds.next(),
        	        		                                                                               intent,
        	        		                                                                               0));
        	            PendingIntent playIntent = PendingIntent.getService(this, 
                                                                         nextId,
        	        		                                             playTrackIntent,
        	        		                                             0);
        	            if (playIntent != null) {
        	            	/*
        	            	 * Start download and forward playback intent to be executed
        	            	 * when the cache service receives notification of completed
        	            	 * download.
        	            	 */
                          if (audioCacheService != null) {
                              audioCacheService.download(audioItem.uri, false, true, playIntent);
                              } else {
                              // Without the bound cache service, the same download goes out as a
                              // DOWNLOAD intent with AUTOPLAY true and the play request attached.
                              intent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            	    	      intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", audioItem.uri);
            	    	      intent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", true);
            	    	      intent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY_INTENT", playIntent); 
                              startService(intent);
                             }

                          /* Log plays in Analytics */
                          analyticsEventName();
                          getActivityTitleForAnalytics();
                          return true;
        	            }
        		        // A null play PendingIntent still consumes the selection and shows an
        		        // error toast.
        		        Toast.makeText(this,
        		            	       R.string.error_unable_to_start_audio_service,
        		                       Toast.LENGTH_LONG).show();
                    	return true;
            		}
                }
            	break;
            	}
            case CACHE_PREFETCH_GROUP_ID: {
                if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(id);
                	if ((audioItem != null) &&
                		(audioItem.isRemote()) &&
                		(!audioItem.type.isLiveStream())) {
                        // Prefetch calls the bound cache service directly; otherwise it sends
                        // DOWNLOAD with AUTOPLAY false, so nothing plays when the download
                        // finishes.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                	}
                }
            	break;
            	}
            case CACHE_CANCEL_GROUP_ID: {
                // Cancel works only while the cache service is bound.
                if ((playlist != null) && (audioCacheService != null)) {
                	AudioItem audioItem = playlist.getItem(id);
                	if (audioItem != null) {
                		audioCacheService.cancelDownload(audioItem.uri);
                    	return true;
            		}
                }
            	break;
            	}
            // Play and Resume share one path: playTrack sets the index and sends the play action
            // for it.
            case PLAY_GROUP_ID:
            case STREAM_GROUP_ID: {
            	/* Start playback now */
            	playTrack(id);
            	
                /* Log plays in Analytics */
                analyticsEventName();
                getActivityTitleForAnalytics();
            	return true;
            }
            case PAUSE_GROUP_ID: {
            	// Pause and Stop act only on this list's current row, and turn off auto start
            	// before sending the action.
            	if ((audioService != null) &&
            	    (playlist != null) &&
    	    	    (playlist.matches(audioService.getPlaylist())) &&
                    ((playlist.isCurrentIndex(id)))) {
        			audioService.retryCount = 0;
        		    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                	return true;
                	}
            	break;
            	}
            case STOP_GROUP_ID: {
            	if ((audioService != null) &&
            	    (playlist != null) &&
    	    	    (playlist.matches(audioService.getPlaylist())) &&
                    ((playlist.isCurrentIndex(id)))) {
        			audioService.retryCount = 0;
        		    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                	return true;
                	}
            	break;
            	}
            case CACHE_SET_REMAINING_TO_ZERO_GROUP_ID: {
            	// Rewind seeks the current track to 0 and sets its cache size to 0; for any other
            	// row only the cache size is set to 0. Both cases need the service.
            	boolean updated = false;
            	
                if ((audioService != null) && (playlist != null)) {
    	    	    if ((playlist.matches(audioService.getPlaylist())) &&
                         ((playlist.isCurrentIndex(id)))) {
        			    audioService.retryCount = 0;
        		        audioService.setAutoStart(false);
        			    audioService.seekTo(0);
        			    if (audioCacheService != null) {
        			        audioCacheService.setItemSize(playlist.getItemUri(id), 0);
        			    }
                    	updated = true;
            		} else if (audioCacheService != null) {
        			    audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                    	updated = true;
        	    	}
    	    	
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            /* Make sure menu shows the correct file size */
                            adapter.notifyDataSetChanged();
                            // The early return needs the adapter; without it, the final return
                            // true still reports the item as consumed.
                            return true;
                        }
            		}
                }

            	break;
            	}
            case CACHE_DELETE_GROUP_ID: {
                if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(id);
                	if (audioItem != null) {
                    if (audioCacheService != null) {
                    	audioCacheService.delete(audioItem.uri);
                    } else {
                        intent = new Intent("com.allefen.atifaslam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        	    	    intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", audioItem.uri);
	                    startService(intent);
	                   }
                    	return true;
                	}
                }
            	break;
            	}
            default: {
        		return super.onContextItemSelected(item);
            	}
        	}
    	
    	// Every group that breaks out of the switch still reports the item as consumed. Only id -1
    	// and unknown groups reach the superclass.
    	return true;
    	}

    /* Set the activity's layout */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    	}

    /* Result of the write settings screen */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
        // After the settings screen, a pending sound request goes on to the storage check if write
        // access is now granted, and is dropped otherwise. The case then falls into default and on
        // to the superclass call.
        case WRITE_SETTINGS: {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        default: {
        	break;
        	}
        }
        
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /* Get permission on user's phone to write ringtones */
    private void requestWriteSettingsPermission(int type, int track) {
    	// The type and track are stored before the dialog is shown, because the answer arrives
    	// later, in onActivityResult or one of the listeners.
    	pendingPermissionType = type;
    	pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        	@Override
	        public void onClick(DialogInterface dialog, int buttonId) {
        	    switch (buttonId) {
	                case DialogInterface.BUTTON_POSITIVE: {
	                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    // The settings screen opens for this package, and its result comes back to
	                    // onActivityResult with request code WRITE_SETTINGS.
	                    intent.setData(Uri.parse("package:" + "com.allefen.atifaslam"));
	                    startActivityForResult(intent, WRITE_SETTINGS);
                        break;
                        }

	                case DialogInterface.BUTTON_NEGATIVE:
                	default: {
    	        	    pendingPermissionType = -1;
    	        	    pendingPermissionTrack = -1;
                        break;
                        }
        	    	}
        		}
		    }, new DialogInterface.OnCancelListener() {
		    	@Override
		    	public void onCancel(DialogInterface dialog) {
	        	    pendingPermissionType = -1;
	        	    pendingPermissionTrack = -1;
		    		}
		    });
    }
    
    /* Get permission on user's phone to write files */
    private void requestStoragePermission(final int type, final int track) {
    	pendingPermissionType = type;
    	pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
        	@Override
	        public void onClick(DialogInterface dialog, int buttonId) {
        	    switch (buttonId) {
	                case DialogInterface.BUTTON_POSITIVE: {
	                	// The pending type doubles as the request code, which
	                	// onRequestPermissionsResult uses to choose the sound type.
	                	ActivityCompat.requestPermissions(Audio385385.this,
	            		                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	            		                                  pendingPermissionType);
	                    break;
	                    }
	                case DialogInterface.BUTTON_NEGATIVE:
	            	default: {
	    	        	pendingPermissionType = -1;
	    	        	pendingPermissionTrack = -1;
	                    break;
	            		}
        	    	}
        		}
		    }, new DialogInterface.OnCancelListener() {
		    	@Override
		    	public void onCancel(DialogInterface dialog) {
	                /* Ignore this request */
	    	        pendingPermissionType = -1;
	    	        pendingPermissionTrack = -1;
		    		}
		    });
    	}
    
    /* Callback with the user's permission decisions */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
       switch (requestCode) {
           case PERMISSION_RINGTONE: {
                /* If request is cancelled, the result arrays are empty. */
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Permission was granted. */
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
           case PERMISSION_NOTIFICATION: {
                /* If request is cancelled, the result arrays are empty. */
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* permission was granted. */
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
           case PERMISSION_ALARM: {
                /* If request is cancelled, the result arrays are empty. */
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* permission was granted. */
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
           default: {
        	   super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	   break;
           	}
        }
       // The pending values are cleared after every result, whether granted or refused, and also
       // for codes passed on to the superclass.
       pendingPermissionType = -1;
       pendingPermissionTrack = -1;
       }

    /* Check for SD card permission */
    private void handleStoragePermission(int type, int which) {
        pendingPermissionType = type;
        pendingPermissionTrack = which;

        // With storage permission already granted, the sound is set at once and the pending values
        // are cleared. Otherwise a rationale dialog or the system request follows, and the pending
        // values stay set for the result callback.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        		!= PackageManager.PERMISSION_GRANTED) {
         
            /* Show an explanation first, if needed */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	requestStoragePermission(type, which);
        	    } else {
                /* No explanation needed, we can request the permission. */
                ActivityCompat.requestPermissions(this,
            		                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            		                              pendingPermissionType);
        	    }
            } else {
        	switch (pendingPermissionType) {
                case PERMISSION_RINGTONE: {
    	            setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                	}
                case PERMISSION_NOTIFICATION: {
    	            setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                	}
                case PERMISSION_ALARM: {
    	            setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                	}
        	}
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
        }
    }
    
    /* Set track as ringtone/notification/alarm */
    private void setAsRingtone(int track, int type) {
    	// The string mounted is the value of Environment.MEDIA_MOUNTED, so any other storage state
    	// stops the request with a toast naming the sound type.
    	if (!"mounted".equals(Environment.getExternalStorageState())) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
    		}
    	
    	/* Get selected item */
    	if (playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
	    // isValidIndex guards getItem, so an out-of-range track shows the could-not-get-item
	    // toast.
	    AudioItem item = (playlist.isValidIndex(track)) ? playlist.getItem(track) : null;
    	if (item == null) {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    		}
    	
    	/* Live streams cannot be set as ringtones/notification sounds/alarm sounds */
    	if ((item.type.isLiveStream())) {
    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
    		}
    	
    	/* Ringtones can't be set on devices without telephony */
    	if ((hasCellularPhone()) ||
    	    (type != RingtoneManager.TYPE_RINGTONE)) {
	    	/* Start the service */
            Intent intent = new Intent(this, SetRingtoneService.class);
            // Item, folder and type go to SetRingtoneService. Only ringtones depend on
            // hasCellularPhone; other types are always sent.
            intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.allefen.atifaslam.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
	    	}
    	else {
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    	}
    
    /* Handle wake-up from some other activity */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Coming back to an expandable playlist re-reads the manager's status: EXPANDED starts a
        // new expansion, and SAVED starts a load with a twenty-four-hour maximum age. Any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            
            /* Check if expanded or saved data exists */
            PlaylistStatus status = Audio385385_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	loadPlaylistFile(86400000L);
        	}
        }
    	}
	
    /* Remember the list position when leaving */
    @Override
    protected void onPause() {
        super.onPause();
    	
		// The list position is saved on every pause, so refreshPlaylistView can scroll back to it
		// later.
		savePlaybackState();

        retainingInstance = false;
    	}

    /* Fill in the track info dialogs */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch(id) {
            case TRACK_INFO_DIALOG: {
                // The dialog is filled only while showingTrackInfo is set and its view has been
                // inflated.
                if (!showingTrackInfo) { break; }
                if (trackInfoView == null) { break; }

                /* Update the title field */
                TextView line = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (line != null) {
                    // Every section follows one rule: null or empty text hides its heading,
                    // divider and text, and otherwise all three are shown with the text set. Only
                    // the title falls back to the track_has_no_title string.
                    if ((trackInfoTitle == null) ||
                        (trackInfoTitle.length() == 0)) {
                        line.setText(getString(R.string.track_has_no_title));
                        } else {
                        line.setText(trackInfoTitle);
                        }
                    }
                
                /* Update the artist fields */
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) ||
                    (trackInfoArtist.length() == 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                        }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                        }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                        }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                        }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                
                /* Update the album fields */
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) ||
                    (trackInfoAlbum.length() == 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                        }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                        }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                        }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                        }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                
                /* Update the year fields */
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) ||
                    (trackInfoYear.length() == 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                        }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                        }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                        }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                        }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                
                /* Update the shoutcast metadata fields */
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) ||
                    (trackInfoShoutcast.length() == 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                        }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                        }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                        }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                
                /* Update the description fields */
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) ||
                    (trackInfoDescription.length() == 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                        }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                        }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                        }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                        }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out, and it
                        // happens only when a description is shown. trackInfoScrollY is 0 for a
                        // new dialog and the saved offset after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                        	scrollView.post(new Runnable() { 
                        		@Override
                            	public void run() { 
                            		scrollView.scrollTo(0, trackInfoScrollY); 
                            	} 
                            }); 
                        }
                        }
                    }
                break;
                }
            case GETTING_TRACK_INFO_DIALOG: {
                // For live streams, the stream URI is fetched with MetadataFetchTask unless it
                // equals lastTrackHtml, in which case empty metadata is shown at once.
                final AudioItem item = pendingItem;
                if (item != null) {
                	if (item.type.isLiveStream()) {
                        if (hasNewTrackHtml(item.uri)) {
                            pendingItem = item;

                            /* Read the stream's metadata */
                            MetadataFetchTask.ResultListener streamListener = new Audio385385_MetadataResultListener(this, item);
                        
                            /* Execute the task */
                            MetadataFetchTask httpTask = new MetadataFetchTask(streamListener);
                            pendingTask = httpTask;
                            httpTask.execute(new String[] {item.uri}); 
                        } else {
                        	/* Page hasn't changed, show empty metadata */
                            showTrackInfo(item, LookupResult.empty());
                        }
                        break;
            	    }

                    // For files, an asset is read through an AssetFileDescriptor under the
                    // playlist folder; any other item goes to RemoteMetadataTask with its URI.
                    pendingItem = item;

                    /* Read the track's metadata */
                    TrackInfoListener fileListener = new Audio385385_TrackInfoCallback(this, item);
            
                    /* Execute the task */
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                        pendingTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                            // empty folder leaves the uri as it is.
                            String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        	} catch (IOException ioe) {
                        		ioe.printStackTrace();
                        		pendingTask = null;
                        		pendingItem = null;
                           	    // The error steps are posted to the handler, so the dialog being
                           	    // prepared is removed and the toast shown only after this callback
                           	    // has returned.
                           	    if (handler != null) {
                           	        handler.post(new Runnable() { 
                           	        	@Override
                           	    	    public void run() {
                                   	        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                   	        Toast.makeText(Audio385385.this,
                                   	        		           R.string.error_could_not_get_selected_item,
                                       	                       Toast.LENGTH_LONG).show(); 
                           	    	      }
                           	        });
                           	    }
                    		}
                    	} else {
                        RemoteMetadataTask streamTask = new RemoteMetadataTask(fileListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] {item.uri}); 
                    	}
                } else if (handler != null) {
                    handler.post(new Audio385385_MissingItemRunnable(this));
            	}
                break;
            }
        }
    	}
    
    /* Whether the page of the given stream is not the last one read */
    private boolean hasNewTrackHtml(String url) {
    	// A null URL never counts as new.
    	return (url != null) && (!url.equals(lastTrackHtml));
    	}

    /* Create the track information dialog boxes */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog result;
    	
        switch(id) {
        case TRACK_INFO_DIALOG: {
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it each time
            // the dialog is shown.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

    		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
    			@Override
                public void onClick(DialogInterface dialog, int whichButton) {
    		    	// OK and cancel both clear showingTrackInfo, so a later recreation does not
    		    	// reopen the dialog.
    		    	showingTrackInfo = false;
                    }
                };
                
            result = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
    		    	showingTrackInfo = false;
                }}).create();
            }
            
    	    break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, but only when one is pending.
                // The dialog is then removed rather than dismissed, so the next request creates a
                // new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                        	pendingTask.cancel(true);
                        	pendingTask = null;
                        	pendingItem = null;
                            Audio385385.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                
    			result = dialog;
    			}
            break;
            default: {
                result = super.onCreateDialog(id);
                }
            break;
        }
        
        return result;
        }
    
    /* Show the track information dialog */
    void showTrackInfo(final AudioItem item, final LookupResult t) {
        // May be called from a fetch callback: the pending fields are cleared at once, and all
        // view work is posted to the handler.
        pendingTask = null;
        pendingItem = null;
    	
    	if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                	 removeDialog(GETTING_TRACK_INFO_DIALOG);

                	 /* Build the data */
                     String newlineChar = System.getProperty("line.separator");

                     // Only a non-empty lookup result adds its description below the title, after
                     // a blank line, and builds the status block of online state, listeners and
                     // bitrate. Example: title T with description D gives T, two line separators,
                     // then D.
                     if ((t != null) && (t != LookupResult.empty())) {
                       	 trackInfoTitle = (t.getDescription().length() > 0) ? item.title + newlineChar + newlineChar + t.getDescription() :
                       	 	                                            item.title;
                                 
                       	 /* Display metadata */
   		            	 StringBuilder sb = new StringBuilder();
   		            	 sb.append(getString((t.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newlineChar);
   		            	 sb.append(getString(R.string.metadata_current_listeners, t.currentListeners, t.uniqueListeners)).append(newlineChar);
   		            	 sb.append(getString(R.string.metadata_peak_listeners, t.peakListeners)).append(newlineChar);
   		            	 sb.append(getString(R.string.metadata_max_listeners, t.maxListeners)).append(newlineChar);
   		            	 sb.append(getString(R.string.metadata_bitrate, t.bitrate));
                       	 trackInfoShoutcast = sb.toString();
                     } else {
                       	 trackInfoTitle = item.title;
                       	 trackInfoShoutcast = "";
                       }

                	 // Artist, album and year are always cleared, so those sections stay hidden
                	 // for results shown through this method.
                	 trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(TRACK_INFO_DIALOG);
                     
                     hasNewTrackHtml(item.uri);
                	}
                });
    		}
    	} 
    
    /* Set up the options menu */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();

		/* Inflate the menu from xml. */
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
        // With shareInMenu, the share item is shown in the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareInMenu) {
            /* Add the share button to the toolbar */
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
        	}
        else {
        	menu.removeItem(R.id.share);
        	}
        
        // The refresh item is kept only for playlists that go through the manager. An animation
        // requested earlier starts now that the item exists.
        if (needsRefresh) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressRunning) {
            	startRefreshAnimation();
        	}
        	}
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        	}
        
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		MenuItem subMenuItem;

		/* Show current state of shuffle mode by selecting the correct item. */
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The check marks are set from getShuffleMode and getRepeatMode each time the menu
				// opens, so changes made with the indicator buttons show up in the menu as well.
				subMenuItem = subMenu.findItem((getShuffleMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
		    		subMenuItem.setChecked(true);
				}
			}
    	}
    	
		/* Show current state of repeat mode by selecting the correct item. */
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
	        	RepeatMode mode = getRepeatMode();
	        	RepeatMode target = RepeatMode.OFF;
	        	// Any repeat mode other than the three known ones maps to OFF in both switches.
	        	switch(mode) {
	        	    case OFF: {
	        	    	target = RepeatMode.OFF;
	        	        break;
	        	    	}
	        	    case ONE_TRACK: {
	        	    	target = RepeatMode.ONE_TRACK;
	        	        break;
	        	    	}
	        	    case ALL_TRACKS: {
	        	    	target = RepeatMode.ALL_TRACKS;
	        	        break;
	        	    	}
	        	    default: {
	        	    	target = RepeatMode.OFF;
	        	        break;
	        	        }
	        	}

	        	int targetId;
	        	switch (target) {
		        	case OFF: {
		        		targetId = R.id.repeat_mode_off;
		        		break;
		        		}
		        	case ONE_TRACK: {
		        		targetId = R.id.repeat_mode_single;
		        		break;
		        		}
		        	case ALL_TRACKS: {
		        		targetId = R.id.repeat_mode_all;
	        	        break;
	        	        }
		        	default: {
		        		targetId = R.id.repeat_mode_off;
	        	        break;
	        	        }
		        	}
				subMenuItem = subMenu.findItem(targetId);
				if (subMenuItem != null) {
		    		subMenuItem.setChecked(true);
				}
			}
    	}
    	return super.onPrepareOptionsMenu(menu);
	}
    
    /* Start the refresh progress indicator */
    private void startRefreshAnimation() {
    	// The flag records a start requested before the menu exists. Once refreshMenuItem is
    	// present, the action view expands and the flag is cleared again.
    	progressRunning = true;
    	
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        	}
    	}
    
    /* Stop the refresh progress indicator */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
        	MenuItemCompat.collapseActionView(refreshMenuItem);
        	}
    	
    	progressRunning = false;
        }
    
    @Override
    protected void onToolbarSwatchReady(int bg, int accent) {
        // bg of -1 leaves the control bar background as it is. The accent is passed on, and there
        // -1 means the color is taken from the toolbar theme.
        if (bg != -1) {
        	toolbarColor = bg;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        	}
        
        applyThemeColors(accent);
    	}
    
    /* Apply theme to various elements of activity; -1 takes the color from the toolbar theme */
    private void applyThemeColors(int color) {
        // With -1 the primary color comes from the toolbar_theme attribute when that theme exists,
        // and otherwise the given color is used. secondaryColor equals primaryColor unless that
        // theme exists, in which case ThemeUtils derives it from primaryColor.
        if (color == -1) {
        	int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        	if (themeId != 0) { 
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeId));
		        }
        	} else {
        		primaryColor = color;
        	}
        
        /* Secondary color is blended from the primary color */
        secondaryColor = primaryColor;
    	int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    	if (themeId != 0) { 
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), primaryColor);
        }
    	
        /*  Apply the colors to the play button */
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // The buttons and text use primaryColor. Only the shuffle and repeat indicators get
        // secondaryColor here, and updateShuffleIndicator and updateRepeatIndicator later set
        // their tint according to the mode.
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        /*  Apply the colors to the pause button */
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        /*  Apply the colors to the track title */
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        
        /*  Apply the colors to the time */
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        
        /*  Apply the colors to the skip-previous button */
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        /*  Apply the colors to the skip-next button */
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        /*  Apply the colors to the shuffle indicator */
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        /*  Apply the colors to the repeat indicator */
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        /*  Apply the colors to the end time */
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

    /*
     * Save state in case screen is rotated
     */
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	/* Remember track information data, if any, for reloading of dialog */
    	if (pendingItem != null) {
    		// pendingItem is parcelled so onCreate can set handleReload and the fetch can run
    		// again.
    		outState.putParcelable(OPT_GETTING_TRACK_INFO, pendingItem);
    		}
    	
    	outState.putString(OPT_LAST_BAD7_HTML, lastTrackHtml);
    	outState.putBoolean(OPT_SHOWING_TRACK_INFO, showingTrackInfo);
    	
    	// The scroll offset is read from the live dialog and saved only while the dialog is
    	// showing; otherwise onCreate reads the default 0.
    	if (showingTrackInfo && (trackInfoView != null)) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(OPT_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
    			}
    		}
    	
    	outState.putString(OPT_TRACK_INFO_TITLE, trackInfoTitle);
    	outState.putString(OPT_TRACK_INFO_ALBUM, trackInfoAlbum);
    	outState.putString(OPT_TRACK_INFO_ARTIST, trackInfoArtist);
    	outState.putString(OPT_TRACK_INFO_YEAR, trackInfoYear);
    	outState.putString(OPT_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    	outState.putString(OPT_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    	
    	/* Save the progress status */
    	outState.putBoolean(OPT_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
    	
    	/* Save the playlist refresh state */
    	outState.putBoolean(OPT_NEED_REFRESH_ACTION, needsRefresh);
    	outState.putBoolean(OPT_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    	
    	/* Save the current playing status */
    	outState.putString(OPT_STATUS_TEXT, statusText);
    	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	}

	@Override
    protected void onUserLeaveHint()
    {
	    }
    
    /*
     * Bind to the service and register the receivers
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to the controlling service */
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so another onStart while the connection is
            // still pending does not bind a second time.
            serviceBinding = true;
            Intent intent = new Intent("com.allefen.atifaslam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        	}
        // The cache service is bound on every start. cacheServiceBound holds bindService's result,
        // so onStop unbinds only when the bind succeeded.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        /* Set up broadcast receiver for music-related broadcasts */
        if (audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // through it in this process arrive. Each receiver is registered once per start and
            // removed in onStop.
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.broadcast.STATE_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.POSITION_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.TRACK_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            	}
        	}
    
        /* Set up broadcast receiver for set ringtone broadcasts */
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.allefen.atifaslam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            	}
        	}

        /* Set up broadcast receiver for playlist manager broadcasts */
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.allefen.atifaslam.Audio385385.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            	}
        	}

        /* Set up broadcast receiver for cache broadcasts */
        // Not STATUS_CHANGE: the sync task's own status writes send it, so it would restart the
        // task without end.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.AudioCache.broadcast.LOADED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DELETED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        	}

        /* Be sure service reflects state of GUI */
        refreshPlayerUi();
    	}

    @Override
    protected void onStop() {
        super.onStop();
        
        /* Save the playlist */
        if (playlistExpandable && (!Audio385385_PlaylistManager.isSavingOrExpanding(this))) {
        	// The playlist is saved unless the manager is already saving or expanding it.
        	savePlaylist();
        	}
        
        /* Stop any running synchronization task */
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        /* Disconnect from the playback service */
        if (serviceBound || serviceBinding) {
            // serviceBinding is included, so a connection that is still pending is also unbound.
            unbindService(serviceConnection);
            serviceBound = false;
        	serviceBinding = false;
    	}
        if (cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; audioCacheService = null; }

        /* Remove the music-related broadcast receiver */
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        	}

        /* Remove the set ringtone-related broadcast receiver */
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        	}

        /* Remove the playlist manager-related broadcast receiver */
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        	}

        /* Remove the cache broadcast receiver */
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        	}
        
        /* Clean up */
        trackTitleView = null;
        // Cached views are dropped so they are looked up again after the next start.
        seekBar = null;
    	stopRefreshAnimation();
    	}

    /* Connection to the cache service */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            /* Remember the service */
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            /* Open the cache file */
            audioCacheService.openCache("audio_cache.dat");
            
            /* Merge the activity's own cache file */
            audioCacheService.mergeAndDelete("Audio385385" + "_cache.dat");
        	}

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService is kept here; onStop is what clears it.
            cacheServiceBound = false;
            cacheServiceHandle = null;
        	}
    	};
    	
    /* Service connection to enable media controls on playlist screen */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            /* Remember the service */
        	audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            /* Be sure service reflects state of GUI */
        	refreshPlayerUi();

            /* Blink the time while the track is paused */
            if ((audioService != null) &&
                (isPlayingThisPlaylist()) &&
                (audioService.getState() == PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                	}
            	}

            /* Re-set the playlist in the service */
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted when it matches, and the adapter
                // switches to that object; one that does not match is left alone. Only a null or
                // empty service playlist is replaced with this screen's playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                	if (playlist.matches(servicePlaylist)) {
                		playlist = servicePlaylist;
                		audioService.retryCount = 0;
                		audioService.setAutoStart(false);

                        /* Make the list adapter use the service's playlist */
    	                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	                if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
    	                	}
                	}
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                	audioService.setAutoStart(false);
                	}
                
                /* Play the track on request */
                if (autoPlayTrack >= 0) {
                    // Unlike the path in refreshPlaylistView, this request plays without checking
                    // whether the service is stopped or paused.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                	autoPlayOnLoad = false;
                	} else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                	}
                }
            
	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
            }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService stays set after a disconnect; only onDestroy clears it.
            serviceBound = false;
        	}
    	};

    /* Play given track */
    private void playTrack(int pos) {
        /* Save index so track picks up after rotation, etc. */
        if (playlist != null) {
            // The index is stored in the playlist first, so the selection is kept even when there
            // is no service to play it.
            playlist.setCurrentIndex(pos);
        	}
        
		/* Play selected item */
	    AudioItem item;
	    
	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    item = (adapter != null) ? adapter.getItem(pos) : null;

	    if ((item != null) && (audioService != null)) {
	    	/* Update service with most recent playlist */
	        audioService.setPlaylist(playlist);
	        audioService.retryCount = 0;
		    audioService.setAutoStart(false);

	        Intent startIntent =  new Intent(audioService.getPlayAction(),
                                             null,
                                             this,
                                             audioService.getClass());
	        startIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", pos);
		    startService(startIntent);

        	// Clearing trackTitleView makes refreshPlayerUi fetch the now-playing text again.
        	trackTitleView = null;

	        /* Connect to the player service, if needed */
	        if ((!serviceBound)) {
	            // When the service is not bound, the play intent is reused as the bind intent.
	            serviceBinding = true;
	            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	        	}
	        else {
		        refreshPlayerUi();
	        	}
	    	}
		}

    /*
     * Get all UI state from service binder object
     */
    private void refreshPlayerUi() {
		/* Update the current time and remaining time and duration */
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
	    	// The controls are active only while the service plays this list; otherwise they are
	    	// reset to 0:00, the no_track title and the play button.
	    	if ((audioService != null) && (isPlayingThisPlaylist())) {
	    		seekBar.setEnabled(true);
	    		if (audioService.hasTrack()) {
					int duration;
					int progress;

	                // The duration becomes the seek bar maximum, so positions from the service and
	                // positions from the thumb share one scale.
	                seekBar.setMax(audioService.getDuration());

	                /* Show track name, if currently unknown */
	                if ((trackTitleView == null) || (statusText == null) ||
	                    (statusText.equals(getString(R.string.no_track)))) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                    }

	                /* Show time */
					progress = audioService.getCurrentPosition();
					// -1 from getCurrentPosition or getDuration means unknown and is shown as
					// 0:00.
					if (progress != -1) {
		                seekBar.setProgress(progress);
		                setCurrentTimeText(TimeFormat.format(progress));
		            	}
					else {
		                seekBar.setProgress(0);
		                setCurrentTimeText("0:00");
		            	}
					
	                /* Show duration */
					duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

	                /* Start timer to update progress indicator */
	                if (audioService.isPlaying()) {
	                    // The one-second updater starts only while the service is playing.
	                    seekBar.postDelayed(progressUpdater, 1000);
	                	}
	            	}
	            else {
	                seekBar.setProgress(0);
	            	}
	            
	            /* Set up scrubbing */
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	                @Override
	                public void onProgressChanged(SeekBar seekbar, int position, boolean usingTouchGesture) {
	          		    /* Skip around when user moves thumb */
	              	    if (usingTouchGesture) {
	              	    	// Only user drags seek: setProgress calls from the updater arrive with
	              	    	// usingTouchGesture false and are ignored. The time label follows the
	              	    	// thumb even when the service has moved on to another list.
	              	    	if (audioService != null) {
	              	    		if (isPlayingThisPlaylist()) {
	              	    		    audioService.seekTo(position);
	              	    		}
	              	            /* Indicate position in UI */
	                            setCurrentTimeText(TimeFormat.format(position));
	              	    		}
		            		}
	                	}

	                @Override
	                public void onStartTrackingTouch(SeekBar seekBar) {
		                }

	                @Override
	                public void onStopTrackingTouch(SeekBar seekBar) {
		        	}
		            });
	            
	            /* Update button state */
	            updatePlayPauseButtons(audioService.isPlaying());
	        	}
	    	else {
	    	    /* Disable progress indicator */
	            seekBar.setEnabled(false);
	            seekBar.setProgress(0);
	            
	            updatePlayPauseButtons(false);
	            /* Clear the times and title from UI */
	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            resetTitleBlink();
	            
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            	}
	        	}
		    }
		}

    /* Show track name or status */
    private void setTrackTitle(String statusMessage) {
	    // statusText is updated even when the view cannot be found, so later comparisons still see
	    // the latest message.
	    statusText = statusMessage;
	    if (trackTitleView == null) {
		    trackTitleView = (TextView)findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	        trackTitleView.setText(statusMessage);
	    	}
		}

    /* Show current time */
    private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
	        currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
            currentTimeView.setText(text);
    		}
		}

    /* Show total time */
    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {
	        totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
            totalTimeView.setText(text);
    		}
		}

    /* Update the status of the play/pause buttons */
    private void updatePlayPauseButtons(boolean turnOn) {
    	// Exactly one of play and pause is shown: pause only when asked to turn on and the service
    	// plays this list, play in every other case.
    	boolean selected = false;
    	if (turnOn && (isPlayingThisPlaylist())) {
    		selected = true;
    	}
    	
    	if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    	    if (selected) {
                playButton.setVisibility(View.GONE);
    		    } else {
                playButton.setVisibility(View.VISIBLE);
    	    	}
    		}
    	
    	if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    	    if (selected) {
                pauseButton.setVisibility(View.VISIBLE);
    		    } else {
                pauseButton.setVisibility(View.GONE);
    	    	}
    		}
		}

    /* Stop blinking and show the current time */
    private void resetTitleBlink() {
        	// Does nothing until setCurrentTimeText has cached currentTimeView.
        	if ((titleBlinker != null) && (currentTimeView != null)) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
                }
    		}

    /* Whether the service is playing this activity's playlist */
    private boolean isPlayingThisPlaylist() {
        // Only checks that the playlists match, not the playback state, so it is also true while
        // paused or stopped.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

    /* Determine if phone has telephony hardware */
    private boolean hasCellularPhone() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager == null) ||
            (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        	}
    	return false;
    	}
	}
