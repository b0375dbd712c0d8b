/*
 * Runs a screen that lists an audio playlist, drives a bound playback service and a bound download
 * cache service, and offers per-track actions such as setting a ringtone, sharing, downloading and
 * showing track details. onCreate either builds the playlist straight from resource arrays or asks
 * the playlist manager service to load a saved copy or expand the arrays; PlaylistManagerReceiver
 * then adopts the result, hands it to the playback service and fills the RecyclerView. onStart
 * binds both services and registers four local broadcast receivers, and onStop undoes all of that,
 * so the two must stay paired. Player controls, the seek bar and the blink timer follow playback
 * state broadcasts, while cache broadcasts start a CacheSyncTask that reconciles cache item states
 * with files on disk and redraws the rows. Shuffle and repeat modes persist in shared preferences
 * and are pushed to both the local playlist and the service's copy.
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
 * Acts as the click listener for the player buttons and as both item listeners of the
 * PlaylistAdapter; setupRecyclerView passes this activity into the adapter, so row clicks arrive
 * in onItemClick and row menus are built by onCreateItemMenu.
 */
public class Audio384825 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    //region Fields

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker is shared by every instance of the screen; only isParentReachable
     * calls it.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle. After removeDialog with
     * the same id, the next showDialog builds the dialog again from scratch.
     */
    private final int ID_INFO_DIALOG = 2;
    private final int ID_PROGRESS_DIALOG = 3;

    /**
     * Set only when onToolbarSwatchReady receives a color other than -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text written by setTrackTitle. It is saved and restored across recreation, and
     * refreshPlayerUi and the receivers compare it with the no_track string to decide whether to
     * overwrite the title.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It stays null
     * until the first bind completes, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects and again after onStop. When it is null, cache actions
     * go through startService intents instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recent sync task. Each cache broadcast replaces it with a new task, and
     * onStop cancels whichever one is stored.
     */
    private Audio384825.CacheSyncTask cacheTask;

    /**
     * The view inflated for the info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved only while the dialog is showing,
     * restored with a default of 0, and reset to 0 by showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * These texts back the info dialog. setTrackInfo writes them, onPrepareDialog shows or hides
     * each section depending on whether its text is non-empty, and they survive recreation through
     * the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. A non-null value means the progress dialog is in
     * flight; it is saved as a parcelable so a recreated activity still treats the dialog as open.
     */
    AudioItem pendingItem;
    /**
     * Background lookup for pendingItem. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and showTrackInfo sets it back to null when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a live stream's uri by isNewStatus; when they are equal, onPrepareDialog
     * skips the metadata fetch and shows the info dialog straight away. Marked volatile so a write
     * from another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays must be expanded by the playlist manager. It decides whether
     * the refresh action is offered, whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready. onCreate clears
     * it, and it is consumed in onServiceConnected and setupRecyclerView.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null until onCreateOptionsMenu has run with the refresh action
     * enabled; the refresh animation needs it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later. It is saved under the key
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible. The dialog's OK and cancel handlers clear it,
     * and onCreate reads the saved value to pick the load age.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on screen. It may be replaced by the service's own instance when the service
     * connects, or by the manager's result when a load or expansion finishes.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHandle;

    /**
     * Views looked up lazily by their setters. onStop nulls the title view and the seek bar so
     * they are found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the share title resource has not been resolved yet; onCreate fills it through
     * ColorUtils.
     */
    int defaultTitleRes = -1;
    /**
     * A ringtone request held while a permission dialog or the settings screen is open; -1 means
     * none is held. Codes 1, 2 and 3 stand for ringtone, notification sound and alarm, the same
     * values as the context menu group ids.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is reused so that each new message replaces the text of the previous one instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tints for the player controls. Both are overwritten by applyToolbarTheme, which derives
     * inactiveColor from activeColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set before bindService is called and serviceBound once the connection
     * arrives. Together they stop onStart from binding twice, and onStop unbinds when either one
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches, all true here. onCreateItemMenu uses them to add entries, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled on every blink tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity's own thread, so the runnables posted to it by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * Whichever of onServiceConnected and setupRecyclerView finds both the playlist and the
     * service first plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object. Its get result can be null,
            // which is why the code below checks audioService before using it.
            Audio384825.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio384825.this.serviceBound = true;
            // The player bar is redrawn as soon as the service is known, because the earlier call
            // in onStart ran without a service and showed the idle state.
            Audio384825.this.refreshPlayerUi();

            // Restarts the blinking time label when the service is paused on this screen's list,
            // for example after the activity was recreated during a pause.
            if (Audio384825.this.audioService != null && Audio384825.this.isPlayingPlaylist()
                    && Audio384825.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio384825.this.startBlink();
            }

            // Brings the two lists together: the service's non-empty list is adopted if it matches
            // ours, and an empty service is given our list.
            if (Audio384825.this.playlist != null && Audio384825.this.audioService != null) {
                Playlist servicePlaylist = Audio384825.this.audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it holds the same list.
                    if (Audio384825.this.playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance means the screen and the service share
                        // one object, so the current index and player state shown in the rows are
                        // the ones the service uses.
                        Audio384825.this.playlist = servicePlaylist;
                        Audio384825.this.audioService.retryCount = 0;
                        Audio384825.this.audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio384825.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list, or an empty one, so ours becomes its list.
                    // Auto-start is switched off so that nothing plays until the user or the
                    // autoplay step below asks for it.
                    Audio384825.this.audioService.setPlaylist(Audio384825.this.playlist);
                    Audio384825.this.audioService.retryCount = 0;
                    Audio384825.this.audioService.setAutoStart(false);
                }

                // An explicit track from the intent takes priority. Otherwise track 0 plays only
                // if autoPlayPending is set; both requests are used once and then cleared.
                if (Audio384825.this.autoPlayTrack >= 0) {
                    Audio384825.this.playTrack(Audio384825.this.autoPlayTrack);
                    Audio384825.this.autoPlayTrack = -1;
                    Audio384825.this.autoPlayPending = false;
                } else if (Audio384825.this.autoPlayPending) {
                    Audio384825.this.playTrack(0);
                    Audio384825.this.autoPlayPending = false;
                }
            }

            // Indicators are redrawn after the playlist may have changed, because getShuffleMode
            // and getRepeatMode can fall back to the playlist or the service.
            Audio384825.this.updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            Audio384825.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio384825.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio384825.this.cacheBound = true;
            // Opens the shared cache file, then passes the activity-specific cache file name to
            // mergeAndDelete.
            Audio384825.this.audioCacheService.openCache("audio_cache.dat");
            Audio384825.this.audioCacheService.mergeAndDelete("Audio384825_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Both fields are cleared on an unexpected disconnect. audioCacheService itself is
            // cleared only in onStop.
            Audio384825.this.cacheBound = false;
            Audio384825.this.cacheHandle = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily, so ticks that arrive before setCurrentTimeText has
            // run do nothing.
            if (Audio384825.this.currentTimeView != null) {
                if (Audio384825.this.blinkVisible) {
                    Audio384825.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio384825.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied. Since it starts false, the first tick
                // hides the label and the second shows it again.
                Audio384825.this.blinkVisible = !Audio384825.this.blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Both the service and the seek bar must exist; onStop nulls the seek bar, which lets
            // a pending tick end quietly.
            if (Audio384825.this.audioService != null) {
                if (Audio384825.this.seekBar != null) {
                    int position = Audio384825.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The label then falls back to
                    // 0:00 rather than a formatted time.
                    if (position != -1) {
                        Audio384825.this.seekBar.setProgress(position);
                        Audio384825.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio384825.this.seekBar.setProgress(position);
                        Audio384825.this.setCurrentTimeText("0:00");
                    }
                    // The next tick is scheduled only while audio is playing, so a pause or stop
                    // ends the loop; refreshPlayerUi starts it again.
                    if (Audio384825.this.audioService.isPlaying()) {
                        Audio384825.this.seekBar.postDelayed(Audio384825.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //endregion

    //region Protected Properties

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false, so the base activity handles the window color itself.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the string material.
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for this screen.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title resource that onCreate places in the toolbar.
        return this.getString(R.string.Audio384825_activity_title);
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
    protected void setContentView() {
        // Inflates the audio_main layout, which holds the recycler, the stub for the music
        // controls and the ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region Adapter options

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
        // The item id of each entry is the row position and its group id selects the action (1-4
        // and 6, and 11-19), and onContextItemSelected reads them back in the same way. Rows
        // outside the playlist get no menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                // A row with an item is titled with the track and offers Track info (group 6);
                // otherwise a generic header is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is left out on devices without telephony, the same test setRingtone repeats
            // before it acts.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Cache and player entries 11-19 are offered only where onContextItemSelected acts on
            // this row.
            boolean current = this.isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
            String uri = this.playlist.getItemUri(position);
            // With no bound cache service every row counts as state NONE and as not cached, so
            // only the download and play entries can appear.
            CacheItem.CacheState cacheState = this.audioCacheService != null ? this.audioCacheService.getItem(uri).state : CacheItem.CacheState.NONE;
            boolean cached = this.audioCacheService != null && this.audioCacheService.isCached(uri);
            // Downloads are offered only for remote tracks that are not live streams, the same
            // test used by groups 11 and 12 and by CacheSyncTask.
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel appears only while the cache reports the item as queued or downloading.
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play is offered on any row unless that row is the one the service is playing right
            // now.
            if (this.audioService != null && !(current && this.audioService.isPlaying())) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // current is true only when isPlayingPlaylist found audioService non-null, so these
            // calls need no extra check. Paused gives Resume, playing gives Pause, and either
            // gives Stop.
            if (current && this.audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            if (current && this.audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind needs the service and applies either to the current row or to any row that
            // has a cached copy.
            if (this.audioService != null && (current || cached)) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView's -1 for a row that has no position, are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    //endregion

    // region Context menu helper methods

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, which
        // devices without a cellular radio report, returns false.
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // From API 23 the WRITE_SETTINGS grant is checked at runtime. Earlier releases grant it at
        // install time, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The request is stored before any dialog appears, so the permission callbacks and
     * onActivityResult know which sound type and track to finish. Example: code 2 for track 5,
     * with storage access already granted, goes straight to setRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestSetRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // The ringtone service needs external storage write access, so that permission is settled
        // first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission once the user agrees.

                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is used as the permission request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and picks the
                                // matching sound type.
                                ActivityCompat.requestPermissions(
                                        Audio384825.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio384825.this.pendingRequestCode
                                );
                                break;
                            }

                            // The same listener serves the Cancel button, so any button other than
                            // OK drops the stored request.
                            default: {
                                Audio384825.this.pendingRequestCode = -1;
                                Audio384825.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside touch also drops the
                        // stored request.
                        Audio384825.this.pendingRequestCode = -1;
                        Audio384825.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No rationale is needed, so the system prompt is shown directly with the caller's
            // code; onRequestPermissionsResult finishes the job.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // The permission is already held, so the request completes at once. Codes other than 1-3
        // do nothing.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared because the request has been handled here and no callback will follow.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then offers the system Write Settings screen. Request code 50 brings the
     * result to onActivityResult, which checks canWriteSettings again and replays
     * requestSetRingtone with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings screen opens on this
                        // app's own toggle.
                        intent.setData(Uri.parse("package:com.allefen.atifaslam"));
                        Audio384825.this.startActivityForResult(intent, 50);
                        break;
                    }

                    // Cancel drops the stored request, so a later onActivityResult has nothing to
                    // replay.
                    default: {
                        Audio384825.this.pendingRequestCode = -1;
                        Audio384825.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio384825.this.pendingRequestCode = -1;
                Audio384825.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks are made in this order: external storage mounted, playlist present, valid index with
     * an item, not a live stream, and for ringtones a phone service. Each failure shows its own
     * toast; only when all pass is the ringtone service started.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        AudioItem item = null;
        Intent intent = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {

                // An out-of-range index leaves item null, which ends in the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder for resolving
                        // relative paths, and the RingtoneManager type. Its outcome comes back as
                        // local broadcasts that SetRingtoneReceiver is registered for.
                        intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.allefen.atifaslam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts. Any other value
     * throws, and every call shown passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(id);
    }

    // endregion

    //region Activity events

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This local copy differs from the field. It is also set when a track info lookup was
        // still in flight, and both values together decide the load age passed to loadPlaylist.
        boolean showingTrackInfo;
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers all four receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio384825_activity_title);

        // Inflates the music controls into the stub. With -1 (View.NO_ID) the inflated root keeps
        // the id given in its own layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each player button routes to onClick. A button missing from the layout is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The recycler must be in the layout; later code calls recyclerView.getAdapter without a
        // null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // Improves performance if the content doesn't change size

        this.recyclerView.setHasFixedSize(true);

        // Set up the layout manager

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // -1 marks the share title resource as not yet resolved.
        if (this.defaultTitleRes == -1) {
            this.defaultTitleRes = ColorUtils.getDefaultTitleRes(this);
        }

        // Restore saved state

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key names here must match those written in onSaveInstanceState, including
            // LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the progress dialog was open, so the local flag is set
            // and loadPlaylist is passed 0 instead of the one-day age.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // Puts the last title back into the player bar before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // A refresh animation that was running, or waiting for its menu item, is recorded here
            // so onCreateOptionsMenu can restart it.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            // -1 means no track was asked for; the value is consumed after the service connects.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the playlist manager is idle, the playlist is either loaded or expanded, or built
        // directly. When it is busy, its result arrives later through PlaylistManagerReceiver.
        if (!Audio384825_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the playlist can be expanded from the resource arrays, so that the refresh action can be offered.

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio384825_track_types, R.array.Audio384825_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Example: on a fresh launch both flags are false, so a saved playlist up to
                // 86400000 ms (one day) old may be used. If the info dialog was showing or a
                // lookup was pending, 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resource arrays.

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same id string is used by expandPlaylist, so both ways of building give the
                // list the same id.
                builder.id = "Audio384825/playlist_845632_686881_384825";

                // Builds the playlist from four resource arrays: files, titles, descriptions and
                // track types.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio384825_track_files, R.array.Audio384825_track_titles, R.array.Audio384825_track_descriptions, R.array.Audio384825_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from preferences, so the user's last shuffle and repeat choice
                // applies to the new list.
                resourceBuilder.playlistMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();

                // audioService is still null here because binding starts in onStart, so the
                // autoplay step in setupRecyclerView is skipped and onServiceConnected takes care
                // of it.
                this.setupRecyclerView();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state the flags are not known yet, so they are worked out again
                // while the manager is busy.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio384825_track_types, R.array.Audio384825_track_files);
            }

            if (Audio384825_PlaylistManager.isExpanding(this)) {
                // The manager is already expanding; the animation is started, or recorded if the
                // menu does not exist yet.
                this.startRefreshAnimation();
            }
        }

        // Volume control buttons should set media stream volume.

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the contentAdLayout container of audio_main.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded when the activity is created.
            this.rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take its colors from the toolbar theme until a swatch
        // color arrives.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case ID_INFO_DIALOG:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                Audio384825.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio384825.this.showingTrackInfo = false;
                            }
                        }).create();

            case ID_PROGRESS_DIALOG: {
                // An indeterminate spinner that stays up while onPrepareDialog runs the lookup
                // task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and forgets the item, so a late result does
                        // not open the info dialog, and the dialog is removed so the next request
                        // builds it afresh.
                        if (Audio384825.this.pendingTask != null) {
                            Audio384825.this.pendingTask.cancel(true);
                            Audio384825.this.pendingTask = null;
                            Audio384825.this.pendingItem = null;
                            Audio384825.this.removeDialog(ID_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // region Info
            case ID_INFO_DIALOG:
                // Nothing is filled in unless the flag is set, so a restored but already dismissed
                // dialog keeps its old content.
                if (this.showingTrackInfo) {

                    if (this.trackInfoView != null) {

                        // Title

                        TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title shows the track_has_no_title placeholder
                            // instead.
                            textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                        }

                        // Artist

                        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                        // Each section, made of heading, divider line and text, is shown only when
                        // its text is non-empty and is hidden with GONE otherwise; the album,
                        // year, stream and description sections below follow the same pattern.
                        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(this.trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Album

                        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                        // setTrackInfo always sets album to "", so this section is hidden for
                        // lookups made on this screen and shows only values restored from saved
                        // state.
                        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(this.trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Year

                        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                        // Hidden for the same reason as the album when the dialog was filled by
                        // setTrackInfo.
                        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(this.trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast

                        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                        // Holds the multi-line stream status built by setTrackInfo. It is empty
                        // when the lookup returned the empty result, which hides the section.
                        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(this.trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Description

                        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                        // The description comes straight from the playlist item, not from the
                        // lookup result.
                        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(this.trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position.

                                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout; called
                                    // earlier, ScrollView clamps the offset to the still
                                    // unmeasured content and the saved position would be lost.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, Audio384825.this.trackInfoScrollY);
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            // endregion

            // region Progress
            case ID_PROGRESS_DIALOG:
                // Copied into a final local so the error runnables below can name the track.
                final AudioItem pending = this.pendingItem;

                if (pending != null) {
                    // Non-live tracks are read either from a bundled asset or from their remote
                    // URI. Live streams use the metadata fetch task.
                    if (!pending.type.isLiveStream()) {
                        this.pendingItem = pending;

                        TrackInfoListener callback = new Audio384825_TrackInfoCallback(this, pending);

                        // Example: a folder of "music" and a uri of "song.mp3" open
                        // "music/song.mp3". A null or empty folder opens the uri as it is.
                        if (pending.isAsset()) {
                            this.pendingTask = new AssetTrackInfoTask(callback);
                            try {
                                String url = pending.uri;
                                String playlistFolder = this.playlist != null ? this.playlist.folder : null;

                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    url = playlistFolder + "/" + url;
                                }

                                ((AssetTrackInfoTask) this.pendingTask).execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
                            } catch (IOException e) {
                                // openFd threw, usually because the asset is missing. The lookup
                                // is dropped and the toast and dialog removal are posted, so they
                                // run after the dialog being prepared has been shown.
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;

                                // Run in UI thread

                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Toast.makeText(Audio384825.this, Audio384825.this.getString(R.string.error_cannot_read_asset_metadata, pending.uri), Toast.LENGTH_LONG).show();
                                            Audio384825.this.removeDialog(ID_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote tracks are looked up by their URI on a background task. The
                            // callback later reaches showTrackInfo.
                            this.pendingTask = new RemoteMetadataTask(callback);
                            ((RemoteMetadataTask) this.pendingTask).execute(new String[]{pending.uri});
                        }
                    } else {
                        // A stream URI equal to lastBadHtml skips the fetch and shows the info
                        // dialog with LookupResult.empty, which leaves the stream section blank.
                        if (Audio384825.this.isNewStatus(pending.uri)) {
                            this.pendingItem = pending;

                            MetadataFetchTask.ResultListener callback = new Audio384825_MetadataResultListener(this, pending);

                            this.pendingTask = new MetadataFetchTask(callback);
                            ((MetadataFetchTask) this.pendingTask).execute(new String[]{pending.uri});

                        } else {
                            this.showTrackInfo(pending, LookupResult.empty());
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Audio384825.this, R.string.error_audio_item_in_progress, Toast.LENGTH_LONG).show();
                            Audio384825.this.removeDialog(ID_PROGRESS_DIALOG);
                        }
                    });
                }

                break;
            // endregion
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled and forgotten, so its callback finds nothing to
        // show.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // The service reference is dropped here rather than in onServiceDisconnected, which only
        // clears the flag.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row and the player state are stored whenever the screen leaves
        // the foreground.
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a lookup is in flight; onCreate treats a missing key as null.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the key is omitted and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        this.streamMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding, so repeated starts do not stack connections.
        // The START action carries a player type of 0.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.allefen.atifaslam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and the return value, true when a binding was
        // requested, is recorded so onStop knows whether to unbind.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only while its field is null. onStop unregisters it and sets
        // the field back to null, so there is one registration per start and stop cycle.
        if (this.audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.broadcast.STATE_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.POSITION_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.TRACK_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.ERROR");
            // Playback broadcasts feed AudioServiceReceiver: state, now-playing text, position,
            // track change and error.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {

            // Result actions of the ringtone service.
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.allefen.atifaslam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {

            // Results of the playlist manager's load, save and expand requests, plus its error
            // action with a status extra.
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {

            // Not STATUS_CHANGE: the sync pass's own status writes send it, so it would restart the pass without end.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DELETED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.LOADED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.SAVED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        // The service may not be bound yet, in which case this shows the idle player until
        // onServiceConnected calls it again.
        this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving, unless the manager is
        // already saving or expanding.
        if (this.playlistExpandable && !Audio384825_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync loop checks isCancelled between rows, so cancelling here stops it before the
        // cache service goes away.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still pending is undone too, and both flags are reset, so the next onStart can
        // bind again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // audioCacheService is nulled after unbinding so the menus and the sync task fall back to
        // their no-service paths.
        if (cacheBound) { unbindService(cacheServiceConnection); cacheBound = false; audioCacheService = null; }

        // All four receivers are removed, which stops broadcasts from updating views while the
        // activity is stopped.
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // These views are looked up again after restart instead of reusing the stale references.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the refresh action view and clears the in-progress flag.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // The result of the Write Settings screen. The grant is checked again, because the
            // result code does not say whether the user switched it on.
            case 50:
                // WRITE_SETTINGS

                if (this.canWriteSettings()) {
                    // The stored request is replayed through requestSetRingtone, which still has
                    // to check the storage permission. Example: group 1 on track 4 becomes
                    // requestSetRingtone(1, 4).
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.requestSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    // The grant was not given, so the stored request is dropped.
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1-3 are the pending request codes from requestSetRingtone. grantResults
        // can be empty when the prompt was dismissed, which counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to super, so a stale request cannot
        // fire later.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. A fresh expansion result is applied
        // again, and a saved one is reloaded with the one-day age limit.
        if (this.playlistExpandable) {
            AdManager.refresh();

            // Other statuses, such as loading or an error, lead to no action here.
            PlaylistStatus playlistStatus = Audio384825_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change before the base
        // class returns its retained object.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the delayed ad load is signalled.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int fabColor) {
        // -1 means the swatch gave no toolbar color, so the controls bar keeps its current
        // background.
        if (actionBarColor != -1) {
            this.toolbarColor = actionBarColor;

            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // fabColor can also be -1, in which case the tints are taken from the toolbar theme.
        this.applyToolbarTheme(fabColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    //region Menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, Share is forced onto the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (this.shareActionEnabled) {
            MenuItem sendMenuItem = menu.findItem(R.id.share);
            if (sendMenuItem != null) {
                sendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (sendMenuItem != null) {
                    sendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sendMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so startRefreshAnimation can expand its action view. A refresh
        // requested before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is stored before the playlist is expanded again, because
                // setupRecyclerView scrolls back to the stored row when the result arrives.
                this.savePlaybackPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item falls through to super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Share what's playing, or the selected track, or the app.

                String toSend = "";

                // Example: the service plays a remote track with now-playing text "Song" and uri
                // "u", so the text is listening_to formatted with "Song", followed by " u". The
                // no_track placeholder is never shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackText = this.audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(this.getString(R.string.no_track))) {
                        toSend = this.getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (toSend.length() > 0) {
                            toSend += " ";
                        }
                        toSend += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    toSend = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // If nothing could be described, the app's share subject is shared instead.
                if (toSend.length() == 0) {
                    toSend = this.getString(R.string.listening_to, ColorUtils.getShareSubject(this, this.defaultTitleRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
                this.startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_off:
                // The mode is set, but handled stays false, so super.onOptionsItemSelected also
                // receives both shuffle items.
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop the playing track, if any.
                if (this.audioService != null) {
                    // Sends the service's own stop action to its class as a started service
                    // command.
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base activity.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle submenu entry that matches the stored mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.PlaylistMode mode = this.getShuffleMode();

                int itemresId = mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(itemresId);

                if (item != null) {
                    item.setChecked(true);
                }
            }

        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS ticks the Off entry.
                int itemresId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        itemresId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemresId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(itemresId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track positions and group ids select the action, matching
        // onCreateItemMenu. An id of -1 goes straight to super.
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {

            int groupId = item.getGroupId();

            // Group ids match those chosen in onCreateItemMenu. Each handled group returns true at
            // the end.
            switch (groupId) {

                // region Ringtone, notification and alarm

                case 1:
                    // Ringtone

                    if (this.ringtoneMenuEnabled) {
                        // Write Settings is settled first and storage access second, inside
                        // requestSetRingtone. Example: group 2 on API 23 or later without the
                        // grant opens the settings screen, and onActivityResult then replays
                        // requestSetRingtone(2, trackIndex).
                        if (this.canWriteSettings()) {
                            this.requestSetRingtone(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    break;

                case 2:
                    // Notification

                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetRingtone(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    break;

                case 3:
                    // Alarm

                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetRingtone(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;

                // endregion

                // region Share

                case 4:
                    // Share

                    if (this.shareMenuEnabled) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            // Shares a description of the chosen row, whether or not it is
                            // playing.
                            AudioItem curItem = this.playlist.getItem(trackIndex);

                            if (curItem != null) {
                                String toSend = "";
                                toSend = this.buildNowPlayingText(curItem);

                                if (toSend.length() == 0) {
                                    toSend = this.getString(R.string.listening_to, ColorUtils.getShareSubject(this, this.defaultTitleRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toSend);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }

                    break;

                //endregion

                // region Cache-related

                case 11:
                    // Download, then start playing from the cache

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from UniqueIds.
                            // PendingIntent.getService with flags 0 hands back an existing
                            // PendingIntent, with its old extras, whenever the request code and
                            // the intent (extras aside) match. Distinct codes keep each download's
                            // own track index and title.
                            int pendingIntId = UniqueIds.next();
                            Intent startIntent = null;

                            PendingIntent startPendingIntent = null;
                            Playlist loadPlaylist = this.playlist;
                            String trackTitle = selectedItem.title;

                            // The PLAY command names the track, player type, playlist id and
                            // manager prefix, and the title when there is one. It runs only once
                            // the cache service fires the PendingIntent after the download.
                            startIntent = new Intent("com.allefen.atifaslam.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

                            if (loadPlaylist != null) {
                                startIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_ID", loadPlaylist.id);
                            }
                            startIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_MANAGER_PREFIX", Audio384825_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                startIntent.putExtra("com.allefen.atifaslam.extra.TITLE", trackTitle);
                            }

                            // A load request for the saved playlist file goes along as a nested
                            // PendingIntent with its own fresh request code.
                            Intent loadIntent = Audio384825_PlaylistManager.createLoadIntent(this, "Audio384825_playlist.json");
                            startIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                            startPendingIntent = PendingIntent.getService(this, pendingIntId, startIntent, 0);

                            // Without a PendingIntent the download is not started; the toast
                            // reports it and the selection still counts as handled.
                            if (startPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // Start the download and launch startIntent when it completes.

                            if (this.audioCacheService != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes as a DOWNLOAD command with the autoplay extras.
                                this.audioCacheService.download(selectedItem.uri, false, true, startPendingIntent);
                            } else {
                                Intent intent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", true);
                                intent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY_INTENT", startPendingIntent);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case 12:
                    // Download only

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // Same routing as group 11, but without autoplay and without a
                            // PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }

                    break;

                case 13:
                    // Cancel download

                    if (this.playlist != null && this.audioCacheService != null) {

                        AudioItem selectedItem = this.playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    break;

                // Group 14 falls through to group 15, so Play and Resume both restart the row
                // through playTrack.
                case 14:
                    // Stream queued

                case 15:
                    // Play

                    this.playTrack(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();

                    break;

                case 16:
                    // Pause

                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }

                    break;

                case 17:
                    // Stop

                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }

                    break;

                case 18:
                    // Clear stop position

                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;

                        // On the current track the service seeks to 0 and the cache item's size is
                        // set to 0. On any other row only the size is reset, which needs the cache
                        // service.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(trackIndex), 0);
                            changed = true;
                        }

                        // The rows are redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    // Delete downloaded file

                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(trackIndex);

                        // Deletion goes to the bound service, or otherwise to a started DELETE
                        // command for the same uri.
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.allefen.atifaslam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", deleteItem.uri);
                                this.startService(intent);
                            }
                        }
                    }

                    break;

                // endregion

                // region Track info

                case 6:

                    // The row becomes the pending item and the progress dialog opens.
                    // onPrepareDialog picks the lookup path and starts it.
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);

                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            this.pendingItem = trackItem;

                            this.showDialog(ID_PROGRESS_DIALOG);
                        }
                    }

                    break;
                // endregion

                default:
                    // Pass selection on up to parent activity if any.

                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // An item id of -1 is not a track row and is passed to super.
        return super.onContextItemSelected(item);
    }

    //endregion

    //region Click handling

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the service this list and asks for its current index, or for 0
                    // when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

                    this.startService(serviceIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop commands are sent only when a service reference exists.
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves to the previous track itself.
                // Otherwise only the local index moves and the rows are redrawn.
                if (this.isPlayingPlaylist()) {
                    Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else if (this.playlist != null) {
                    // Without service playback only the local cursor advances, with reason MANUAL.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new mode.
                if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode curRepeatMode = this.getRepeatMode();

                // Each tap cycles repeat from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (curRepeatMode) {

                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    //endregion

    //region Private methods

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text. Example: title "T", artist "A", no album and year "Y" give "T (A,
        // Y)". A remote track then gets " " and its uri appended, an item with no title uses its
        // uri alone, and the result is passed through listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are added only when at least one of artist, album or year is non-empty,
                // joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items append their uri after a space so the recipient can open the
                // stream.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void setTrackInfo(AudioItem item, LookupResult result) {
        String shoutcastText;
        // LookupResult.empty marks a lookup with nothing to show; that case, or null, keeps only
        // the item title and blanks the stream section.
        if (result != null && result != LookupResult.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty description from the lookup is appended below the title after two line
            // separators.
            this.trackInfoTitle = result.getDescription().length() > 0 ? item.title + separator + separator + result.getDescription() : item.title;
            // Five lines: online status, current and unique listeners, peak, maximum and bitrate,
            // each taken from the lookup result.
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for every
        // lookup made on this screen.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final LookupResult result) {
        // Cleared before posting, so an activity recreated in between does not start the lookup
        // again.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posted to the UI thread handler, because callers may run on other threads and
            // dialogs must be changed on the UI thread.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, and the scroll
                    // is reset so a new track starts at the top.
                    Audio384825.this.removeDialog(ID_PROGRESS_DIALOG);
                    Audio384825.this.setTrackInfo(item, result);
                    Audio384825.this.trackInfoScrollY = 0;
                    Audio384825.this.showingTrackInfo = true;
                    Audio384825.this.showDialog(ID_INFO_DIALOG);
                    Audio384825.this.isNewStatus(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, so callers tell them apart by the which
        // argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only when the service is playing this screen's list; in every other case
        // Play shows. Exactly one of the two is visible.
        boolean showPause = playing && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewStatus(String url) {
        // A null url returns false, and so does the url recorded as lastBadHtml.
        return url != null && !url.equals(this.lastBadHtml);
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist current = this.audioService.getPlaylist();
            // With no list in the service there is nothing to reconcile, and the new list is
            // simply handed over.
            if (current != null) {
                Playlist.checkState();
                // When the service holds this.playlist's own object, index matching is skipped. A
                // different list that does not match leaves the service as it is.
                if (!current.isSameObject((Object) this.playlist)) {
                    if (!current.matches(newList)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item it is playing.
                    // Otherwise the playing item is searched for in the new list, first as an item
                    // and then by uri. Example: playing item at 3 in the old list and at 5 in the
                    // new one gives index 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the rows show the right
                // status.
                newList.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The shared Toast is created once with empty text and
        // reused.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily, so calls made before the view exists do nothing.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it is still saved and restored.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The local list moves to the row first, so the service receives a list that already
            // points at it.
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is taken from the adapter. Without an adapter or a service, nothing is sent.
        AudioItem clickedItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (clickedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", trackIndex);

            this.startService(serviceIntent);

            // Nulling the title view makes refreshPlayerUi take the service's now-playing text
            // instead of keeping the old title.
            this.titleView = null;

            // If the connection was lost, the same play intent is used to bind again, and
            // onServiceConnected redraws the player; otherwise the redraw happens now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerUi();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.allefen.atifaslam.Audio384825.PlaylistManager.action.SAVE", null, this, Audio384825_PlaylistManager.class);
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", "Audio384825_playlist.json");
        // The playlist goes to the manager through a static slot, and the intent carries only the
        // file name, so the slot must be set before the service starts.
        Audio384825_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.allefen.atifaslam.Audio384825.PlaylistManager.action.LOAD", null, this, Audio384825_PlaylistManager.class);
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", "Audio384825_playlist.json");
        // The maximum age is in milliseconds; the manager reports the outcome as PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Expand the playlist and save it locally

        Intent intent = new Intent("com.allefen.atifaslam.Audio384825.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio384825_PlaylistManager.class);

        // An empty list carrying the id, source, modes and owner is placed in the manager's static
        // slot. The manager fills it from the resource arrays and reports PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio384825/playlist_845632_686881_384825";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio384825_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio384825_track_files);
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio384825_track_titles);
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio384825_track_descriptions);
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio384825_track_types);
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME", "Audio384825_playlist.json");
        // Asks the manager to save the list once it has been expanded, to the same file that
        // loadPlaylist reads.
        intent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Started here so that every expansion shows the animation until the receiver stops it.
        this.startRefreshAnimation();
    }

    private void setupRecyclerView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later playlists are swapped into it so the RecyclerView
        // keeps its state.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio384825);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore the last position viewed by the user

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePlaybackPosition under listIndex, or to 0 when
            // none was stored.
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // An explicit autoplay track plays only when the service is stopped, or paused on a
            // different list, since && binds tighter than ||. Example: paused on this same list,
            // the pause is kept but autoPlayTrack is still cleared.
            if (this.autoPlayTrack >= 0) {

                boolean isSameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With nothing pending the method returns early, leaving the flag as it is.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSameList = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences that hold the shuffle and repeat modes. The list position lives in the
        // activity's own preferences from getPreferences.
        return this.getSharedPreferences("com.allefen.atifaslam.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            // The stored name is parsed with valueOf and defaults to OFF when absent. A stored
            // name that is not a RepeatMode constant would throw.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.PlaylistMode result = null;
        if (prefs != null) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
            result = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.playlistMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            // Records the first fully visible row, using 0 when none is fully visible. The
            // playlist's player state and current index are stored alongside it.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The shared gate for acting on the service: it needs a bound service whose list matches
        // this screen's list.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String messageIfChanged) {
        if (this.playlist != null) {
            // Switching to shuffle reorders the local list at once, while switching back to
            // sequential only changes the mode.
            this.playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist copyPlaylist = null;

        if (this.audioService != null) {
            copyPlaylist = this.audioService.getPlaylist();
        }
        if (copyPlaylist != null) {
            copyPlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (this.playlist != null) {
                    // When the service's list already has the same order, for example when it is
                    // the same object just shuffled above, it is not shuffled a second time.
                    if (!copyPlaylist.hasSameOrder(this.playlist)) {
                        copyPlaylist.shuffle();
                    }
                } else {
                    copyPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is persisted so onCreate and the receivers apply it to future lists.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (messageIfChanged != null && messageIfChanged.length() > 0) {
            this.showToast(messageIfChanged);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        // Shuffle on tints the icon with activeColor and shuffle off with inactiveColor.
        int color = this.inactiveColor;
        if (indicator != null) {
            switch (mode) {

                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }

                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String messageIfChanged) {
        // The service is updated as well as the local list, because it may be holding its own
        // copy.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (messageIfChanged != null && messageIfChanged.length() > 0) {
            this.showToast(messageIfChanged);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        int color = this.inactiveColor;

        if (indicator != null) {

            // OFF keeps the plain icon in inactiveColor. ONE_TRACK switches to the repeat-one icon
            // and ALL_TRACKS to the plain icon, and both end with activeColor applied at the
            // bottom.
            switch (mode) {

                case OFF: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    color = this.activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    color = this.activeColor;
                    break;
                }

                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateIndicators() {
        // Redraws both indicators from the stored modes.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void startRefreshAnimation() {
        // With the menu item present its action view is expanded now. Otherwise the request is
        // remembered in refreshInProgress for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            // The flag is cleared even without a menu item, so a recorded request does not start
            // later.
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshInProgress = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        // The label is reset even when no seek bar is found.
        this.setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlink() {
        // Stops only once the label has been looked up, and makes it visible so it does not stay
        // hidden from a blink phase.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call, because onStop nulls it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Live controls are shown only when the service plays this list; any other case falls
            // through to the idle state below.
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seek bar range is the track duration, so progress and the labels share
                    // the service's position units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced with the service's text when the view was reset, no
                    // status is known, or the placeholder is showing.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the once-a-second progress loop, which keeps running only while
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list; the
                        // time label follows the drag either way.
                        if (fromUser && Audio384825.this.audioService != null) {
                            if (Audio384825.this.isPlayingPlaylist()) {
                                Audio384825.this.audioService.seekTo(progress);
                            }
                            Audio384825.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
                return;
            }
            // Idle state: seek bar disabled at 0, Play showing, both times 0:00, the no_track
            // title, blinking stopped, and the rows redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseVisibility(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 takes the primary color of the toolbar theme. If the theme attribute is missing, the
        // existing activeColor is kept.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        // The inactive tint defaults to the active one and is replaced by the theme's secondary
        // color when the toolbar theme exists.
        this.inactiveColor = this.activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), this.activeColor);
        }

        // Play, pause, next and previous, the title and both times use activeColor. Shuffle and
        // repeat start in inactiveColor until updateIndicators tints them by mode.
        ImageView btn = (ImageView) this.findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) this.findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView lbl = (TextView) this.findViewById(R.id.track_title);
        if (lbl != null) {
            lbl.setTextColor(this.activeColor);
        }

        lbl = (TextView) this.findViewById(R.id.time_current);
        if (lbl != null) {
            lbl.setTextColor(this.activeColor);
        }

        btn = (ImageView) this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) this.findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        lbl = (TextView) this.findViewById(R.id.time_total);
        if (lbl != null) {
            lbl.setTextColor(this.activeColor);
        }
    }

    //endregion

    //region Receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.allefen.atifaslam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Decides whether the service should be given the new list. It is set to false when
            // there is no service, or when the service holds a different list.
            boolean updateService = true;

            if ("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Compared against the old list before it is replaced, so a service playing
                // another screen's list is left alone.
                if (Audio384825.this.audioService == null
                        || Audio384825.this.audioService.getPlaylist() != null && !Audio384825.this.audioService.getPlaylist().matches(Audio384825.this.playlist)) {
                    updateService = false;
                }
                // The stored modes are read before the swap and override those held in the loaded
                // list.
                Playlist.RepeatMode repeatMode = Audio384825.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio384825.this.getShuffleMode();
                Playlist loadedList = Audio384825_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    Audio384825.this.playlist = loadedList;
                    Audio384825.this.playlist.repeatMode = repeatMode;
                    Audio384825.this.playlist.playlistMode = shuffleMode;

                    // The service is reconciled first, then the rows are rebuilt, the indicators
                    // redrawn and the list saved back through the manager.
                    Audio384825.this.syncServicePlaylist(Audio384825.this.playlist);
                    Audio384825.this.setupRecyclerView();
                    Audio384825.this.updateIndicators();
                    Audio384825.this.savePlaylist();

                    // Hands the new list over directly when the service was playing the previous
                    // list or had none.
                    if (updateService) {
                        Audio384825.this.audioService.setPlaylist(Audio384825.this.playlist);
                        Audio384825.this.audioService.retryCount = 0;
                    }

                    Audio384825.this.refreshPlayerUi();

                    // Resumes the blink when the service is paused on the newly adopted list.
                    if (Audio384825.this.audioService != null && Audio384825.this.isPlayingPlaylist()
                            && Audio384825.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio384825.this.startBlink();
                    }
                }
            } else if ("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved copy exists, so the list is rebuilt from the resource arrays.
                Audio384825.this.expandPlaylist();
            } else if ("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as for a load, except that no save is sent, because expandPlaylist
                // already asked the manager to save after expanding.
                if (Audio384825.this.audioService == null
                        || Audio384825.this.audioService.getPlaylist() != null && !Audio384825.this.audioService.getPlaylist().matches(Audio384825.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio384825.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio384825.this.getShuffleMode();
                Playlist loadedList = Audio384825_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    Audio384825.this.playlist = loadedList;
                    Audio384825.this.playlist.repeatMode = repeatMode;
                    Audio384825.this.playlist.playlistMode = shuffleMode;

                    Audio384825.this.syncServicePlaylist(Audio384825.this.playlist);
                    Audio384825.this.setupRecyclerView();
                    Audio384825.this.updateIndicators();

                    if (updateService) {
                        Audio384825.this.audioService.setPlaylist(Audio384825.this.playlist);
                        Audio384825.this.audioService.retryCount = 0;
                    }
                }

                // Stops the animation even when no list came back.
                Audio384825.this.stopRefreshAnimation();

            } else if ("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.allefen.atifaslam.Audio384825.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an expansion error needs handling here, to stop the refresh animation; load
                // and save errors are ignored.
                String statusStr = intent.getStringExtra("com.allefen.atifaslam.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);

                    switch (playlistStatus) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Audio384825.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list follows the cache.
            Audio384825.this.cacheTask = new CacheSyncTask();
            // The activity is attached before execute, because doInBackground reads its fields.
            Audio384825.this.cacheTask.activity = Audio384825.this;
            Audio384825.this.cacheTask.execute();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's list, so another
            // list's playback does not touch these controls.
            if (!Audio384825.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.allefen.atifaslam.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.allefen.atifaslam.extra.STATE");
                intent.getIntExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateStr);

                switch (playerState) {

                    // Preparing shows the pause button with the new title and moves the seek bar
                    // and time back to 0.
                    case Preparing: {
                        if (Audio384825.this.audioService != null) {
                            Audio384825.this.setTrackTitle(Audio384825.this.audioService.getNowPlayingText());
                        }
                        Audio384825.this.updatePlayPauseVisibility(true);
                        Audio384825.this.stopBlink();

                        if (Audio384825.this.seekBar != null) {
                            Audio384825.this.seekBar.setProgress(0);
                        }
                        Audio384825.this.setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped resets the bar and shows Play. A real track title is cleared to "",
                    // while the placeholder is kept.
                    case Stopped: {
                        Audio384825.this.resetSeekBar();
                        Audio384825.this.updatePlayPauseVisibility(false);
                        Audio384825.this.stopBlink();

                        if (Audio384825.this.statusText != null && !Audio384825.this.statusText.equals(Audio384825.this.getString(R.string.no_track))) {
                            Audio384825.this.setTrackTitle("");
                        }

                        break;
                    }

                    // Playing redraws everything through refreshPlayerUi, which also restarts the
                    // progress loop.
                    case Playing: {
                        Audio384825.this.refreshPlayerUi();
                        Audio384825.this.updatePlayPauseVisibility(true);
                        Audio384825.this.stopBlink();
                        break;
                    }

                    // Paused shows Play and starts blinking the time label.
                    case Paused: {
                        Audio384825.this.updatePlayPauseVisibility(false);
                        Audio384825.this.startBlink();
                        break;
                    }

                    default:
                        break;
                }
                // Every state change redraws the rows so the current-track marker follows the
                // service.
                RecyclerView.Adapter adapter = Audio384825.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.allefen.atifaslam.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and the time label.
                if (Audio384825.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.allefen.atifaslam.extra.SEEK_POSITION", 0);
                    Audio384825.this.seekBar.setProgress(seekPosition);
                    Audio384825.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.allefen.atifaslam.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder. While stopped, a new text is blanked if the
                // title already shows a real track rather than the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio384825.this.getString(R.string.no_track);
                } else if (Audio384825.this.audioService != null && Audio384825.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio384825.this.statusText != null && !Audio384825.this.statusText.equals(Audio384825.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio384825.this.setTrackTitle(nowPlayingText);

            } else if ("com.allefen.atifaslam.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.allefen.atifaslam.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title when one is supplied.
                String actionError = intent.getStringExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE");
                if (actionError != null) {
                    Audio384825.this.setTrackTitle(actionError);
                }
            }
        }
    }

    //endregion

    //region Cache sync task

    // Brings the cache item states in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the receiver before execute; the loop reads the playlist and both services
         * through it.
         */
        Audio384825 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist playlist = this.activity.playlist;

            boolean result = false;

            // Without a playlist or a bound cache service the task does nothing and reports no
            // change.
            if (playlist != null && this.activity.audioCacheService != null) {
                // When cache playback is off, no file is checked and every download counts as
                // missing.
                boolean cachePlaybackAllowed = CacheSettings.isEnabled();
                boolean automaticDownloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    AudioItem curItem;
                    // The playing item is matched only when the service plays this list; otherwise
                    // the empty item matches no row.
                    boolean onList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    if (onList) {
                        curItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // Ignore the currently playing item if it is not on the list being displayed.

                        curItem = AudioItem.empty();
                    }

                    String uri;
                    boolean curMatch;
                    CacheItem cacheItem;
                    int playlistSize = this.activity.playlist.size();

                    result = false;

                    // isCancelled is checked before each row, so cancelling from onStop ends the
                    // loop early.
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            curMatch = item.isSameAs(curItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                cacheItem = this.activity.audioCacheService.getItem(uri);

                                // A completed download whose file is gone, or any completed
                                // download when cache playback is off, is marked incomplete.
                                if (cacheItem.complete) {
                                    // Check downloads that have been deleted from the file system by the user.

                                    boolean fileExists = cachePlaybackAllowed ? this.fileExists(cacheItem) : false;

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemComplete(uri, false);

                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check downloads that have been deleted from the file system by the user.

                                    boolean fileExists = cachePlaybackAllowed ? this.fileExists(cacheItem) : false;

                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With automatic downloads on, a queued remote track that is not a
                                // live stream has its download started.
                                if (automaticDownloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!(onList && curMatch)) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current row takes its cache status from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves it unchanged.
                            if (onList && curMatch) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the file checks run; playback states are not
                    // touched.
                    boolean fileExists;
                    CacheItem cacheItem;
                    int playlistSize = this.activity.playlist.size();

                    result = false;
                    for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (this.activity.audioCacheService.hasItem(uri)) {
                                cacheItem = this.activity.audioCacheService.getItem(uri);

                                if (cacheItem.complete) {
                                    // Check downloads that have been deleted from the file system by the user.

                                    fileExists = cachePlaybackAllowed ? this.fileExists(cacheItem) : false;

                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemComplete(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check downloads that have been deleted from the file system by the user.

                                    fileExists = cachePlaybackAllowed ? this.fileExists(cacheItem) : false;

                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when any cache state was written, which tells onPostExecute to redraw.
            return result;
        }

        private boolean fileExists(CacheItem cacheItem) {
            boolean result = false;

            if (cacheItem != null) {
                // A file can be found only through the bound cache service and only when a file
                // name is recorded; otherwise false.
                if (this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    File file = new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName));
                    result = file.exists();
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean result = (Boolean) value;

            // The rows are redrawn only for a finished task that changed something, and only while
            // the recycler still exists.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

}
