package com.allefen.atifaslam;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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

import com.allefen.atifaslam.Playlist.AdvanceReason;
import com.allefen.atifaslam.Playlist.PlaylistBuilder;
import com.allefen.atifaslam.Playlist.PlaylistMode;
import com.allefen.atifaslam.Playlist.PlaylistSource;
import com.allefen.atifaslam.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter calls back into onItemClick and onCreateItemMenu through the two listener
 * interfaces, and View.OnClickListener covers the transport and indicator buttons wired in
 * onCreate. refreshAdapter hands this activity to the adapter it creates.
 */
public class Audio384887 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. Showing
     * DIALOG_GETTING_TRACK_INFO is what starts a metadata lookup, because onPrepareDialog launches
     * the task there; the finished lookup then opens DIALOG_TRACK_INFO through showTrackInfo.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each of the first three values is used twice: as the type kept in pendingPermissionType and
     * as the requestCode given to requestPermissions, so onRequestPermissionsResult maps a grant
     * straight back to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. They must stay distinct,
     * since any other code falls to the superclass there.
     */
    private static final int REQUEST_WRITE_FILE_PERMISSION = 1;
    private static final int REQUEST_WRITE_FILE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_FILE_PERMISSION_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult looks for this value to resume the pending ringtone request.
     */
    private static final int REQUEST_SYSTEM_PERMISSION_REQUEST_CODE = 50;

    /**
     * Context menu group ids. onCreateItemMenu puts the row position in each item id and one of
     * these in the group id, and onContextItemSelected dispatches on the group, so each action
     * needs its own value.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CACHE_IGNORE = 18;
    private static final int MENU_GROUP_CACHE_REMOVE_DOWNLOAD = 19;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, carrying the track
     * info dialog contents, the pending lookup item, the status line and the refresh menu flags
     * across recreation.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch intent extras read in onCreate. A non-negative EXTRA_AUTO_PLAY_TRACK becomes
     * autoPlayTrackIndex, which is played once both the playlist and the playback service are
     * available.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in the activity's own private preferences, written by savePlaybackState on pause and
     * before a refresh. refreshAdapter reads SAVED_LIST_INDEX back to scroll the list to the first
     * row that was fully visible.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";

    /**
     * Name of the shared preferences file behind getPrefs, which stores the shuffle and repeat
     * modes under PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String ACTIVITY_NAME = "com.allefen.atifaslam.AudioActivity";

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable passes it this activity and the string material.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Created in onCreate; savePlaybackState and refreshAdapter use layoutManager to record and
     * restore the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into trackInfoView and hides each empty field, and they are saved and restored with the
     * instance state so a recreated dialog shows the same text. trackInfoScrollY is the dialog's
     * vertical scroll offset, read from the scroll view only while the dialog is showing.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose track info is being fetched. onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the lookup, and showTrackInfo, the
     * progress dialog's cancel listener and onDestroy clear it. It is parcelled into the saved
     * state, and a restored value makes onCreate load the playlist with a maximum age of zero.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The lookup currently running for gettingTrackInfoItem, kept so that cancelling the progress
     * dialog or destroying the activity can cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by hasTrackInfoChanged: a live stream whose URL equals this value gets an empty
     * result without a fetch. Volatile so that a write from another thread is seen by the main
     * thread; it is also kept in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * String resource id for the share subject fallback; -1 means not yet looked up, and onCreate
     * fills it from ColorUtils only in that case.
     */
    int defaultTitleRes = -1;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the dialog only when it is set, and onSaveInstanceState
     * reads the scroll offset only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * View references found lazily by the setters and refreshPlaybackUi. onStop clears titleView
     * and seekBar so they are looked up again; playTrackAt clears titleView so refreshPlaybackUi
     * rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ringtone request waiting on a permission: the type is one of the
     * REQUEST_WRITE_FILE_PERMISSION codes and the index is the playlist row, with -1 meaning
     * nothing pending. They survive the round trip through the write-settings screen and the
     * storage permission prompt, and every refusal, cancel or finished grant resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to tell a placeholder from real text, and onCreate shows it again
     * after recreation.
     */
    private String statusText;
    /**
     * One toast reused by showToast, so a second message replaces the first instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * ARGB colors for the controls and indicators; applyToolbarColors replaces both with theme
     * colors in onCreate and again when the toolbar swatch is ready, and the indicator updaters
     * pick one or the other per mode.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * Switches for the row menu entries and the share action item. onCreateItemMenu and
     * onContextItemSelected both check the row flags, so an entry that is not offered also does
     * nothing if selected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareItem = true;
    /**
     * serviceBound tracks a live playback connection and bindRequested a bindService call already
     * made. onStart binds only when both are false, playTrackAt binds when not connected, and
     * onStop unbinds when either is set, so a bind that has not yet connected is still undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Playback service taken from the binder in onServiceConnected. It is null until the first
     * connection and cleared in onDestroy; every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cache service from the cache binding, set on connection and cleared in onStop. While it is
     * null, download and delete requests go out as service intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Latest sync task started by the cache receiver; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the result of bindService in onStart, then true on connection; onStop unbinds only
     * when it is set.
     */
    private boolean cacheBound;
    /**
     * Visibility the next blink tick applies to the elapsed-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no looper argument posts to the thread that created the activity, the
     * main thread. Track info results and lookup errors reach the UI through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True when the playlist comes from the playlist manager service, loaded from or expanded into
     * the JSON file, rather than built straight from resource arrays. It decides whether onStop
     * saves and onRestart reloads, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, row 0 is played once the playlist and service are both present. onCreate clears
     * it, and the connection callback and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    private int rotation = -1;
    /**
     * The refresh menu item, held only while needsRefresh keeps it in the menu; the spinner
     * methods expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was wanted but no menu item existed yet; onCreateOptionsMenu starts the
     * spinner when it finds this set. It is saved with the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it becomes true for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Row to auto-play from the launch intent, or -1. Either the connection callback or
     * refreshAdapter consumes it, whichever runs first with both playlist and service present.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The playlist shown by this screen. It may be replaced by the service's own instance when the
     * two match, or by the playlist manager's result after a load or expand.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi playlistSession;
    /**
     * Binding to the playback service. On connection the screen and the service settle on one
     * playlist object, any requested auto-play runs, and the shuffle and repeat buttons are
     * redrawn from the stored preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder, which holds the service through a reference;
            // get() can yield null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // The controls are redrawn before the playlists are reconciled, so they first reflect
            // whatever the service is doing now.
            refreshPlaybackUi();

            if (audioService != null) {
                // A service found paused on this playlist makes the elapsed time blink, as a
                // Paused state broadcast would.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that matches this one, the
                // screen adopts the service's instance so both share one current index and player
                // state, and the adapter is pointed at it. A non-matching service playlist is left
                // alone. Only when the service has no playlist, or an empty one, is this screen's
                // list pushed to it.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        // The service's retry counter is zeroed and its auto-start flag cleared
                        // before any play request below.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // An index from the launch intent wins over the pending flag, which would play row
                // 0. Both are reset after playing so a later reconnection does not start playback
                // again; a launch with AutoPlayTrack 3, for example, plays row 3 as soon as this
                // callback runs with a playlist.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // Indicator state comes from the stored preferences, not from the service.
            PlaylistMode currentMode = getShuffleMode();

            updateShuffleIndicator(currentMode);

            RepeatMode currentRepeatMode = getRepeatMode();

            updateRepeatIndicator(currentRepeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service, made on every onStart and undone in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is opened first, then mergeAndDelete is called with this
            // screen's own cache file name.
            cacheService.openCache("audio_cache.dat");

            cacheService.mergeAndDelete("Audio384887_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistSession = null;
        }
    };
    /**
     * Each timer tick flips the elapsed-time view between visible and invisible, at the period
     * BlinkTimer uses. Paused states start it, and stopBlinking stops it and leaves the view
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressRunnable = new Runnable() {

        // Moves the seek bar and elapsed-time label to the service's position and reposts itself
        // after 1000 ms while the service is playing, so the updates end on their own when
        // playback pauses or stops. A position of -1 means none is known, and the label then reads
        // 0:00.
        @Override
        public final void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }

    };

    /**
     * Returns the lowercased type name with an _event suffix, which is audio_event.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in brackets
     * separated by commas with empty ones left out, then a space and the URI for a remote item.
     * For example, title Song with artist A and year 1999 gives Song (A, 1999), and with only
     * album B gives Song (B). The result always goes through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String artist;
        String album;
        String year;

        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Brackets appear only when at least one of artist, album or year is present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";

                    title += item.uri;
                }

                text = title;
            } else {
                // Without a title, the URI is used alone whether or not the item is remote; a null
                // item leaves the text empty.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Next step of setting a sound once settings may be written. The type and row are stored as
     * pending, then the method either shows a rationale dialog, asks for the storage permission
     * with the type as request code, or, if permission is already held, sets the sound at once and
     * clears the pending values. Types outside the three request codes do nothing.
     */
    private void checkPermissionThenSetRingtone(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale when the user has refused before; the request then
            // waits for the OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        } else {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType doubles as request code, so the result
                                    // callback knows which sound type to set.
                                    ActivityCompat.requestPermissions(Audio384887.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;

                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;

                                    break;
                            }
                        }
                    }
                };

                OnCancelListener cancelListener = new OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No rationale is needed: the request goes out directly, and
                // onRequestPermissionsResult finishes the job using the pending row.
                ActivityCompat.requestPermissions(Audio384887.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already granted: the request code is mapped to the RingtoneManager
            // type and acted on now.
            switch (type) {
                case REQUEST_WRITE_FILE_PERMISSION:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_FILE_PERMISSION_FOR_NOTIFICATION:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_FILE_PERMISSION_FOR_ALARM:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Positions below zero, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id so that onContextItemSelected can recover
     * the row. Track info is offered only when the row has an item, and the ringtone entry only on
     * devices with a phone radio. Groups 11-19 are offered only when their handler would act on the row.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        // Menus are only built for rows the playlist reports as valid.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasCellularPhone())
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (showNotificationOption)
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

        if (showAlarmOption)
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

        if (showShareOption)
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

        // Playback and cache entries need an item; rows without one keep only the sound and share
        // entries. current requires isPlayingThisPlaylist, which checks audioService, so the
        // service calls on the next line run only with a held service.
        if (item == null) return;
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        boolean playing = current && audioService.isPlaying(), paused = current && audioService.isPaused();
        boolean cached = cacheService != null && cacheService.isCached(item.uri);
        // Without a bound cache service the state counts as NONE, so no cancel entry is offered.
        CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
        // Downloads are offered only for remote items that are not live streams.
        if (item.isRemote() && !item.type.isLiveStream()) {
            menu.add(MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            menu.add(MENU_GROUP_CACHE_DOWNLOAD_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
        // Play appears unless this row is playing now; Resume only for the paused current row;
        // Pause while it plays; Stop while it plays or is paused.
        if (!playing) menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        if (paused) menu.add(MENU_GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
        if (playing) menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        if (playing || paused) menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        // The rewind entry needs either the current row or a cached item with a held playback
        // service.
        if (current || (audioService != null && cached))
            menu.add(MENU_GROUP_CACHE_IGNORE, position, 0, R.string.audio_context_menu_rewind);
        if (cached) menu.add(MENU_GROUP_CACHE_REMOVE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
    }

    /**
     * Title reported for analytics, taken from this screen's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio384887_activity_title);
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
        return themeHelper.isReachable(Audio384887.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. When writing is now allowed and a request is
     * pending, the flow resumes at the storage permission step; otherwise the request is dropped.
     * Choosing the alarm entry on row 4 without the privilege, for example, stores type 3 and row
     * 4, opens the settings screen, and on return calls checkPermissionThenSetRingtone(3, 4),
     * which sets TYPE_ALARM.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SYSTEM_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingTrackIndex != -1) {
                    checkPermissionThenSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop act only with a held
     * service. Previous and next go through the service when it plays this playlist; otherwise
     * they move this screen's own current index and redraw the rows, and with no playlist they
     * show an error.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        if (view.getId() == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's playlist to the service first, then starts it at the
                // playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);

                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", startIndex);
                // Player type 0 is the same value the bind intent in onStart sends.
                intent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        } else if (view.getId() == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio384887.this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio384887.this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // Sequential switches to shuffle; every other mode switches to sequential.
            PlaylistMode mode = getShuffleMode();

            if (mode == PlaylistMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);

                setShuffleMode(PlaylistMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);

                setShuffleMode(PlaylistMode.SEQUENTIAL, msg);
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step
            // in a toast.
            RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The menu item id carries the row position and the group id selects the action;
     * onCreateItemMenu sets both. A recognised group whose conditions are not met still falls
     * through to the final return true, so the menu is consumed without any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position;
        int group;

        // An item id of -1 did not come from a row menu, so it goes to the superclass.
        if ((position = item.getItemId()) == -1) {
            return super.onContextItemSelected(item);
        }

        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the lookup for it.
        if ((group = item.getGroupId()) == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    gettingTrackInfoItem = audioItem;

                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        } else if (group == MENU_GROUP_RINGTONE) {
            // The three sound entries share one flow: without the privilege to write system
            // settings the user is sent to the settings screen first, and onActivityResult
            // continues to the storage permission check with the same type and row.
            if (showRingtoneOption) {
                if (canWriteSettings()) {
                    checkPermissionThenSetRingtone(REQUEST_WRITE_FILE_PERMISSION, position);

                    return true;
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_FILE_PERMISSION,
                            position);

                    return true;
                }
            }
        } else if (group == MENU_GROUP_NOTIFICATION) {
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    checkPermissionThenSetRingtone(REQUEST_WRITE_FILE_PERMISSION_FOR_NOTIFICATION, position);

                    return true;
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_FILE_PERMISSION_FOR_NOTIFICATION, position);

                    return true;
                }
            }
        } else if (group == MENU_GROUP_ALARM) {
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    checkPermissionThenSetRingtone(REQUEST_WRITE_FILE_PERMISSION_FOR_ALARM, position);

                    return true;
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_FILE_PERMISSION_FOR_ALARM, position);

                    return true;
                }
            }
        } else if (group == MENU_GROUP_SHARE) {
            if (showShareOption) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String nowPlayingText = buildListeningText(audioItem);

                        // Falls back to the app's share subject when the listening text is empty.
                        String listeningToVerb = nowPlayingText.length() == 0
                                ? getString(R.string.listening_to,
                                ColorUtils.getShareSubject(Audio384887.this, defaultTitleRes))
                                : nowPlayingText;

                        intent = new Intent(android.content.Intent.ACTION_SEND);

                        intent.setType("text/plain");

                        intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToVerb);
                    } else {
                        intent = null;

                        Toast.makeText(Audio384887.this,
                                getString(R.string.error_could_not_get_selected_item),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = null;

                    Toast.makeText(Audio384887.this, getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);

                    return true;
                }
            }
        } else if (group == MENU_GROUP_CACHE_DOWNLOAD) {
            // Download without playback: a bound cache service takes the request directly;
            // otherwise a DOWNLOAD intent with autoplay off starts the cache service with the URI.
            // Live streams and local items fall through without an action.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null
                        && audioItem.isRemote()) {
                    if (!audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);

                            return true;
                        } else {
                            intent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", false);

                            startService(intent);

                            return true;
                        }
                    }
                }
            }
        } else if (group == MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null
                        && audioItem.isRemote()) {
                    if (!audioItem.type.isLiveStream()) {
                        // Download then play: a PLAY intent for the service, carrying the row, the
                        // playlist id, the playlist manager's action prefix and the title, is
                        // wrapped in a PendingIntent and handed over with the download. A second
                        // PendingIntent that loads the saved playlist JSON rides inside the play
                        // intent.
                        int requestId = UniqueIds.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        Intent playIntent = new Intent("com.allefen.atifaslam.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio384887_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.allefen.atifaslam.extra.TITLE", itemTitle);
                        }

                        intent = Audio384887_PlaylistManager.createLoadIntent(this,
                                "Audio384887_playlist.json");

                        // PendingIntent.getService with flag 0 returns an existing matching
                        // PendingIntent with its old extras. A fresh request code from UniqueIds
                        // keeps each one distinct.
                        PendingIntent loadIntent = PendingIntent.getService(this,
                                UniqueIds.next(), intent, 0);

                        playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                        PendingIntent startIntent = PendingIntent.getService(this,
                                requestId, playIntent, 0);

                        // With a bound cache service the download goes through it directly;
                        // otherwise the same request is sent as a DOWNLOAD intent with autoplay on
                        // and the PendingIntent attached.
                        if (startIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, startIntent);
                            } else {
                                Intent fallback = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);

                                fallback.putExtra("com.allefen.atifaslam.extra.FROM_URI", audioItem.uri);
                                fallback.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", true);
                                fallback.putExtra("com.allefen.atifaslam.extra.AUTOPLAY_INTENT",
                                        startIntent);

                                startService(fallback);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();

                            return true;
                        } else {
                            Toast.makeText(Audio384887.this,
                                    getString(R.string.error_unable_to_start_audio_service),
                                    Toast.LENGTH_LONG).show();

                            return true;
                        }
                    }
                }
            }
        } else if (group == MENU_GROUP_CACHE_DOWNLOAD_CANCEL) {
            // Cancel needs a bound cache service; without one the selection is consumed with no
            // effect.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);

                    return true;
                }
            }
        } else if (group == MENU_GROUP_CACHE_REMOVE_DOWNLOAD) {
            // Deleting a download works like the download entry: directly with a bound cache
            // service, otherwise as a DELETE intent.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.delete(audioItem.uri);

                        return true;
                    } else {
                        intent = new Intent("com.allefen.atifaslam.AudioCache.action.DELETE",
                                null, this.getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", audioItem.uri);

                        startService(intent);

                        return true;
                    }
                }
            }
        } else if (group == MENU_GROUP_CACHE_IGNORE) {
            // For the row the service is playing, playback seeks to 0 with retries and auto-start
            // reset; for any row the cache entry's size is set to 0 when the cache service is
            // bound. The rows are redrawn after either change.
            if (audioService != null && playlist != null) {
                boolean refreshAdapter = false;

                Playlist servicePlaylist = audioService.getPlaylist();

                boolean playingThis = playlist.matches(servicePlaylist) &&
                        playlist.isCurrentIndex(position);

                if (playingThis) {
                    // The same zero serves as the retry count and the seek position.
                    int trackPosition = 0;

                    audioService.retryCount = trackPosition;
                    audioService.setAutoStart(false);
                    audioService.seekTo(trackPosition);

                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                    }

                    refreshAdapter = true;
                } else if (cacheService != null) {
                    cacheService.setItemSize(playlist.getItemUri(position), 0);

                    refreshAdapter = true;
                }

                if (refreshAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();

                        return true;
                    }
                }
            }
        } else if (group == MENU_GROUP_PLAY || group == MENU_GROUP_RESUME) {
            // Play and resume both go through playTrackAt, which sends the row to the service as a
            // PLAY request.
            playTrackAt(position);

            getEventAction();
            getActivityTitleForAnalytics();

            return true;
        } else if (group == MENU_GROUP_PAUSE) {
            // Pause and stop act only when the service is playing this playlist and this row is
            // its current one.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean playingThis = playlist.matches(servicePlaylist) &&
                        playlist.isCurrentIndex(position);

                if (playingThis) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(serviceIntent);

                    return true;
                }
            }
        } else if (group == MENU_GROUP_STOP) {
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean playingThis = playlist.matches(servicePlaylist) &&
                        playlist.isCurrentIndex(position);

                if (playingThis) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);

                    return true;
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the transport controls, wires their buttons to onClick, creates
     * the list, restores saved state and reads the auto-play extra before getting a playlist. An
     * expandable playlist is requested from the playlist manager and arrives later by broadcast, a
     * fixed one is built from resource arrays at once, and nothing new is requested while the
     * manager is still loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio384887_activity_title);

        // The transport controls are inflated into the stub; -1 is View.NO_ID, which keeps the id
        // set inside the music_controls layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);

            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) musicControlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = ColorUtils.getDefaultTitleRes(this);
        }

        boolean tracksRestored = false;

        // Restores what onSaveInstanceState stored; a non-null lookup item means a track info
        // lookup was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);

            gettingTrackInfoItem = savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            tracksRestored = gettingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_POS, 0);

            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);

            // The saved status line is shown again before the service connects.
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean(INSTANCE_REFRESH_SPINNING);
            needsRefresh = savedInstanceState.getBoolean(INSTANCE_NEEDS_REFRESH);

            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // With the playlist manager idle, an expandable playlist is loaded from its JSON file with
        // a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one day) on a fresh start, or 0
        // when a track info dialog or lookup is being restored; a fixed playlist is built from the
        // four resource arrays and shown right away.
        if (!Audio384887_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio384887_track_types,
                            R.array.Audio384887_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                long maxAgeMillis = !showingTrackInfo && !tracksRestored ? 86400000L : 0L;

                loadPlaylist(maxAgeMillis);
            } else {
                PlaylistBuilder builder =
                        new PlaylistBuilder(Audio384887.this);

                // The same id is given to the playlist built in expandPlaylist.
                builder.id = "Audio384887/playlist_845632_686881_384887";

                PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio384887_track_files,
                        R.array.Audio384887_track_titles,
                        R.array.Audio384887_track_descriptions,
                        R.array.Audio384887_track_types);
                resourceBuilder.source =
                        PlaylistSource.AUTOMATIC;
                // Shuffle and repeat modes come from the stored preferences.
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName =
                        getClass().getName();

                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // The manager is still working, so its result will arrive by broadcast. On a fresh
            // start the expandable flag is worked out here because there is no saved value, and
            // the spinner starts only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio384887_track_types, R.array.Audio384887_track_files);

                needsRefresh = playlistExpandable;
            }

            if (Audio384887_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(Audio384887.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager) Audio384887.this.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        // The display rotation is recorded at creation.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the base color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog to fill; the progress dialog cancels the running lookup
     * when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, forgets its item and
                        // removes the dialog, so the next showDialog builds a fresh one. With no
                        // task running the dialog is simply cancelled.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar when showShareItem is set and removed otherwise.
     * The refresh item stays only when needsRefresh is set, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(Audio384887.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops work tied to this instance: the pending lookup, its item, the blink timer and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        if (blinker != null) blinker.stop();

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for handled items; shuffle entries and unknown ids go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio384887.this,
                        getString(R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                // The list position and player state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();

                {
                    expandPlaylist();

                    getEventAction();
                    getActivityTitleForAnalytics();

                    consumed = true;

                    break;
                }

            // Repeat entries count as handled only when a playlist exists; without one they pass
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);

                    consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                    consumed = true;
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                    consumed = true;
                } else {
                    consumed = false;
                }
                break;

            // Share text comes from the service when it has a track: its now-playing text unless
            // that is the no_track placeholder, followed by the URI of a remote current item.
            // Otherwise it is built from this playlist's current item, and an empty result falls
            // back to the app's share subject.
            case R.id.share:
                String listeningToVerb;

                String trackName = "";
                String webPageUrl = "";

                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();

                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0) trackName += " ";

                        webPageUrl = currentItem.uri;

                        trackName += webPageUrl;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildListeningText(playlist.getCurrentItem());
                }

                listeningToVerb = trackName.length() == 0
                        ? getString(R.string.listening_to,
                        ColorUtils.getShareSubject(Audio384887.this, defaultTitleRes))
                        : trackName;

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToVerb);
                startActivity(intent);

                consumed = true;

                break;

            // Shuffle entries change the mode but leave consumed false, so the superclass also
            // sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);

                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);

                consumed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(serviceIntent);
                }

                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause and ends the configuration-change
     * window opened by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the track info dialog, each field's
     * heading, divider and text are shown or hidden together depending on whether the stored value
     * is empty. For the progress dialog, the lookup for gettingTrackInfoItem is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing to fill until showTrackInfo has set the fields and the view has been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // A missing title is replaced by the track_has_no_title text rather than hidden.
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll offset is applied in a posted Runnable so it runs after the new
                    // text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use MetadataFetchTask unless hasTrackInfoChanged finds the URL equal to
            // lastBadHtml, in which case an empty result is shown at once. Other items are read
            // from assets through AssetTrackInfoTask or from their URI through RemoteMetadataTask,
            // each reporting to a listener built with this activity and the item.
            final AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasTrackInfoChanged(item.uri)) {
                        gettingTrackInfoItem = item;

                        Audio384887_MetadataResultListener resultListener = new Audio384887_MetadataResultListener(Audio384887.this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(resultListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;

                    Audio384887_TrackInfoCallback callback = new Audio384887_TrackInfoCallback(Audio384887.this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder: folder music
                                // and URI a.mp3 open music/a.mp3. A null or empty folder leaves
                                // the URI unchanged.
                                url = folder + '/' + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);

                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (mainHandler != null) {
                                Runnable runnable = new Audio384887_AssetErrorRunnable(Audio384887.this, item);

                                mainHandler.post(runnable);
                            }

                            return;
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;

                        remoteTask.execute(item.uri);
                    }
                }
            } else if (mainHandler != null) {
                // With no item recorded, the missing-item runnable is posted instead of starting a
                // lookup.
                Runnable runnable = new Audio384887_MissingItemRunnable(Audio384887.this);

                mainHandler.post(runnable);
            }
        }
    }

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem childItem;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null
                && (submenu = item.getSubMenu()) != null) {
            int id = getShuffleMode() == PlaylistMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            if ((childItem = submenu.findItem(id)) != null) {
                childItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null
                && (submenu = item.getSubMenu()) != null) {
            RepeatMode repeatMode = getRepeatMode();

            int id = R.id.repeat_mode_off;

            switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
            }

            if ((childItem = submenu.findItem(id)) != null) {
                childItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type, so it selects the sound type, and the row comes from
     * pendingTrackIndex. An empty grant array, which the platform returns when the request is
     * interrupted, counts as a refusal. The pending values are cleared on every path, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_FILE_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_WRITE_FILE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_WRITE_FILE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist: the ad is refreshed and the
     * manager's stored status decides whether to expand again or reload the saved file with a
     * one-day maximum age. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio384887_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and status state that onCreate reads back. The scroll offset is read from
     * the live scroll view only while the dialog shows; otherwise its key is left out and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo
                && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();

                outState.putInt(INSTANCE_TRACK_INFO_SCROLL_POS, trackInfoScrollY);
            }
        }

        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(INSTANCE_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(INSTANCE_NEEDS_REFRESH, needsRefresh);

        outState.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four local receivers, each only if it is not already
     * registered, then draws the controls from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The playback bind is made once until onStop; the connection callback does the playlist
        // reconciliation.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent bindIntent = new Intent("com.allefen.atifaslam.audio.action.START",
                    null, this, AudioService.class);

            bindIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and the result is kept in cacheBound so
        // onStop knows to unbind.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Playback broadcasts for state, now-playing text, position, track change and error,
        // handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.broadcast.STATE_CHANGED");

            filter.addAction("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.POSITION_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.TRACK_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.ERROR");

            filter.addCategory(
                    android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Replies from SetRingtoneService about a sound being set or failing.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.allefen.atifaslam.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Replies to the playlist manager's load, save and expand requests, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.Audio384887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.allefen.atifaslam.Audio384887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.allefen.atifaslam.Audio384887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.allefen.atifaslam.Audio384887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.allefen.atifaslam.Audio384887.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Each of these cache broadcasts starts a CacheSyncTask pass over the playlist.
        if (cacheReceiver == null) {
            // Not STATUS_CHANGE: the sync pass's own status writes send it, so it would restart the pass without end.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DELETED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ERROR");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.LOADED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.SAVED");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the view references
     * that later calls look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio384887_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);

            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; cacheService = null; }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A vibrant color of -1 means none was found, and the controls keep their background. The dull
     * color becomes the base color for the controls, with -1 again meaning the toolbar theme's
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int dullColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(dullColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives a finished lookup. The task fields are cleared at once, and the dialog work is
     * posted to the main handler so it runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (mainHandler != null) mainHandler.post(new Runnable() {

            @Override
            public final void run() {
                StringBuilder html;
                String title;
                String trackInfo;

                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // With a real result, the title gains the stream description after a blank line,
                // and the status text lists online or offline, current and unique listeners, peak
                // listeners, maximum listeners and bitrate, one per line. A null result or the
                // object returned by LookupResult.empty() gives the bare title and no status text.
                if (result != null && result != LookupResult.empty()) {
                    String separator = System.getProperty("line.separator");

                    if (result.getDescription().length() > 0) {
                        title = item.title + separator + separator + result.getDescription();
                    } else {
                        title = item.title;
                    }

                    html = new StringBuilder();
                    html.append(
                            getString(result.online != 0 ?
                                    R.string.metadata_status_online
                                    : R.string.metadata_status_offline))
                            .append(separator)
                            .append(getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_peak_listeners,
                                    result.peakListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                            .append(separator)
                            .append(getString(R.string.metadata_bitrate, result.bitrate));
                    trackInfo = html.toString();
                } else {
                    title = item.title;
                    trackInfo = "";
                }

                // Artist, album and year are blanked so onPrepareDialog hides those sections; the
                // item's own description fills the description section, and the scroll starts at
                // the top.
                trackInfoTitle = title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = trackInfo;
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                hasTrackInfoChanged(item.uri);
            }
        });
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, then redraws
     * the indicator, commits the mode to the preferences synchronously and shows msg if it is not
     * empty.
     */
    private void setShuffleMode(PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.playlistMode = mode;

            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local variable hides the field; this.playlist below is the screen's own list.
        Playlist playlist = audioService != null
                ? audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.playlistMode = mode;

            if (mode == PlaylistMode.SHUFFLE) {
                boolean doShuffle = true;

                // A service list whose order already equals this screen's list, which was just
                // shuffled above, is not shuffled again, which keeps the two orders equal.
                if (this.playlist != null) {
                    doShuffle = !playlist.hasSameOrder(this.playlist);
                }

                if (doShuffle) playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String playlistModeKey = "PLAYLIST_MODE";

                editor.putString(playlistModeKey, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted activeColor; SHUFFLE keeps the current drawable and
     * gets normalColor; any other mode sets the icon with activeColor and returns early.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int filterColor = this.normalColor;

            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    filterColor = this.activeColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    imageButton.setColorFilter(this.activeColor, Mode.SRC_IN);

                    return;
            }

            imageButton.setColorFilter(filterColor, Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and the local playlist, redraws the indicator, commits the
     * mode to the preferences and shows msg if it is not empty.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String repeatModeKey = "REPEAT_MODE";

                editor.putString(repeatModeKey, mode.name());

                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Picks the icon for the mode; the tint applied after the switch is activeColor for OFF and
     * normalColor for ONE_TRACK and ALL_TRACKS. Any other mode takes the default branch and
     * returns with activeColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int filterColor = this.normalColor;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    filterColor = this.activeColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(Audio384887.this, R.attr.colorPrimary));
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(filterColor, Mode.SRC_IN);
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must check which button was pressed; back
     * presses and outside touches go to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when playback is active and the service plays this playlist;
     * in every other case play shows and pause hides.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false, and a null
     * lastBadHtml makes every non-null URL count as changed.
     */
    private boolean hasTrackInfoChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks for the file at the service's
     * cache path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the track it is on. If the
     * service's playlist is a different object that does not match the new one, nothing changes.
     * Otherwise the current index is carried over or looked up, applied only if valid, and the
     * player state is copied. Without a service playlist, the new one is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.checkState();

                if (!audioServicePlaylist.isSameObject(playlist)) {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentIndex = audioServicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its playlist holds the item the
                    // service is on at that index; otherwise that item, or failing that its URI,
                    // is searched in the new list, and -1 leaves the new list's index as it was.
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();

                        if (audioServiceCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(audioServiceCurrentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioServiceCurrentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings; OK opens this
     * package's page in the system settings, whose result returns to onActivityResult under code
     * 50. Any other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // ACTION_MANAGE_WRITE_SETTINGS takes a package URI naming the app
                                // whose privilege is shown.
                                Uri uri = Uri.parse("package:com.allefen.atifaslam");

                                intent.setData(uri);

                                startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION_REQUEST_CODE);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages; the one toast is created on first use and only its text is
     * replaced for later messages.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio384887.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets normalColor from the argument, or from the toolbar theme's primary color when it is -1,
     * and activeColor from the theme's secondary color relative to it, then tints the transport
     * buttons, title and times with normalColor and the shuffle and repeat buttons with
     * activeColor. Without a toolbar theme attribute, -1 leaves normalColor as it was and
     * activeColor equals it.
     */
    private void applyToolbarColors(int normal) {
        int themeResId;

        if (normal == -1) {
            themeResId = ThemeUtils.getAttrResourceId(Audio384887.this,
                    R.attr.toolbar_theme);

            if (themeResId != 0) {
                normal = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemeContext(this, themeResId));
                normalColor = normal;
            }
        } else {
            normalColor = normal;
        }

        activeColor = normalColor;

        themeResId = ThemeUtils.getAttrResourceId(Audio384887.this,
                R.attr.toolbar_theme);

        if (themeResId != 0) {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(Audio384887.this,
                    themeResId), normalColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) playImage.setColorFilter(normalColor, Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) pauseImage.setColorFilter(
                normalColor,
                Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(normalColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(normalColor, Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(normalColor, Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(activeColor, Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(activeColor, Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(normalColor);
        }
    }

    /**
     * Checks that external storage is mounted, the row exists, it is not a live stream and, for
     * TYPE_RINGTONE, that the device has a phone; then SetRingtoneService is started with the
     * item, the playlist folder and the type. Each failed check shows its own toast, naming the
     * sound type where the message needs it.
     */
    private void setRingtoneOfType(int index, int type) {
        StringBuilder message;

        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio384887.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    boolean noCellularPhone = !hasCellularPhone();

                    if (!(noCellularPhone && type == RingtoneManager.TYPE_RINGTONE)) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.allefen.atifaslam.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(Audio384887.this,
                                getString(R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio384887.this,
                            getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio384887.this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            message = new StringBuilder();

            message.append(getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)));

            Toast.makeText(Audio384887.this, message.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Makes the row current in this playlist, then, if the adapter has an item there and the
     * service reference is held, pushes the playlist to the service and sends a PLAY intent for
     * that row. Without a live connection the same intent is used to bind; otherwise the controls
     * are redrawn at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.retryCount = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio384887.this,
                        audioService.getClass());

                intent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX",
                        index);

                startService(intent);

                // Clearing the title view makes refreshPlaybackUi look it up again and replace the
                // title with the service's now-playing text.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;

                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text can be saved and shown
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file afterwards. A playlist built with only the id, source and modes is placed
     * in the manager first. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING reply
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.allefen.atifaslam.Audio384887.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio384887_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);

        builder.id = "Audio384887/playlist_845632_686881_384887";

        builder.source = PlaylistSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName =
                getClass().getName();

        Playlist tempList = builder.build();

        Audio384887_PlaylistManager.setCurrentPlaylist(tempList);

        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio384887_track_files);

        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio384887_track_titles);

        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio384887_track_descriptions);

        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio384887_track_types);

        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME",
                "Audio384887_playlist.json");

        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. With both playlist and service present, a pending auto-play request is
     * acted on and cleared.
     */
    private void refreshAdapter() {
        RecyclerView.Adapter adapter;

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(Audio384887.this, Audio384887.this,
                    Audio384887.this, playlist, R.layout.audio_list_row_audio384887);

            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();

            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;

            if (audioAdapter != null) audioAdapter.setPlaylist(playlist);
        }

        // With no saved row the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(SAVED_LIST_INDEX, 0);

            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean foundPlaylist = playlist.matches(audioService.getPlaylist());

                // Auto-play starts only if the service is stopped, or is paused on some other
                // playlist. The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !foundPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean foundPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !foundPlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences shared by every instance of this screen, separate from the
     * activity-private file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF; an unknown stored name makes
     * RepeatMode.valueOf throw. The playlist and service fallbacks run only when no preferences
     * object is returned.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs;

        RepeatMode repeatMode = null;

        if ((prefs = getPrefs()) != null) {
            String repeatModeKey = "REPEAT_MODE";
            String default_value = RepeatMode.OFF.name();

            repeatMode = RepeatMode.valueOf(
                    prefs.getString(repeatModeKey, default_value));
        }

        if (repeatMode == null) {
            if (playlist != null) return playlist.repeatMode;

            if (audioService != null) return audioService.getRepeatMode();

            repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Places the current playlist in the manager and asks it to write the JSON file; the
     * PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.allefen.atifaslam.Audio384887.PlaylistManager.action.SAVE", null,
                this, Audio384887_PlaylistManager.class);

        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME",
                "Audio384887_playlist.json");

        Audio384887_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True only with a held service and a playlist that matches the service's playlist, as judged
     * by Playlist.matches.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            return playlist.matches(audioServicePlaylist);
        }

        return false;
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean hasSettingsPrivileges;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasSettingsPrivileges = Settings.System.canWrite(this);
        } else {
            hasSettingsPrivileges = true;
        }

        return hasSettingsPrivileges;
    }

    /**
     * If the menu item exists, its action view is expanded and the request is done; otherwise
     * refreshSpinning stays true so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshAnimation() {
        refreshSpinning = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            refreshSpinning = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Redraws the transport area from the service. When it plays this playlist, the seek bar is
     * enabled and sized to the track, the title is set if needed, elapsed and total times are
     * shown, progress polling starts while playing, and a seek listener is attached. Otherwise
     * everything returns to the idle state with the no_track title and the rows are redrawn. A
     * layout without a seek bar is left untouched.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The title is replaced only when the view has to be looked up again, when
                    // there is no status text, or when it shows the placeholder, so an error
                    // message set by a broadcast survives a redraw.
                    if (titleView == null
                            || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();

                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();

                    String timeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        position = 0;

                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    duration = audioService.getDuration();

                    timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this playlist; the
                // elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String timeElapsed;

                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            timeElapsed = TimeFormat.format(progress);

                            setCurrentTimeText(timeElapsed);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                boolean isPlaying = false;

                updatePlayPauseButtons(isPlaying);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blinking (despite the name) and leaves the time view shown. It needs the time view
     * to have been found already.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager to read the JSON file, giving a maximum age in milliseconds; the
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.allefen.atifaslam.Audio384887.PlaylistManager.action.LOAD", null,
                this, Audio384887_PlaylistManager.class);

        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME",
                "Audio384887_playlist.json");

        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL; an unknown stored name makes valueOf
     * throw. The playlist and service fallbacks run only when no preferences object is returned.
     */
    private PlaylistMode getShuffleMode() {
        SharedPreferences prefs;
        PlaylistMode playlistMode = null;

        if ((prefs = getPrefs()) != null) {
            String playlistModeKey = "PLAYLIST_MODE";
            String default_value = PlaylistMode.SEQUENTIAL.name();

            playlistMode = PlaylistMode.valueOf(
                    prefs.getString(playlistModeKey, default_value));
        }

        if (playlistMode == null) {
            if (playlist != null) return playlist.playlistMode;

            if (audioService != null) return audioService.getShuffleMode();

            playlistMode = PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and with a playlist
     * also its player state name and current index, in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemIndex == -1) firstVisibleItemIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, firstVisibleItemIndex);

                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Only PHONE_TYPE_NONE means no phone; if no TelephonyManager is returned, the device is
     * treated as having one.
     */
    private boolean hasCellularPhone() {
        boolean hasCellularPhone;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasCellularPhone = false;
        } else {
            hasCellularPhone = true;
        }

        return hasCellularPhone;
    }

    /**
     * Each listed cache broadcast starts a new CacheSyncTask over the playlist and keeps it in
     * cacheTask so onStop can cancel it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio384887.this;
            cacheTask.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.allefen.atifaslam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls. All of them are dropped unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String title;
            RecyclerView.Adapter adapter;

            final String action = intent.getAction();

            final boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            if (!isPlayingThisPlaylist) {
                return;
            }

            if ("com.allefen.atifaslam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.allefen.atifaslam.extra.STATE");

                intent.getIntExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                boolean isPlaying;

                switch (playbackState) {
                    // Preparing shows the pause button, puts the now-playing text in the title and
                    // resets the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        isPlaying = true;

                        updatePlayPauseButtons(isPlaying);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the position and buttons and blanks the title unless it
                    // already shows the no_track placeholder.
                    case Stopped:
                        boolean resetTitleViewText = false;

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        isPlaying = false;

                        updatePlayPauseButtons(isPlaying);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            resetTitleViewText = true;
                        }

                        if (resetTitleViewText) setTrackTitle("");

                        break;

                    // Playing redraws the whole transport area, which also restarts progress
                    // polling.
                    case Playing:
                        refreshPlaybackUi();

                        isPlaying = true;

                        updatePlayPauseButtons(isPlaying);

                        stopBlinking();

                        break;

                    case Paused:
                        isPlaying = false;

                        updatePlayPauseButtons(isPlaying);

                        // Only Paused starts the blinking. Preparing, Playing and Stopped stop it.
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can reflect the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.allefen.atifaslam.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar that has already been found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.allefen.atifaslam.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String timeElapsed = TimeFormat.format(seekPosition);

                    setCurrentTimeText(timeElapsed);
                }
            } else if ("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty text arriving while
                // the service is stopped blanks the title instead, unless the title is already the
                // placeholder.
                String nowPlayingText = intent.getStringExtra("com.allefen.atifaslam.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

                return;
            } else if ("com.allefen.atifaslam.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.allefen.atifaslam.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves it alone.
                String errorMessage = intent.getStringExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    title = errorMessage;

                    setTrackTitle(title);
                }
            }
        }

    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and with the current
     * playback, off the main thread. It reads the activity's fields through activity, which the
     * receiver sets before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio384887 activity;

        /**
         * With the service held: a complete record whose file is missing, or with caching
         * disabled, becomes incomplete; a DOWNLOADED record not yet complete becomes complete if
         * the file exists and NONE otherwise; a QUEUED record starts downloading when
         * auto-download is on and the item is remote and not live; PLAYING or STREAMING on any
         * other row becomes STOPPED; the row being played gets its state from the service. Without
         * the service only the first two rules apply. The result tells whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean didUpdate = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean enableCaching = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int x = 0; x < size; x++) {
                        // Cancellation from onStop is checked before each row.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.complete) {
                                    if (!(enableCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemComplete(url, false);

                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }

                                    didUpdate = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Auto-download starts only queued items that are remote and not
                                // live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)) {
                                    // A row other than the one being played is set to STOPPED if
                                    // its record still says PLAYING or STREAMING.
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);

                                        didUpdate = true;
                                    }
                                }
                            }

                            // The row being played takes STREAMING, PLAYING or PAUSED from the
                            // service; a preparing or stopped service writes nothing.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState status;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    status = null;
                                }

                                if (status != null) {
                                    activity.cacheService.setItemStatus(url, status);

                                    didUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int x = 0; x < size; x++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Records that still match the disk are skipped with continue, so
                                // didUpdate is set only after a change.
                                if (cacheItem.complete) {
                                    if (enableCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemComplete(url, false);
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemComplete(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                didUpdate = true;
                            }
                        }
                    }
                }
            }

            return didUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed a record and the task was not cancelled; the
         * Boolean is the autoboxed value doInBackground returned.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;

            if (isCancelled()) return;

            if (bool) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
     * playlist with the stored modes, reconcile it with the service and refresh the list; LOADED
     * also saves it and redraws the transport area, while EXPANDED stops the spinner. NOT_LOADED
     * starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.allefen.atifaslam.Audio384887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist;
                Playlist playlist;

                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    // Decided before the field is replaced: true when the service has no playlist
                    // or its playlist matches the one this screen had. It is false whenever
                    // audioService is null, so the setPlaylist call guarded by it always has a
                    // service.
                    samePlaylist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(Audio384887.this.playlist);
                }

                RepeatMode mode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();

                playlist = Audio384887_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    playlist.repeatMode = mode;
                    playlist.playlistMode = playlistMode;
                    Audio384887.this.playlist = playlist;

                    // syncServicePlaylist may already give the service the new list; when
                    // samePlaylist is set it is handed over again and the retry count reset.
                    syncServicePlaylist(Audio384887.this.playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(Audio384887.this.playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // A paused service makes the elapsed-time text blink, matching what
                            // the state receiver does on Paused.
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.allefen.atifaslam.Audio384887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.allefen.atifaslam.Audio384887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist;
                Playlist playlist;

                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    samePlaylist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(Audio384887.this.playlist);
                }

                RepeatMode mode = getRepeatMode();

                PlaylistMode playlistMode = getShuffleMode();

                playlist = Audio384887_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    playlist.repeatMode = mode;
                    playlist.playlistMode = playlistMode;
                    Audio384887.this.playlist = playlist;

                    syncServicePlaylist(Audio384887.this.playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(Audio384887.this.playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.allefen.atifaslam.Audio384887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.allefen.atifaslam.Audio384887.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes the
                // screen, by stopping the spinner.
                String status = intent.getStringExtra("com.allefen.atifaslam.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
