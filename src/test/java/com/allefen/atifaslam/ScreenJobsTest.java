/*
 * Runs each test once for each of six screen classes. launch() gives every test a fresh screen,
 * and end() closes it together with any local server the test started. The tests act through
 * views, the options menu and the row context menus. Start.settle follows each action, and
 * Start.await waits for results that take longer. The AudioService and AudioCacheService instances
 * are fetched by class name, so their state can be checked against what the screen shows. give()
 * replaces the service's playlist and relaunches, so every later step sees the new tracks.
 */
package com.allefen.atifaslam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs every screen does, one short test each, run for every screen from its launcher entry
 * (see {@link Start}). The screen's manager, assets folder and track arrays
 * follow from its name. Remote and live tracks come from servers on 127.0.0.1; the screen gets
 * them as a list of its own id that the playback service holds, which it adopts when it binds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * {0} names each run after the screen class it was given.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio385574.class},
                {Audio384924.class},
                {Audio385498.class},
                {Audio384887.class},
                {Audio384825.class},
                {Audio385385.class},
        });
    }

    // context-menu groups: the item id is the row
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, DELETE = 19;
    /**
     * These must equal the group ids the screens give their context-menu items, because choose and
     * assertOffers match entries by group alone.
     */
    private static final int PLAY = 14, RESUME = 15, PAUSE = 16, STOP = 17, REWIND = 18;
    /**
     * STATUS_CHANGE and DELETED are appended to this prefix to form the cache's broadcast actions.
     */
    private static final String CACHE = "com.allefen.atifaslam.AudioCache.broadcast.";

    private final Class<? extends Activity> screen;
    private final String name;
    /**
     * relaunch and recreate replace the controller's activity, so the activity field must be read
     * again after either.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private HttpServer server;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
        name = screen.getSimpleName();
    }

    @Before
    public void launch() {
        controller = Start.launch(screen);
        activity = controller.get();
    }

    @After
    public void end() {
        Start.end(controller);
        // Only tests that start a server set this field; it stays null otherwise.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void listAppearsFromItsArrays() {
        // Rows are expected to show exactly the titles array, in order.
        assertEquals(Arrays.asList(array("titles")), Start.rows(activity));
        Playlist shown = audio().getPlaylist();
        assertEquals(name, shown.folder);
        for (int i = 0; i < shown.size(); i++)
            assertEquals(array("files")[i], shown.getItem(i).uri);
        // Nothing has played yet, so the title view shows the no_track text.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsActOnTheService() {
        String[] titles = array("titles");
        row(1).performClick();
        Start.settle();
        AudioService service = audio();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's range is the service's duration, so a progress value is a position in the
        // same units.
        assertEquals(service.getDuration(), seekBar.getMax());
        assertEquals(TimeFormat.format(service.getDuration()), text(R.id.time_total));
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], text(R.id.track_title));
        // Calls the listener as a user drag would, with fromUser true, seeking to 2000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Start.settle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals(TimeFormat.format(2000), text(R.id.time_current));
        click(R.id.stop);
        assertTrue(service.isStopped());
        // paused, then closed: its time no longer blinks
        row(1).performClick();
        Start.settle();
        click(R.id.pause);
        // The view is taken from the activity that relaunch destroys. If its visibility is
        // unchanged after 500 ms of main-looper time, nothing still toggles it once that activity
        // is gone.
        View time = activity.findViewById(R.id.time_current);
        relaunch();
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeAndComeBackOnTheNextStart() {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getShuffleMode());
        click(R.id.indicator_repeat);
        // One tap on the repeat indicator is expected to give ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        option(R.id.shuffle_mode_off);
        // Turning shuffle off and then on shows that the menu choice sets the mode in both
        // directions.
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getShuffleMode());
        relaunch();
        // After the relaunch, the checked items must reflect the modes saved by the earlier
        // screen.
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsAssetTagsAndLiveStreamListeners() throws Exception {
        // Maps every file descriptor to a key of its start offset, so metadata registered for the
        // asset's offset is what the shadow retriever returns when the screen opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor tone = activity.getAssets().openFd(name + "/" + array("files")[0])) {
            DataSource source = DataSource.toDataSource("asset@" + tone.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, array("titles")[0]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        choose(0, TRACK_INFO);
        Start.await(() -> dialogText(R.id.title_text) != null);
        assertEquals(array("titles")[0], dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals(array("descriptions")[0], dialogText(R.id.description_text));

        // The expected values are read from this comma-separated line: the first and fifth fields,
        // 5 and 4, go into the listeners line, and the sixth, 128, is the bitrate.
        server = TestSupport.serve("/7.html", "text/html", "<html><body>5,1,9,100,4,128,Song, live</body></html>");
        // The stream URL is /live, but the server serves only /7.html, so the info must come from
        // that page on the stream's host.
        give(new String[] {TestSupport.url(server, "/live"), "Live", "stream"});
        choose(0, TRACK_INFO);
        Start.await(() -> dialogText(R.id.shoutcast_text) != null);
        String lines = dialogText(R.id.shoutcast_text);
        assertTrue(lines, lines.contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));
        assertTrue(lines, lines.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmOnceGranted() {
        // With external storage mounted, choosing RINGTONE reaches the permission request instead
        // of stopping earlier.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(0, RINGTONE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Nothing may be set before the grant.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric does not deliver the permission result by itself, so the callback is invoked
        // by hand.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        choose(1, NOTIFICATION);
        choose(2, ALARM);
        // The ringtone is awaited too, although it was chosen before the grant, so the grant must
        // carry out that pending request.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            Start.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        row(1).performClick();
        Start.settle();
        option(R.id.share);
        // The started intent is expected to be the bare ACTION_SEND.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, array("titles")[1]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshReExpandsWithTheSpinner() throws Exception {
        // A one-track list titled "Given" differs from the arrays, so the rows coming back to the
        // array titles prove that the refresh rebuilt them.
        give(new String[] {array("files")[0], "Given", "file"});
        MenuItem refresh = options().findItem(R.id.refresh);
        // offered for lists with remote playlist files, which no shipped array holds: then run as the menu would
        assertEquals(Playlist.isExpandable(activity, arrayId("types"), arrayId("files")), refresh != null);
        if (refresh != null) {
            option(R.id.refresh);
            // An expanded action view on the refresh item is the spinner that shows while the
            // refresh runs.
            assertTrue(refresh.isActionViewExpanded());
        } else {
            // clickMenuItem runs the screen's handler for the id even though the action bar holds
            // no such item.
            shadowOf(activity).clickMenuItem(R.id.refresh);
        }
        Start.await(() -> Start.rows(activity).equals(Arrays.asList(array("titles"))));
        assertTrue(refresh == null || !refresh.isActionViewExpanded());
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        // The refresh is expected to save the list to <screen>_playlist.json, with the screen's
        // full class name as owner.
        saved.load(activity, name + "_playlist.json");
        assertEquals(array("titles").length, saved.getPlaylist(activity).size());
        assertEquals(screen.getName(), saved.getPlaylist(activity).ownerClassName);
    }

    @Test
    public void cacheEntriesDownloadPlayCancelAndDelete() throws Exception {
        // 3000 zero bytes; only their count and their equality to the saved file matter.
        byte[] song = new byte[3000];
        server = TestSupport.serve("/song.mp3", "audio/mpeg", song);
        CountDownLatch release = new CountDownLatch(1);
        // Sends 100 bytes and then blocks for up to 20 s on the latch, which keeps the download in
        // DOWNLOADING until the test cancels it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song, 0, 100);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(song, 100, song.length - 100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        String remote = TestSupport.url(server, "/song.mp3"), slow = TestSupport.url(server, "/slow.mp3");
        // Both tracks are of type file, so they are handled as downloads rather than streams.
        give(new String[] {remote, "Remote", "file"}, new String[] {slow, "Slow", "file"});
        choose(0, DOWNLOAD);
        Start.await(() -> cache().isCached(remote));
        File file = new File(cache().getCachePath(remote));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        choose(0, DELETE);
        Start.await(() -> !file.exists() && !cache().isCached(remote));
        choose(0, DOWNLOAD_AND_PLAY);
        Start.await(() -> audio().isPlaying());
        assertEquals(remote, audio().getCurrentItem().uri);
        // Playback after the download is expected to come from the cached file, not from a stream.
        assertFalse(audio().isStreaming());
        choose(1, DOWNLOAD);
        Start.await(() -> cache().getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        choose(1, CANCEL);
        // The server is released only after the cancel, so the cancel meets a download still in
        // progress, and the handler thread can then finish.
        release.countDown();
        Start.await(() -> cache().getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isCached(slow));
    }

    @Test
    public void rowMenuOffersWhatThePlayerAndTheCacheCanDoForThatRow() {
        // where the screens differ (rewind for any cache entry, play on a paused row) nothing is asserted
        row(1).performClick();
        Start.settle();
        // Row 0 is not the current track, so it offers only PLAY.
        assertOffers(0, List.of(PLAY), List.of(RESUME, PAUSE, STOP));
        assertOffers(1, List.of(PAUSE, STOP, REWIND), List.of(PLAY, RESUME));
        click(R.id.pause);
        assertOffers(1, List.of(RESUME, STOP), List.of(PAUSE));
        // Marking row 2's file as QUEUED is expected to make its row offer CANCEL.
        cache().setItemStatus(array("files")[2], CacheItem.CacheState.QUEUED);
        assertOffers(2, List.of(CANCEL), List.of());
    }

    @Test
    public void aCacheBroadcastRunsTheSyncPass() throws Exception {
        row(1).performClick();
        idle(); // passes that the start itself ran are over
        String[] files = array("files");
        AudioCacheMap map = cache().cacheMap;
        // Only files[0] gets a real file on disk. files[2] gets a path with no file behind it, so
        // the pass must find it missing.
        File kept = new File(map.createPath(files[0]));
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[] {1});
        // the entries change quietly, so that only the broadcast below starts a pass
        AudioCacheApi.StatusListener told = map.statusListener;
        // With the listener removed, the setPath and setStatus calls below are not reported.
        map.statusListener = null;
        for (String uri : new String[] {files[0], files[2]}) {
            map.setPath(uri, map.createPath(uri));
            map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        }
        // files[1] is the playing row; the pass is expected to set it back to PLAYING.
        map.setStatus(files[1], CacheItem.CacheState.NONE);
        map.statusListener = told;
        List<String> changes = new ArrayList<>();
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getStringExtra("com.allefen.atifaslam.extra.FILE"));
            }
        };
        IntentFilter filter = new IntentFilter(CACHE + "STATUS_CHANGE");
        // Added so that intents carrying the default category, as the DELETED broadcast below
        // does, still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.registerReceiver(counter, filter);
        broadcasts.sendBroadcast(new Intent(CACHE + "DELETED").addCategory(Intent.CATEGORY_DEFAULT));
        // Expected end state: files[0] complete because its file exists, files[2] NONE because its
        // file is absent, and files[1] PLAYING.
        Start.await(() -> cache().getItem(files[0]).complete && cache().getItem(files[2]).state == CacheItem.CacheState.NONE
                && cache().getItem(files[1]).state == CacheItem.CacheState.PLAYING);
        // settled, no pass starts another: no status is written any more
        idle();
        int written = changes.size();
        idle();
        broadcasts.unregisterReceiver(counter);
        // The same count after a second idle means the pass did not trigger further status
        // changes.
        assertEquals(written, changes.size());
        assertTrue(cache().getItem(files[0]).complete);
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void stateSurvivesRecreation() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        Start.settle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue(first > 0);
        choose(2, TRACK_INFO);
        Start.await(() -> dialogText(R.id.description_text) != null);
        String description = dialogText(R.id.description_text);
        controller.recreate();
        activity = controller.get();
        Start.settle();
        list = activity.findViewById(R.id.recycler);
        // Recreation must restore the scroll position.
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(array("descriptions")[2], description);
        // The track-info dialog must show the same description after recreation.
        assertEquals(description, dialogText(R.id.description_text));

        // recreated while an asset lookup runs and the list is still to come from its busy manager
        CountDownLatch lookup = new CountDownLatch(1);
        // Blocks AsyncTask's serial executor until the latch opens, so work queued behind it
        // cannot finish before the recreation.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                lookup.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        choose(0, TRACK_INFO);
        // Writing EXPANDING straight into the manager's preferences makes the recreated screen see
        // its manager as busy.
        activity.getSharedPreferences("com.allefen.atifaslam." + name + ".PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        controller.recreate();
        // The executor is released only after the recreation, so the lookup ends in the new
        // activity's lifetime.
        lookup.countDown();
        activity = controller.get();
        activity.showDialog(3); // the framework restores the wait dialog so; Robolectric does not
        Start.await(() -> shadowOf(activity).getDialogById(3) == null); // the lookup ended
    }

    private AudioService audio() {
        return (AudioService) Start.service(AudioService.class.getName());
    }

    private AudioCacheService cache() {
        return (AudioCacheService) Start.service(AudioCacheService.class.getName());
    }

    private int arrayId(String kind) {
        // Builds <screen>_track_<kind>; getIdentifier returns 0 for a missing name, and
        // getStringArray then throws.
        return activity.getResources().getIdentifier(name + "_track_" + kind, "array", activity.getPackageName());
    }

    private String[] array(String kind) {
        return activity.getResources().getStringArray(arrayId(kind));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view in the dialog showing last, or null when it is hidden or there is none. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so awaits on this method keep waiting until a dialog
        // is actually showing.
        TextView view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null && view.isShown() ? view.getText().toString() : null;
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        // Fails the test if the control is hidden, instead of clicking a view the user could not
        // reach.
        assertTrue(view.isShown());
        view.performClick();
        Start.settle();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        Start.settle();
        // The scroll and settle let the row be laid out; otherwise there is no view holder and
        // this line throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The menu a long press on a row opens, as the framework builds it. */
    private ContextMenuBuilder menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Calls the row's context-menu listeners into a fresh builder, just as a long press would.
        row(position).createContextMenu(menu);
        return menu;
    }

    private void assertOffers(int position, List<Integer> offered, List<Integer> withheld) {
        ContextMenuBuilder menu = menu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        // Passes only if every offered group appears and none of the withheld groups does.
        assertTrue("row " + position + " offers " + groups, groups.containsAll(offered) && Collections.disjoint(groups, withheld));
    }

    /** Settles for a while, so that work on other threads comes to an end. */
    private void idle() throws InterruptedException {
        // Ten rounds of a 10 ms sleep and a settle.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            Start.settle();
        }
    }

    /** Long-presses a row as the framework does and chooses the entry of {@code group}. */
    private void choose(int position, int group) {
        ContextMenuBuilder menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Handing the item straight to the activity runs the same selection path as
                // tapping it in the menu.
                activity.onContextItemSelected(menu.getItem(i));
                Start.settle();
                return;
            }
        }
        // Reached when no entry with this group exists.
        throw new AssertionError("row " + position + " offers no entry of group " + group);
    }

    /** The options menu as the action bar holds it. */
    private Menu options() {
        // The app's toolbar is found by the appcompat action bar id.
        Toolbar bar = activity.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    private void option(int id) {
        // Runs the item's action as a tap would, without opening the menu.
        options().performIdentifierAction(id, 0);
        Start.settle();
    }

    private void relaunch() {
        // The old screen is closed fully before the new launch, as leaving and reopening it would.
        controller.pause().stop().destroy();
        controller = Start.launch(screen);
        activity = controller.get();
    }

    /** Hands the screen tracks of {file, title, type} in a list of its own id, held by the service. */
    private void give(String[]... tracks) {
        // Turns the rows into file, title and type columns; each track must give exactly these
        // three values.
        String[][] columns = new String[3][tracks.length];
        for (int i = 0; i < tracks.length; i++)
            for (int c = 0; c < 3; c++)
                columns[c][i] = tracks[i][c];
        Playlist own = audio().getPlaylist();
        // Keeping the screen's own id and title lets the relaunched screen adopt this list;
        // descriptions are left null.
        audio().setPlaylist(new Playlist.PlaylistBuilder(own.id, own.title)
                .addTracks(columns[0], columns[1], null, columns[2]).build());
        relaunch();
    }
}
