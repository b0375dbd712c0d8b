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
 * Serves as the click listener for its own control buttons and as the adapter's row-click and
 * row-menu listener, so PlaylistAdapter calls back into onItemClick and onCreateItemMenu.
 */
public class Audio385574 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
    private static boolean verbose = true;

    /**
     * Resource id used for the share fallback text; -1 means not yet resolved, and onCreate fills
     * it once from ColorUtils.
     */
    int defaultTitleRes = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar refresh item; null when the menu has not been built yet or was built without a
     * refresh entry, in which case the refresh animation methods only update refreshAnimating.
     */
    private MenuItem refreshItem;
    /**
     * True while a refresh animation is wanted but the menu item does not exist yet;
     * onCreateOptionsMenu starts the animation when it finds this set. Saved and restored across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays; it chooses between loading
     * through the manager and building the list directly, and it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The most recent reconciliation pass started by the cache receiver; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Reused by showToast for mode messages and created on first use.
     */
    private Toast toast = null;

    /**
     * Tint for the main controls and the title and time text; applyThemeColors replaces it.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while inactive; applyThemeColors derives it from
     * accentColor.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Request code (1 to 3) of a ringtone action waiting on a permission, paired with
     * pendingTrackIndex; -1 in both means nothing is pending. Together they carry the action
     * across the confirm dialog, the system settings screen and the permission and activity result
     * callbacks.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; onServiceConnected or
     * refreshPlaylistView, whichever finds both playlist and service present first, plays it and
     * resets this to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Text last passed to setTrackTitle; the broadcast handlers compare it with the no-track
     * string to tell a track title or message apart from the empty state. Saved and restored
     * across recreation.
     */
    private String statusText;

    /**
     * Each of these four flags gates both adding the matching entry in onCreateItemMenu and acting
     * on it in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share action is pinned to the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean shareActionVisible = true;

    // Checks whether the parent activity can be reached.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override protected boolean getHandleCustomWindowColor() { return false; }

    // Used for setting up a dialog that shows track descriptions.
    View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; set back to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog; onPrepareDialog hides any section whose value is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up, and saved so a
     * recreated activity treats the fetch as a track info restore.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared in hasNewHtml: a live stream whose URL equals it skips the server fetch.
     * Declared volatile so a write from any thread is visible to the reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it, and on
     * recreation it decides whether the info is being restored.
     */
    boolean showingTrackInfo;

    /**
     * Background pass that brings each playlist entry's cache record in line with the cache files
     * and, when the playback service is bound, with what it is playing. It reaches the playlist
     * and both services through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by AudioCacheServiceReceiver right after construction.
         */
        Audio385574 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true on any record change and tells onPostExecute to redraw the list.
            boolean changedList = false;
            // Until both the playlist and the bound cache service exist there is nothing to
            // reconcile and the pass returns false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both settings are read once per pass, so a change during the pass applies to the
                // next one.
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean downloadOnWifi = CacheSettings.isAutoDownloadEnabled();

                // With a playback service, records also receive play states; without one, only the
                // completeness checks in the else branch run.
                if (activity.audioService != null)
                {
                    // The playing item only counts when the service plays this activity's
                    // playlist; otherwise playingItem is AudioItem.empty(), and the samePlaylist
                    // tests below keep every entry from being treated as playing.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (samePlaylist)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each entry, so the cancel in onStop ends the
                    // pass between entries rather than mid-entry.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String loc = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);

                            // Entries without a cache record skip the record checks and reach only
                            // the playing-state step below.
                            if (activity.cacheService.hasItem(loc))
                            {
                                CacheItem item = activity.cacheService.getItem(loc);
                                if (item.complete)
                                {
                                    // Marked complete, but the cached file is gone or caching is off.
                                    if (!(cachingEnabled && activity.isCacheFileAvailable(item.fileName)))
                                    {
                                        activity.cacheService.setItemComplete(loc, false);
                                        changedList = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download not yet marked complete is marked
                                    // complete when caching is on and its file exists, and reset
                                    // to NONE otherwise; either way the list changes.
                                    if (cachingEnabled && activity.isCacheFileAvailable(item.fileName))
                                    {
                                        activity.cacheService.setItemComplete(loc, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(loc, CacheItem.CacheState.NONE);
                                    }
                                    changedList = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading only when auto-download is
                                // enabled and the entry is a remote track that is not a live
                                // stream.
                                if ((downloadOnWifi) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        activity.cacheService.startDownload(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !isPlayingItem))
                                {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED,
                                    // clearing a play state left over from earlier playback.
                                    activity.cacheService.setItemStatus(loc, CacheItem.CacheState.STOPPED);
                                    changedList = true;
                                }
                            }

                            // The service's current track in this playlist gets its live state
                            // written whether or not it had a cache record before. Example:
                            // playing while streaming gives STREAMING, playing from a file gives
                            // PLAYING, paused gives PAUSED, and anything else leaves NONE, which
                            // is not written.
                            if (samePlaylist && isPlayingItem)
                            {
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != CacheItem.CacheState.NONE)
                                {
                                    activity.cacheService.setItemStatus(loc, state);
                                    changedList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service, a complete record whose file is present and an
                    // incomplete record not in DOWNLOADED are skipped with continue; every other
                    // record is corrected and sets changedList.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String loc = audioItem.uri;
                            if (activity.cacheService.hasItem(loc))
                            {
                                CacheItem item = activity.cacheService.getItem(loc);
                                if (item.complete)
                                {
                                    if (cachingEnabled && activity.isCacheFileAvailable(item.fileName))
                                        continue;
                                    activity.cacheService.setItemComplete(loc, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachingEnabled && activity.isCacheFileAvailable(item.fileName))
                                        activity.cacheService.setItemComplete(loc, true);
                                    else
                                        activity.cacheService.setItemStatus(loc, CacheItem.CacheState.NONE);
                                }
                                changedList = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean and unboxed again in onPostExecute.
            return changedList;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean b = (Boolean)result;
            // onPostExecute runs on the main thread, so the adapter is redrawn there, and only
            // when the pass changed something and was not cancelled.
            if (!isCancelled() && b && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the playback service broadcasts registered in onStart and updates the seek bar,
     * time texts, title, play and pause buttons and the time blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so playback started from elsewhere
            // does not drive this screen.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.allefen.atifaslam.broadcast.STATE_CHANGED".equals(action))
            {
                AudioService.PlaybackState state;
                String stateStr = intent.getStringExtra("com.allefen.atifaslam.extra.STATE");
                intent.getIntExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be present and to name a PlaybackState
                // constant; otherwise it throws.
                state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Playing:
                        // Playing refreshes the whole now-playing area, which also restarts the
                        // once-a-second progress loop.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the time blinking; Playing, Stopped and Preparing stop it
                        // and leave the time visible.
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    case Stopped:
                        // Stopped looks the seek bar up again in case onStop dropped the field,
                        // then resets position and time to zero.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it shows a track title or message; the
                        // no-track string stays on screen.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets the position display to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so each row can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.allefen.atifaslam.broadcast.POSITION_CHANGED".equals(action) && (seekBar != null))
            {
                // The position extra, 0 when absent, drives both the seek bar and the formatted
                // current time.
                int seekPos = intent.getIntExtra("com.allefen.atifaslam.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormat.format(seekPos));
            }
            else if ("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.allefen.atifaslam.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // While the service is stopped, a new non-empty text is blanked when the title
                    // currently shows something other than the no-track string, matching the
                    // Stopped handling above.
                    if (
                            audioService != null &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.allefen.atifaslam.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.allefen.atifaslam.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title and so also becomes statusText.
                String message = intent.getStringExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Receives the cache broadcasts registered in onStart and answers each one with a fresh
     * CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A sync pass brings the list in line with the cache after each cache broadcast.
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and services only through this field, so it has to be
            // set before execute.
            cacheSyncTask.activity = Audio385574.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.allefen.atifaslam.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results for load, expand, save and error requests and
     * installs any playlist the manager hands over.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.allefen.atifaslam.Audio385574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service receives the new list only if
                // it holds no list or one matching the current list, so playback of another
                // playlist is left alone.
                boolean updatePlaylist = false;
                if (audioService != null)
                {
                    Playlist currentService = audioService.getPlaylist();
                    if ((currentService == null) || currentService.matches(playlist))
                        updatePlaylist = true;
                }

                // Modes are read from preferences before the swap so the stored choices override
                // whatever was saved with the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // The manager delivers its result through a static holder; null leaves the current
                // playlist untouched and skips all the steps below.
                Playlist loadedPlaylist = Audio385574_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track and playback state
                    // into the new list before the rows are rebuilt.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back through the manager after the modes have been
                    // reapplied.
                    savePlaylist();
                    // updatePlaylist can only be true when audioService was non-null above.
                    if (updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateNowPlayingUi();
                    // A paused track of this playlist resumes the time blinking after the reload.
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if ("com.allefen.atifaslam.Audio385574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so expand it again.
                expandPlaylist();
            }
            else if ("com.allefen.atifaslam.Audio385574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except that no save is started here because the expand
                // request already asked the manager to save, and the refresh animation stops even
                // when no playlist came back.
                boolean updatePlaylist = false;
                if (audioService != null)
                {
                    Playlist currentService = audioService.getPlaylist();
                    if ((currentService == null) || currentService.matches(playlist))
                        updatePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio385574_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.allefen.atifaslam.Audio385574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.allefen.atifaslam.Audio385574.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only an expand failure
                // changes the screen, by ending the refresh animation.
                String status = intent.getStringExtra("com.allefen.atifaslam.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch (pstatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio385574_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Everything a recreated activity needs to reopen the track info flow and the refresh
        // state is stored here and read back in onCreate under the same keys.
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a fetch is pending; onCreate treats its presence as a track info
        // restore.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is written only while the dialog is showing; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys map back to refreshAnimating, needsRefresh and playlistExpandable in
        // onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchColor)
    {
        // -1 means no vibrant color was found, and the toolbar color and control bar background
        // stay as they are.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout controlsContainer = findViewById(R.id.music_controls);
            if (controlsContainer != null)
                controlsContainer.setBackgroundColor(toolbarColor);
        }

        // Tint the widgets that would otherwise be difficult to see with different theme colors.
        applyThemeColors(swatchColor);
    }

    /**
     * Playback service, set in onServiceConnected and cleared only in onDestroy; binding finishes
     * asynchronously after onStart, so most uses check it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * All four receivers are registered with this local manager, so they only receive broadcasts
     * sent inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound is set when the connection arrives and serviceBindRequested marks a bind in
     * flight, so onStart and playTrackAt don't bind twice; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Related cache service connection
    private boolean cacheBound;
    /**
     * Set when the cache connection arrives and cleared in onStop; while null, download and delete
     * requests go to the service as intents.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes its service through serviceRef, which is cast to the cache
            // service here.
            ServiceBinder typedBinder = (ServiceBinder) binder;
            //noinspection unchecked
            cacheService = (AudioCacheService) typedBinder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is opened before mergeAndDelete is called with this screen's
            // own cache file name.
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio385574_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears pendingTask along with the bound flag; cacheService itself is cleared only in
            // onStop.
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Related audio service connection
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder typedBinder = (ServiceBinder) binder;
            //noinspection unchecked
            audioService = (AudioService) typedBinder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first, so it reflects the service's state before the playlist
            // hand-off below.
            updateNowPlayingUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                // A service without tracks takes this activity's playlist but is told not to start
                // on its own.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(serviceList))
                {
                    // A matching service list replaces the local one, so activity and service
                    // share one object and the rows show the service's current index and state.
                    playlist = serviceList;

                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // A track named by the launching intent wins over the generic auto-play of the
                // first track; both requests are cleared once acted on.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons follow getShuffleMode and getRepeatMode, which read the stored preferences
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    // UI references (and their corresponding variables).
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackPosition and refreshPlaylistView to save and restore the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    /**
     * Each setter below caches its view on first lookup; while the view cannot be found the call
     * does nothing, and a later call tries the lookup again.
     */
    private TextView currentTimeView;
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private TextView totalTimeView;
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private TextView titleView;
    /**
     * Also records the text in statusText, which the broadcast handlers compare with the no-track
     * string.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This activity's copy of the playlist; replaced when the manager delivers a loaded or
     * expanded list or when the service already holds a matching one.
     */
    private Playlist playlist;

    // Retrieve the current shuffle mode from preferences or, if not available, from the local activity playlist or, if not available from the currently playing service, otherwise return the default mode.
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        // The stored name goes through valueOf, which throws for a name that is not a PlaylistMode
        // constant; with no stored value the SEQUENTIAL name is used.
        if (prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    // Retrieve the current repeat mode from preferences or, if not available, from the local activity playlist or, if not available from the currently playing service, otherwise return the default mode.
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        // Same lookup for repeat mode; an absent key yields OFF.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private SharedPreferences getPrefs()
    {
        // Modes live in this named private file, separate from the per-activity preferences that
        // hold the list position.
        return getSharedPreferences("com.allefen.atifaslam.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // RecyclerView reports NO_POSITION (-1) when no row is fully visible; that case is
            // saved as row 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            final int index = firstVisibleItem;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // Player state is stored by enum name next to the current track index.
                        editor.putString("playerState", playlist.playerState.name());

                        // Current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing service only counts when it plays this playlist, otherwise the play button
        // shows; exactly one of the two buttons is visible once both are found.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static String getEventName()
    {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheApi pendingTask;

    // Blinks the current time while playback is paused.
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible; the first tick hides it
     * because titleBlinkVisible starts false. Tick timing is up to BlinkTimer.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility;
                if (titleBlinkVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Stops the timer and forces the time view visible so blinking never leaves it hidden; does
     * nothing until the time view has been found.
     */
    private void stopBlinking()
    {
        if ((blinkHelper != null) && (currentTimeView != null))
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request to play the first track once playlist and service are both ready; onCreate clears
     * it, and refreshPlaylistView or onServiceConnected clears it after acting.
     */
    private boolean pendingAutoPlay;

    // Returns true if the service is playing this activity's playlist.
    private boolean isPlayingCurrentPlaylist()
    {
        // Also false before the service is bound or before any playlist exists.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean isCacheFileAvailable(String fileName)
    {
        // A null or empty name, or no bound cache service, counts as unavailable; otherwise the
        // file at the cache path must exist.
        return (cacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // broadcastManager is set first because onStart registers every receiver with it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio385574_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The control bar is inflated from a stub; an inflated id of -1 (View.NO_ID) lets the
            // inflated root keep its own id, and the stub is hidden if inflation returns nothing.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize the button click callbacks.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Audio385574.this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Audio385574.this);
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(Audio385574.this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(Audio385574.this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(Audio385574.this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(Audio385574.this);

        // setHasFixedSize(true) tells the RecyclerView that its own size does not change with the
        // adapter's contents.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1)
        {
            defaultTitleRes = ColorUtils.getDefaultTitleRes(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // A pending fetch also counts as restoring track info, which makes the playlist load
            // below use a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Passing the restored text through setTrackTitle puts the last title or message back
            // on screen.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent rcvdIntent = getIntent();
        if (rcvdIntent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = rcvdIntent.getIntExtra("AutoPlayTrack", -1);
            rcvdIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is already loading or expanding, for example after recreation, no new
        // request is made; its result arrives through the playlist receiver.
        if (!Audio385574_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from its saved file through the manager; otherwise
            // it is built here synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio385574_track_types,
                    R.array.Audio385574_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                // A saved playlist younger than a day is reused unless track info is being restored.
                long maxRefreshAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxRefreshAgeMillis);
            }
            else
            {
                // Create a playlist
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio385574/playlist_845632_686881_385574";
                expander = expander.withResources(
                        this,
                        R.array.Audio385574_track_files,
                        R.array.Audio385574_track_titles,
                        R.array.Audio385574_track_descriptions,
                        R.array.Audio385574_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                // Modes come from preferences so a freshly built list starts with the last stored
                // choices.
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Without saved state the expandable flag is recomputed so the menu still gets its
                // refresh entry while the manager works.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio385574_track_types, R.array.Audio385574_track_files);
                needsRefresh = playlistExpandable;
            }
            // Keep animating while the playlist is still being expanded.
            if (Audio385574_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Allow volume adjustment without an active track.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, adLayout);

        // Get the original orientation of the device.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means the accent comes from the toolbar theme's primary color; any other value
     * becomes the accent directly. If it is -1 and no toolbar theme is set, accentColor keeps its
     * previous value. The secondary color starts as the accent and is replaced by the theme's
     * secondary color when a toolbar theme exists.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeResId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        secondaryColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeResId), accentColor);
        }

        // Play, pause, previous, next and the text views take the accent; the shuffle and repeat
        // indicators take the secondary color until updateShuffleIcon or updateRepeatIcon marks
        // them active.
        ImageView v = findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }

        v = findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog id 2 shows track info and id 3 shows progress while that info is fetched;
        // onPrepareDialog fills both.
        switch (id)
        {
            case 2:
                // Track info.
                LayoutInflater factory = LayoutInflater.from(Audio385574.this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its text fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio385574.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel keeps a dismissed dialog from
                                // being reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                dialog = new ProgressDialog(Audio385574.this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds a new one and onPrepareDialog runs again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each section below (artist, album, year, stream info, description) shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty title falls back to the track_has_no_title string.
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0))
                            title = getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        headerView = trackInfoView.findViewById(R.id.artist_line);
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        tv = trackInfoView.findViewById(R.id.artist_text);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        headerView = trackInfoView.findViewById(R.id.artist_line);
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        tv = trackInfoView.findViewById(R.id.artist_text);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        headerView = trackInfoView.findViewById(R.id.album_line);
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        tv = trackInfoView.findViewById(R.id.album_text);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        headerView = trackInfoView.findViewById(R.id.album_line);
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        tv = trackInfoView.findViewById(R.id.album_text);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        headerView = trackInfoView.findViewById(R.id.year_line);
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        tv = trackInfoView.findViewById(R.id.year_text);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        headerView = trackInfoView.findViewById(R.id.year_line);
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        tv = trackInfoView.findViewById(R.id.year_text);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        headerView = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        tv = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        headerView = trackInfoView.findViewById(R.id.shoutcast_line);
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        tv = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        headerView = trackInfoView.findViewById(R.id.description_line);
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        tv = trackInfoView.findViewById(R.id.description_text);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                final ScrollView finalScrollView = scrollView;
                                // Posted so the restored scroll offset is applied after the
                                // dialog's layout has run.
                                finalScrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        headerView = trackInfoView.findViewById(R.id.description_line);
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        tv = trackInfoView.findViewById(R.id.description_text);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // The progress dialog picks the fetch: live streams ask the stream server, asset
                // tracks are read through a local file descriptor, and any other track is fetched
                // by its URI.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        // Live streams get their info from the stream server.
                        if (hasNewHtml(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            // The stream result is delivered to
                            // Audio385574_MetadataResultListener, which is given this activity and
                            // the item.
                            MetadataFetchTask.ResultListener streamCallback = new Audio385574_MetadataResultListener(this, trackItem);
                            MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        }
                        else
                        {
                            // A URL equal to lastBadHtml skips the fetch and shows the dialog with
                            // an empty lookup.
                            showTrackInfo(trackItem, LookupResult.empty());
                        }
                        break;
                    }

                    pendingTrackItem = trackItem;
                    // Called once metadata has been read; it clears the pending state and posts
                    // the dialog swap to the handler.
                    TrackInfoListener callback = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        // Metadata fills title, artist, album and year; the
                                        // description comes from the playlist item and the stream
                                        // section stays empty.
                                        trackInfoTitle = info.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (trackItem.isAsset())
                    {
                        AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = metadataTask;

                        try
                        {
                            String assetPath = trackItem.uri;
                            // Assets live under the playlist's folder when it has one: folder
                            // audio with uri a.mp3 opens audio/a.mp3, and with no folder the uri
                            // is used as it is.
                            String basePath = playlist != null ? playlist.folder : null;
                            if (basePath != null && !"".equals(basePath))
                                assetPath = basePath + "/" + assetPath;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            metadataTask.execute(afd);
                        }
                        catch (IOException ioe)
                        {
                            // An asset that cannot be opened ends the fetch and posts an error
                            // runnable instead of showing a dialog.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio385574_AssetErrorRunnable(this, trackItem));
                            }
                        }
                        break;
                    }

                    // Tracks that are neither live nor assets are read through their URI.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(trackItem.uri);
                }
                else
                {
                    if (handler != null)
                    {
                        // With no pending item, a runnable is posted to report it.
                        handler.post(new Audio385574_MissingItemRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play hands this activity's playlist to the service and starts it at the
                    // playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio385574.this, audioService.getClass());
                    intent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    // Pause and stop go through startService with the service's own action
                    // strings.
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio385574.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio385574.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // Previous and next command the service only when it plays this playlist;
                // otherwise they move the local current index and redraw the rows without starting
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio385574.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Audio385574.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio385574.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Audio385574.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode rmode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each step in a toast.
                switch (rmode)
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
                break;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL resets the
     * drawable and uses the secondary color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        int indicatorColor;
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    indicatorColor = accentColor;
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = secondaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Stores the shuffle mode in preferences and applies it to the local activity playlist and, if present, the current service playlist.
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        // Setting SHUFFLE reshuffles the local list each time, even if it was already shuffled.
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;
        if (serviceList != null)
        {
            serviceList.playlistMode = mode;
            // The service list is reshuffled only when there is no local list or hasSameOrder
            // reports a different order from it.
            if (mode == Playlist.PlaylistMode.SHUFFLE && ((playlist == null) || !serviceList.hasSameOrder(playlist)))
                serviceList.shuffle();
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by name and read back through valueOf in getShuffleMode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so their changes show no toast; button taps pass a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Set from the vibrant swatch color in onToolbarSwatchReady and used as the control bar
     * background.
     */
    private int toolbarColor;

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both ending
     * with the accent tint; OFF uses the plain drawable with the secondary color. The
     * setColorFilter after the switch decides the final tint for every named mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        int indicatorColor;
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = accentColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorColor = accentColor;
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = secondaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Stores the repeat mode in preferences and applies it to the service and the local activity playlist.
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Repeat reaches the service through setRepeatMode rather than by editing its playlist as
        // shuffle does.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // rv stays false for items not handled here, which then go to the base class.
        boolean rv = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.refresh:
                // The scroll position is saved before the expand request replaces the list.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rv = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio385574.this, audioService.getClass());
                    startService(intent);
                }
                rv = true;
                break;

            case R.id.share:
            {
                // The share text prefers the service's now-playing text plus the URI of a remote
                // current item, then the local current item through buildListeningText, and falls
                // back to the app's share subject when both give nothing.
                String shareBody = "";
                String trackTitle = null;
                if (audioService != null && audioService.hasTrack())
                {
                    trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareBody = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (shareBody.length() > 0)
                            shareBody += ' ';
                        shareBody += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareBody = buildListeningText(playlist.getCurrentItem());
                }
                if (shareBody.length() == 0)
                {
                    // Fallback to app info.
                    shareBody = getString(R.string.listening_to, ColorUtils.getShareSubject(this, defaultTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(shareIntent);
                rv = true;
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat entries require a playlist; the shuffle entries below do not and leave rv
                // false.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rv = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rv = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rv = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rv = true;
                break;
        }

        if (!rv)
        {
            rv = super.onOptionsItemSelected(item);
            if (rv)
                return true;
        }

        return rv;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when a refresh is needed; an animation requested before
        // the menu existed starts now that refreshItem is set.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked entry of each submenu is set from the current modes every time the menu is
        // shown, since the buttons can change them too.
        MenuItem shuffleMenuHeader = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuHeader != null)
        {
            SubMenu shuffleMenuContainer = shuffleMenuHeader.getSubMenu();
            if (shuffleMenuContainer != null)
            {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                MenuItem selectedModeMenuItem = shuffleMenuContainer.findItem(
                        shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedModeMenuItem != null)
                    selectedModeMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuHeader = menu.findItem(R.id.repeat_mode);
        if (repeatMenuHeader != null)
        {
            SubMenu repeatMenuContainer = repeatMenuHeader.getSubMenu();
            if (repeatMenuContainer != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than the two cases below checks the off entry.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedModeMenuItem = repeatMenuContainer.findItem(modeId);
                if (selectedModeMenuItem != null)
                    selectedModeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list scroll position each time the screen leaves the foreground.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a stop, an expandable playlist is refreshed: if the manager last finished an
        // expand it expands again, and if it last saved, the saved file is reloaded when younger
        // than 24 hours.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio385574_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound once per start; BIND_AUTO_CREATE creates it if needed, and
        // the binder arrives later in onServiceConnected.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.allefen.atifaslam.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; cacheBound records whether bindService
        // succeeded so onStop knows to unbind.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, which keeps registrations paired with starts.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.broadcast.STATE_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.POSITION_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.TRACK_CHANGED");
            filter.addAction("com.allefen.atifaslam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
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

        // STATUS_CHANGE is left out: the sync pass sets entry states itself, and each one would
        // start another pass.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.AudioCache.broadcast.LOADED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.SAVED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.DELETED");
            filter.addAction("com.allefen.atifaslam.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.allefen.atifaslam.Audio385574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.allefen.atifaslam.Audio385574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.allefen.atifaslam.Audio385574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.allefen.atifaslam.Audio385574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.allefen.atifaslam.Audio385574.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // First UI pass; before the service connects it shows the no-track state.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio385574_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancels the reconciliation pass, whose loop checks isCancelled between entries.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // cacheService is dropped here, so download and delete requests made afterwards fall back
        // to intents.
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; cacheService = null; }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Cached views are dropped and looked up again later; a null seekBar also ends the
        // progress loop at its next tick.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // An unfinished metadata fetch is cancelled and the blink timer stopped before the
        // activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkHelper != null)
            blinkHelper.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default: throw(new IllegalArgumentException("Invalid type: " + type));
        }

        String rv = getString(resId);
        return rv;
    }

    /**
     * Builds title followed by artist, album and year in parentheses, with only the parts present,
     * appends the URI for remote items and wraps the result in the listening_to string. Example:
     * title Song, artist A, year 1999, no album, local item gives Song (A, 1999). With no title
     * only the URI is used, and a null item wraps an empty body.
     */
    private String buildListeningText(AudioItem item)
    {
        String shareBody = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle = trackTitle + " (";
                    if (hasArtist)
                    {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum)
                            trackTitle = trackTitle + ", " + album;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackTitle = trackTitle + album;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + year;
                    }
                    else if (hasYear)
                    {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }

                boolean showShoutcastInfo = false;
                // Remote items get their URI appended after a space.
                if (item.isRemote())
                    showShoutcastInfo = true;
                if (showShoutcastInfo)
                {
                    if (trackTitle.length() > 0)
                        trackTitle = trackTitle + ' ';
                    trackTitle += item.uri;
                }
                shareBody = trackTitle;
            }
            else
            {
                trackTitle = item.uri;
                if ((trackTitle != null) && (trackTitle.length() > 0))
                {
                    shareBody = item.uri;
                }
            }
        }
        shareBody = getString(R.string.listening_to, shareBody);
        return shareBody;
    }

    // Animates the refresh item, or remembers to do so once the menu exists.
    private void startRefreshAnimation()
    {
        // Without a menu item yet the request is kept in refreshAnimating, and onCreateOptionsMenu
        // starts it once the item exists.
        boolean startWhenReady;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        refreshAnimating = startWhenReady;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    /**
     * Updates the seek bar and current time once a second while playing; it reposts itself only
     * while the service reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int pos = audioService.getCurrentPosition();
                String text;

                // -1 means no position is known; the bar still receives it and the text shows
                // 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    text = TimeFormat.format(pos);
                }
                else
                {
                    seekBar.setProgress(pos);
                    text = "0:00";
                }
                setCurrentTimeText(text);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Rebuilds the now-playing area from the service: with no service or another playlist playing
     * it shows a disabled, zeroed bar and the no-track title; otherwise it loads duration,
     * position and title from the service and wires up seeking.
     */
    private void updateNowPlayingUi()
    {
        int pos;
        String text;

        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                text = "0:00";
                setCurrentTimeText(text);
                setTotalTimeText(text);

                text = getString(R.string.no_track);
                setTrackTitle(text);

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The service text replaces the title only when no title view is cached
                    // (playTrackAt clears it) or the title is null or the no-track string, so a
                    // message already on screen stays.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormat.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        text = TimeFormat.format(duration);
                    else
                        text = "0:00";
                    setTotalTimeText(text);

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress loop.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act: they seek the service only when it plays this
                        // playlist, while the time text follows the thumb in either case.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll row, then handles a pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio385574));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaybackPosition; 0 when never saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // By Java precedence this reads stopped || (paused && !samePlaylist): a stopped
                // service, or one paused on another playlist, starts the requested track, while a
                // playing service is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a requested track or a pending auto-play the method returns here.
                if (!pendingAutoPlay)
                    return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            pendingAutoPlay = false;
        }
    }

    // Reconciles the service's playlist with a newly loaded or expanded copy of it.
    private void syncServicePlaylist(Playlist expandedPlaylist)
    {
        if ((audioService != null) && (expandedPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.checkState();
                // When the service already holds this activity's own playlist object, only the
                // playback state is copied; a service list that does not match the new one leaves
                // the service untouched.
                if (!currentPlaylist.isSameObject(playlist))
                {
                    if (!currentPlaylist.matches(expandedPlaylist))
                        return;

                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The current track is relocated when the service list has no current index or
                    // its item at that index is not the service's current item: first by item,
                    // then by URI. Example: the playing track sits at index 5 of the new list, so
                    // the new list's current index becomes 5.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    currentPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()))
                    {
                        // Find the playing track in the new playlist, first as an item, then by location.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = expandedPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = expandedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // A track not found (-1) leaves the new list's index as it was.
                    if (expandedPlaylist.isValidIndex(currentIndex))
                        expandedPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state.
                expandedPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service exists, including when it held no playlist.
            audioService.setPlaylist(expandedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Asks the manager to load the saved playlist file; the result returns as a LOADED or
     * NOT_LOADED broadcast, and NOT_LOADED leads to an expand.
     */
    private void loadPlaylistWithMaxAge(long milliseconds)
    {
        Intent loadIntent;
        loadIntent = new Intent(
                "com.allefen.atifaslam.Audio385574.PlaylistManager.action.LOAD",
                null, this, Audio385574_PlaylistManager.class);
        loadIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME",
                "Audio385574_playlist.json");

        loadIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent;
        saveIntent = new Intent(
                "com.allefen.atifaslam.Audio385574.PlaylistManager.action.SAVE",
                null, this, Audio385574_PlaylistManager.class);
        saveIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME",
                "Audio385574_playlist.json");
        // The SAVE intent carries only the file name, so the playlist is handed over through the
        // manager's static holder before the service starts.
        Audio385574_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Requests a rebuild from the track resource arrays: an empty playlist carrying id, source,
     * modes and owner goes into the manager's holder, the intent names the arrays and the file,
     * and the manager is told to save after expanding. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent expandIntent;
        expandIntent = new Intent("com.allefen.atifaslam.Audio385574.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio385574_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio385574/playlist_845632_686881_385574";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();

        Audio385574_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio385574_track_files);
        expandIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio385574_track_titles);
        expandIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio385574_track_descriptions);
        expandIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio385574_track_types);

        expandIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME",
                "Audio385574_playlist.json");

        expandIntent.putExtra("com.allefen.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and
     * telephony for the ringtone type, showing a toast on the first failure. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports through
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                Audio385574.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean telephonyAvailable = isTelephonyAvailable();
                    if ((!telephonyAvailable) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                                Audio385574.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio385574.this, SetRingtoneService.class);
                    intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.allefen.atifaslam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(Audio385574.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio385574.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                Audio385574.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These request codes also name the ringtone action (1 ringtone, 2 notification sound, 3 alarm
     * sound); prepareRingtoneSet and onRequestPermissionsResult switch on them.
     */
    private static final int PERMISSIONS_AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private static final int PERMISSIONS_AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_AUDIO_CONTEXT_MENU_ALARM_SOUND = 3;
    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean isTelephonyAvailable()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only a phone type of NONE rules
        // telephony out.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // The pending action is stored first so onActivityResult can continue it when the settings
        // screen returns.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings screen for this app's own package.
                                intent.setData(Uri.parse("package:com.allefen.atifaslam"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending action.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void prepareRingtoneSet(int requestCode, int trackIndex)
    {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without the storage permission, a rationale dialog comes first when the system advises
        // one; otherwise the permission is requested at once with the action's code and
        // onRequestPermissionsResult continues the flow.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain the request first; the permission is requested once the user confirms.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionCode is read when the button is tapped,
                                        // so it still names the action stored above.
                                        ActivityCompat.requestPermissions(Audio385574.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // With the permission already granted the ringtone is set right away and the
                // pending pair cleared.
                case PERMISSIONS_AUDIO_CONTEXT_MENU_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case PERMISSIONS_AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case PERMISSIONS_AUDIO_CONTEXT_MENU_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Context menu items carry the track index as their item id and the action as their group id,
     * as onCreateItemMenu builds them. For example, group 6 with id 4 asks for track info on the
     * fifth track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 carries no track index and goes straight to the base class.
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled)
                    {
                        // On API 23 and later the write-settings grant comes first;
                        // prepareRingtoneSet then handles the storage permission.
                        if (canWriteSettings())
                            prepareRingtoneSet(PERMISSIONS_AUDIO_CONTEXT_MENU_RINGTONE, itemId);
                        else
                            requestWriteSettingsPermission(PERMISSIONS_AUDIO_CONTEXT_MENU_RINGTONE, itemId);
                        return true;
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            prepareRingtoneSet(PERMISSIONS_AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(PERMISSIONS_AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                        return true;
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            prepareRingtoneSet(PERMISSIONS_AUDIO_CONTEXT_MENU_ALARM_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(PERMISSIONS_AUDIO_CONTEXT_MENU_ALARM_SOUND, itemId);
                        return true;
                    }
                    break;

                case 4:
                {
                    // Share
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String shareBody = buildListeningText(audioItem);
                                if (shareBody.length() == 0)
                                {
                                    // Fallback to app info.
                                    shareBody = getString(R.string.listening_to, ColorUtils.getShareSubject(this, defaultTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }

                case 6:
                    // Track information
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            // Opens the progress dialog, whose onPrepareDialog starts the fetch
                            // for pendingTrackItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // A unique request code keeps this play PendingIntent from matching
                            // one created for another download.
                            final int playAfterDownloadRequestCode = UniqueIds.next();
                            Playlist localPlaylist = playlist;
                            final String trackTitle = audioItem.title;

                            Intent playIntent = new Intent("com.allefen.atifaslam.audio.action.PLAY", null, Audio385574.this, AudioService.class);
                            playIntent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.allefen.atifaslam.extra.PLAYER_TYPE", 0);

                            if (localPlaylist != null)
                            {
                                playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_ID", localPlaylist.id);
                            }

                            playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_MANAGER_PREFIX", Audio385574_PlaylistManager.getKeyPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                playIntent.putExtra("com.allefen.atifaslam.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio385574_PlaylistManager.createLoadIntent(
                                    Audio385574.this, "Audio385574_playlist.json");

                            // The service loads the playlist through this intent before playing the downloaded track.
                            PendingIntent playerLoaderIntent = PendingIntent.getService(Audio385574.this, UniqueIds.next(), loadIntent, 0);
                            playIntent.putExtra("com.allefen.atifaslam.extra.PLAYLIST_LOAD_INTENT", playerLoaderIntent);

                            PendingIntent playerIntent = PendingIntent.getService(Audio385574.this, playAfterDownloadRequestCode, playIntent, 0);
                            if (playerIntent != null)
                            {
                                // A bound cache service downloads directly with the play intent to
                                // fire afterwards; otherwise the same request goes to the cache
                                // service as a DOWNLOAD intent with AUTOPLAY set.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, playerIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.allefen.atifaslam.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY_INTENT", playerIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else
                            {
                                Toast.makeText(Audio385574.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // Plain download with no playback; the intent path sends AUTOPLAY
                                // false.
                                cacheService.startDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.allefen.atifaslam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.allefen.atifaslam.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.allefen.atifaslam.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Stop download
                    if (playlist != null && cacheService != null)
                    {
                        // Cancelling needs the bound cache service; there is no intent path for
                        // it.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case 14:
                // Play and resume both go through playTrackAt with the row's index.
                case 15:
                    // Play
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause
                    if ((audioService != null) && (playlist != null))
                    {
                        // Pause and stop act only on the row that is the service's current track
                        // of this playlist, after resetting retries and turning auto-start off.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio385574.this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio385574.this, audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;

                case 18:
                    // Rewind to the start
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean cacheChanged = false;
                        // On the current row the service seeks to 0 and the cached size resets; on
                        // any other row only the cached size resets, which needs the cache
                        // service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            cacheChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getItemUri(itemId), 0);
                            cacheChanged = true;
                        }
                        if (cacheChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Deletes the downloaded copy, directly or through a DELETE intent
                            // when the cache service is not bound.
                            if (cacheService != null)
                            {
                                cacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.allefen.atifaslam.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.allefen.atifaslam.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        // Cases that break without returning still end here and report the item as handled.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each code continues its ringtone action with the stored track index when the first
        // result is a grant; the pending pair is cleared for every code afterwards.
        switch (requestCode)
        {
            case PERMISSIONS_AUDIO_CONTEXT_MENU_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_AUDIO_CONTEXT_MENU_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQ_CODE_WRITE_SETTINGS:
                // Back from the settings screen the grant is checked again; if it was given, the
                // stored action continues into the storage-permission step.
                if (canWriteSettings())
                {
                    if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1))
                        prepareRingtoneSet(pendingPermissionCode, pendingTrackIndex);
                }
                else
                {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The local current index is set first; the adapter's item then confirms the index points at a
     * row, and with no item or no service nothing plays.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        Object object;
        if (adapter != null)
            object = adapter.getItem(trackIndex);
        else
            object = null;

        if ((object != null) && (audioService != null))
        {
            // The service receives this playlist, a reset retry count and auto-start off before
            // the play action starts the chosen track.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio385574.this, audioService.getClass());
            intent.putExtra("com.allefen.atifaslam.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again and
            // lets updateNowPlayingUi replace the title.
            titleView = null;
            // If the connection has not arrived yet, binding with the play intent leaves the UI
            // refresh to onServiceConnected; otherwise it happens now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Example: a remote, non-live row that is the paused current track gets download and play,
     * download, play, resume, stop and rewind, plus delete when cached, and track info when the
     * item exists.
     */
    @Override
    public void onCreateItemMenu(ContextMenu contextMenu, int menuIndex)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(menuIndex))
            {
                AudioItem item = playlist.getItem(menuIndex);
                if (item != null)
                {
                    contextMenu.setHeaderTitle(item.title);

                    contextMenu.add(6,
                            menuIndex, 0,
                            R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony, matching the check in
                // setRingtoneFromItem.
                if (ringtoneMenuEnabled && isTelephonyAvailable())
                {
                    contextMenu.add(1,
                            menuIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled)
                {
                    contextMenu.add(2,
                            menuIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled)
                {
                    contextMenu.add(3,
                            menuIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled)
                {
                    contextMenu.add(4,
                            menuIndex, 0,
                            R.string.audio_context_menu_share);
                }

                // Cache and playback entries, each offered only when its handler in
                // onContextItemSelected would act on this row.
                if (item != null)
                {
                    // playing and paused can only be true on the service's current row of this
                    // playlist.
                    boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuIndex);
                    boolean playing = current && audioService.isPlaying();
                    boolean paused = current && audioService.isPaused();
                    // Without a bound cache service the state is NONE and the row counts as not
                    // cached.
                    CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                    boolean cached = (cacheService != null) && cacheService.isCached(item.uri);
                    if (item.isRemote() && !item.type.isLiveStream())
                    {
                        contextMenu.add(11, menuIndex, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, menuIndex, 0, R.string.audio_context_menu_download);
                    }
                    // Cancel is offered only while the download is queued or running.
                    if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
                        contextMenu.add(13, menuIndex, 0, R.string.audio_context_menu_cancel_download);
                    if (!playing)
                        contextMenu.add(14, menuIndex, 0, R.string.audio_context_menu_play);
                    if (paused)
                        contextMenu.add(15, menuIndex, 0, R.string.audio_context_menu_resume);
                    if (playing)
                        contextMenu.add(16, menuIndex, 0, R.string.audio_context_menu_pause);
                    if (playing || paused)
                        contextMenu.add(17, menuIndex, 0, R.string.audio_context_menu_stop);
                    // Rewind is offered on the current row, or on a cached row while the playback
                    // service is bound.
                    if (current || ((audioService != null) && cached))
                        contextMenu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
                    if (cached)
                        contextMenu.add(19, menuIndex, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shows stream-server info for a live track: clears the pending fetch, then on the handler
     * swaps the progress dialog for the info dialog. A real lookup adds the server description
     * after the title and fills the stream section with status, listener counts and bitrate;
     * otherwise only the title and item description appear.
     */
    void showTrackInfo(final AudioItem item, final LookupResult info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String description;
                    // != compares references, so a lookup is treated as real info only when it is
                    // a different object from LookupResult.empty().
                    if ((info != null) && (info != LookupResult.empty()))
                    {
                        // Lines are joined with the platform line separator, and a blank line
                        // separates the title from the server description.
                        String lineDelim = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0)
                            trackInfoTitle = item.title + lineDelim + lineDelim + info.getDescription();
                        else
                            trackInfoTitle = item.title;
                        // online acts as a flag: any non-zero value shows the online status.
                        String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description = status + lineDelim;
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        description += lineDelim;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        description += lineDelim;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners);
                        description += lineDelim;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Example: with lastBadHtml equal to a stream's URL this returns false and the fetch is
     * skipped; a null URL also gives false.
     */
    private boolean hasNewHtml(String urlString)
    {
        boolean rv = (urlString != null);
        if ((rv) && (lastBadHtml != null) && lastBadHtml.equals(urlString))
            rv = false;
        return rv;
    }

    /**
     * Reuses one Toast and sets its text for each message instead of creating a new toast; null or
     * empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
