/*
 * Plays the tracks of one held Playlist through a single MediaPlayer, driven by start intents
 * (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and by screens calling its public methods through the
 * binder. A PLAY for another playlist sends the caller's load PendingIntent and waits until the
 * playlist manager hands the matching list over, or until one of the manager's failure broadcasts
 * arrives. Each state change is copied into the playlist, broadcast as STATE_CHANGED, and moves
 * the service into or out of the foreground. Callbacks from any player other than the current one
 * are ignored.
 */
package com.allefen.atifaslam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The app-wide playback service, started and bound. It plays the held playlist's tracks from the
 * assets, a complete cached copy or the network, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** Mixed case: screens valueOf the STATE extra and store name(). */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * These exact strings are what screens and receivers match, so changing them breaks those
     * listeners.
     */
    private static final String PREFIX = "com.allefen.atifaslam.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY", ACTION_PAUSE = PREFIX + "audio.action.PAUSE",
            ACTION_STOP = PREFIX + "audio.action.STOP", ACTION_NEXT = PREFIX + "audio.action.NEXT",
            ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String CACHE_FILE = "audio_cache.dat", CHANNEL_ID = "audio_playback";
    /**
     * With retryCount starting at 0, a failing track is prepared at most four times: once, then
     * three retries.
     */
    private static final int MAX_RETRIES = 3;
    /** The running instance, touched on the main thread only. */
    private static AudioService instance;

    /** Consecutive failed prepare attempts of the current track. */
    public int retryCount;
    /**
     * While null, play and NEXT/PREVIOUS do nothing; it is set by setPlaylist or by a hand-over.
     */
    private Playlist playlist;
    /**
     * prepared is true only from onPrepared until releasePlayer, and guards every call on the
     * player. pauseWhenPrepared records a pause made while preparing, so that onPrepared does not
     * start playback.
     */
    private boolean autoStart, prepared, pauseWhenPrepared, streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String currentFolder;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** A PLAY for a playlist that is not held: its id, index and title until the manager hands it over. */
    private String waitingId, waitingTitle;
    private int waitingIndex;
    /**
     * Registered only while waiting and only when the PLAY intent named a manager prefix.
     */
    private BroadcastReceiver loadFailureReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Lets the static hand-over reach the live service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        stopWaiting();
        releasePlayer();
        // Cleared only when it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // No id means the held list. For example, id "a" while list "a" is held plays at once,
            // but id "a" while "b" is held waits for "a" to load.
            if (id == null || playlist != null && id.equals(playlist.id)) {
                play(index, false);
            } else {
                waitFor(intent, id, index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
            // If advancing or going back leaves the index unchanged, nothing is replayed.
            int before = playlist.getCurrentIndex();
            if (ACTION_NEXT.equals(action)) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            if (playlist.getCurrentIndex() != before) {
                play(playlist.getCurrentIndex(), true);
            }
        }
        // START_NOT_STICKY: after being killed, the service is not recreated unless start intents
        // are pending.
        return START_NOT_STICKY;
    }

    /* Load-and-play: the held list is not the one asked for. */

    private void waitFor(Intent intent, String id, int index) {
        // A new PLAY replaces any earlier wait and unregisters its receiver first.
        stopWaiting();
        waitingId = id;
        waitingIndex = index;
        waitingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
        // Without a prefix, no failure broadcast is listened for; only a missing or cancelled load
        // intent is reported.
        String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent failure) {
                    failWaiting();
                }
            };
            broadcaster.registerReceiver(loadFailureReceiver, filter);
        }
        PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        try {
            if (load == null) {
                failWaiting();
            } else {
                load.send();
            }
        } catch (PendingIntent.CanceledException e) {
            failWaiting();
        }
    }

    /**
     * Ends the wait and reports an error naming the asked-for title, or the no-title message when
     * there is none.
     */
    private void failWaiting() {
        String title = waitingTitle;
        stopWaiting();
        broadcastError(title);
    }

    private void stopWaiting() {
        if (loadFailureReceiver != null) {
            broadcaster.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
        // A null waitingId is what marks "not waiting", so a list handed over later is dropped.
        // waitingIndex and waitingTitle stay as they are until the next waitFor overwrites them.
        waitingId = null;
    }

    /** The manager's loaded list, called on its worker thread. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** The manager's expanded list, called on its worker thread. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Posts to the main thread, because the manager calls from its worker thread and the service's
     * fields are used on the main thread only. The list is taken only if a service exists, is
     * waiting, and the list's id equals waitingId.
     */
    private static void handOver(final Playlist list) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.waitingId != null && list != null && service.waitingId.equals(list.id)) {
                    int index = service.waitingIndex;
                    service.stopWaiting();
                    service.playlist = list;
                    // Syncs the list's playerState before play, since play may return without
                    // changing state.
                    list.playerState = service.state;
                    service.play(index, false);
                }
            }
        });
    }

    /* Playing */

    /**
     * Plays the held playlist's track at {@code index} (< 0: the current track, else the first).
     * The track already loaded goes on (or resumes) unless {@code restart}.
     */
    private void play(int index, boolean restart) {
        if (playlist == null) {
            return;
        }
        // For example, index -1 with current index 3 plays 3; with current index -1 it plays 0.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Computed before setCurrentIndex, because afterwards the index comparison would always be
        // equal.
        boolean moved = index != playlist.getCurrentIndex() || !item.isSameAs(currentItem);
        playlist.setCurrentIndex(index);
        // Keeping the same track: a paused one resumes, or goes back to Preparing if not yet
        // prepared. Playing or preparing tracks are left alone. After stop the player is null, so
        // this falls through to a new prepare.
        if (!restart && player != null && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                pauseWhenPrepared = false;
                if (prepared) {
                    player.start();
                }
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            }
            return;
        }
        // Retries count per track. The folder is captured here, so retries through onError load
        // from the same folder.
        retryCount = 0;
        currentFolder = playlist.folder;
        prepare(item);
        // TRACK_CHANGED and the now-playing text go out only when the track or index changed, not
        // on a restart.
        if (moved) {
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        }
    }

    private void prepare(AudioItem item) {
        // Once replaced, any late callback from the old player fails the mp != player checks.
        releasePlayer();
        currentItem = item;
        pauseWhenPrepared = false;
        final MediaPlayer mp = player = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        setState(PlaybackState.Preparing);
        try {
            // Source order: an asset under the playlist folder, then a complete copy in the
            // registered "audio_cache.dat" map, then the network. Only the network case sets
            // streaming.
            AudioCacheMap cache = AudioCacheService.lookup(CACHE_FILE);
            streaming = false;
            if (item.isAsset()) {
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; an empty folder
                // uses the uri as it is.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(currentFolder) ? item.uri : currentFolder + "/" + item.uri);
                try {
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (cache != null && cache.isCached(item.uri)) {
                mp.setDataSource(cache.getPath(item.uri));
            } else {
                streaming = true;
                mp.setDataSource(this, Uri.parse(item.uri));
            }
            // Returns at once; onPrepared or onError follows on a later callback.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Reported like a player error, after this call has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        retryCount = 0;
        // Screens get position 0 for the new track even when the player stays paused.
        broadcastPosition(0);
        // A pause made during preparing leaves the player prepared but not started, with state
        // Paused; a later play starts it through the prepared branch of play.
        if (!pauseWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // ONE_TRACK loops in place, with no new prepare and no TRACK_CHANGED.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
            broadcastPosition(0);
            return;
        }
        int before = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // An unchanged index with repeat OFF means the end of the list, so playback stops.
        // Otherwise restart=true forces a fresh prepare, even when the index is the same.
        if (before == playlist.getCurrentIndex() && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            play(playlist.getCurrentIndex(), true);
        }
    }

    /** Prepares the same track again up to three times, then reports ERROR and stops. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            return true;
        }
        // For example, failures 1 to 3 raise retryCount to 3 and prepare again; failure 4 stops
        // and broadcasts ERROR.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            prepare(currentItem);
        } else {
            stop();
            broadcastError(currentItem.title);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void pause() {
        // Pause has an effect only while Playing and prepared, or while Preparing; Paused and
        // Stopped ignore it.
        if (state == PlaybackState.Playing && prepared) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is released, so the next play prepares from scratch.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so position, duration and seek stay disabled.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // STATE carries the mixed-case enum name that screens pass to valueOf; PLAYER_TYPE is
        // always 0 here.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            // Foreground while preparing or playing. Paused leaves the foreground but keeps the
            // notification; Stopped removes it.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // A tap opens the playlist's owner activity when one is named, else the app's launch
        // activity. That launch intent can be null, and then no tap action is set.
        Intent open = playlist != null && playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        if (open != null) {
            open.putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is refreshed
            // with the latest target. It is made immutable on M and later.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added so that receivers whose filters list that category match.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void broadcastPosition(int ms) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
    }

    private void broadcastError(String title) {
        // An empty or null title uses the no-title message.
        String message = TextUtils.isEmpty(title) ? getString(R.string.audio_service_error_no_title)
                : getString(R.string.audio_service_error_track, title);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    /* Called by the screens through the binder */

    public String getPlayAction() {
        // Screens get the action strings from here to build their start intents.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the held list without interrupting the player; plays its current track when auto-start is on. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            // Without auto-start, the current player keeps going, even if its track is not in the
            // new list.
            p.playerState = state;
            if (autoStart) {
                play(-1, false);
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // False once stopped, even though currentItem stays set.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The current track comes from the network (not an asset, not a cached copy). */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem == null || currentItem.title == null ? "" : currentItem.title;
    }

    public int getCurrentPosition() {
        // -1 whenever the player is not prepared, including a pause made during preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Live streams report -1 here, and seekTo ignores them.
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared && !currentItem.type.isLiveStream()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF and SEQUENTIAL are the defaults while no playlist is held.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
