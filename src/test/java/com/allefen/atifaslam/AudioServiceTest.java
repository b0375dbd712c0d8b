/*
 * Drives AudioService directly through onStartCommand under Robolectric. Every ShadowMediaPlayer
 * reports a 1000 ms track, and each one created is recorded in order; every local broadcast of the
 * listed actions is kept in a list. The tests then check the state broadcasts, the playlist's
 * current index and how many players were created. They cover play, pause, stop, skipping, the
 * repeat modes, shuffled order, retries of a failing track, and playlists that arrive through a
 * manager service via a pending load intent. send idles the main looper after each command, so
 * posted work is done before any assertion.
 */
package com.allefen.atifaslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The playback service playing Audio385574's asset tones (player: Robolectric's ShadowMediaPlayer). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.allefen.atifaslam.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay, so preparation
        // completes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Shadows are appended as players are built, so players.size() counts players created and
        // players.get(0) is the first.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // The asset-tone list every test plays.
        list = PlaylistTest.screenList(context);
    }

    private void send(String action, int index) {
        // TRACK_INDEX -1 is passed where a command needs no index.
        service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end (1 s). */
    private void finishTrack() {
        // 1100 ms is 100 ms past the 1000 ms duration set in setUp, so the track's completion
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
    }

    /**
     * STATE extras in arrival order, e.g. ["Preparing", "Playing"] after one PLAY.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * The last broadcast with that action, or null when none arrived.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = intent.getAction().equals(P + "broadcast." + name) ? intent : found;
        }
        return found;
    }

    @Test
    public void playsPausesResumesAndStopsAnAssetTrack() {
        service.setPlaylist(list);
        send("PLAY", 0);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(list.getItem(0).title, last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        // isReallyPlaying checks the player itself started, not just the service's state.
        assertTrue(service.isPlaying() && players.get(0).isReallyPlaying());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send("PAUSE", -1);
        assertTrue(service.isPaused() && !players.get(0).isReallyPlaying());
        send("PLAY", -1);
        assertTrue(service.isPlaying() && players.get(0).isReallyPlaying());
        // Resuming after a pause reuses the first player instead of building a new one.
        assertEquals(1, players.size());

        send("STOP", -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertFalse(service.hasTrack());
        // Stopping also drops the foreground notification started by PLAY.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void movesToTheNextAndPreviousTrack() {
        service.setPlaylist(list);
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying() && service.getCurrentItem() == list.getItem(1));
        send("PREVIOUS", -1);
        assertTrue(service.isPlaying() && service.getCurrentItem() == list.getItem(0));
        // Three players, one per PLAY, NEXT and PREVIOUS: each track change builds a new player.
        assertEquals(3, players.size());
    }

    @Test
    public void repeatsOneTrackThenAllTracksThenStopsAtTheEnd() {
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        finishTrack();
        assertTrue(service.isPlaying() && list.isCurrentIndex(0));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last track (with repeat OFF playback stops there), so ALL_TRACKS must
        // wrap to 0.
        send("PLAY", 2);
        finishTrack();
        assertTrue(service.isPlaying() && list.isCurrentIndex(0));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        finishTrack();
        assertTrue(service.isStopped() && list.isCurrentIndex(2));
    }

    @Test
    public void keepsTheShuffledOrderWithTheCurrentTrackCurrent() {
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        list.setCurrentIndex(1);
        // Shuffling after setting index 1 must keep the track at index 1 current.
        list.shuffle();
        service.setPlaylist(list);
        send("PLAY", -1);
        assertTrue(service.getCurrentItem() == list.getItem(1));
        // Indices visited so far; each NEXT must reach one not yet visited, so size - 1 NEXTs
        // visit every track once.
        List<Integer> order = new ArrayList<>(List.of(1));
        for (int i = 1; i < list.size(); i++) {
            send("NEXT", -1);
            assertFalse(order.contains(list.getCurrentIndex()));
            order.add(list.getCurrentIndex());
        }
        send("PREVIOUS", -1);
        // PREVIOUS returns to the track visited before the last one, so it follows the shuffled
        // order rather than index - 1.
        assertEquals(order.get(order.size() - 2).intValue(), list.getCurrentIndex());
        assertTrue(service.getCurrentItem() == list.getCurrentItem());
    }

    @Test
    public void retriesAFailingTrackThenReportsAnError() {
        String uri = "http://127.0.0.1:9/missing.mp3";
        // setDataSource on this uri now throws IOException in every player, so every attempt
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, android.net.Uri.parse(uri)), new IOException("down"));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio385574/remote", "Remote");
        service.setPlaylist(builder.addTracks(new String[] {uri}, new String[] {"Far Away"}, null, null).build());
        send("PLAY", 0);
        // Four players: the first attempt plus three retries. After that the service stops, and
        // its ERROR message names the track title.
        assertEquals(4, players.size());
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("Far Away"));
    }

    @Test
    public void loadsAnotherListThroughItsManagerThenPlaysIt() throws IOException {
        // Saved so the first case has a file whose list id matches the one the service asks for.
        new Playlist.PlaylistLoader(list).save(context, "Audio385574_playlist.json");
        // Each case is a file name and the playlist id the service waits for. The saved file is
        // loaded and played. The absent file leaves the id unmatched and gives an error naming the
        // title "Second".
        String[][] cases = {{"Audio385574_playlist.json", list.id}, {"absent.json", "Audio385574/other"}};
        for (int i = 0; i < cases.length; i++) {
            Intent load = Audio385574_PlaylistManager.createLoadIntent(context, cases[i][0]);
            // The extras give the wanted list id, the title for messages, the manager's key prefix
            // and the pending load intent, which the service fires to start the manager.
            service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                    .putExtra(P + "extra.PLAYLIST_ID", cases[i][1]).putExtra(P + "extra.TITLE", "Second")
                    .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio385574_PlaylistManager.getKeyPrefix())
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, i, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            // Pops the manager intent that the pending intent started.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(cases[i][0], started.getStringExtra("com.allefen.atifaslam.PlaylistManager.extra.FILENAME"));
            // The manager's handler runs on the test thread here, so its result is ready once the
            // looper idles.
            Robolectric.buildService(Audio385574_PlaylistManager.class).create().get().onHandleIntent(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The played list matches the saved one but is a separate loaded object.
        assertTrue(service.getPlaylist().matches(list) && service.getPlaylist() != list);
        assertTrue(service.isPlaying() && service.getPlaylist().isCurrentIndex(1));
        // One player only, because the absent-file case never started playback.
        assertEquals(1, players.size());
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("Second"));

        // a list that its manager expands reaches the waiting service expanded
        String id = "Audio385574/expanded", extra = "com.allefen.atifaslam.PlaylistManager.extra.";
        // The manager holds an empty list under the awaited id. The EXPAND request fills it from
        // the track resource arrays, and the service, still waiting for that id, receives the
        // filled list.
        Audio385574_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(id, "Empty").build());
        Intent load = Audio385574_PlaylistManager.createLoadIntent(context, "absent.json");
        service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 2, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Robolectric.buildService(Audio385574_PlaylistManager.class).create().get().onHandleIntent(
                new Intent("com.allefen.atifaslam.Audio385574.PlaylistManager.action.EXPAND")
                        .putExtra(extra + "FILES_RES_ID", R.array.Audio385574_track_files)
                        .putExtra(extra + "TITLES_RES_ID", R.array.Audio385574_track_titles)
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio385574_track_descriptions)
                        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio385574_track_types));
        shadowOf(Looper.getMainLooper()).idle();
        // The service now holds the expanded list, not the empty one it was built from.
        assertEquals(list.size(), service.getPlaylist().size());
        assertTrue(service.isPlaying() && service.getPlaylist().isCurrentIndex(1));
    }
}
