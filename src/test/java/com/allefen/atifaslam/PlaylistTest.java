/*
 * Exercises the Playlist model (building from arrays, remote m3u and pls expansion, repeat rules,
 * saving and loading) and one playlist manager. The manager is created through Robolectric's
 * ServiceController, and its onHandleIntent is called directly with hand-built SAVE, LOAD and
 * EXPAND intents. The manager's current playlist is static state that both tests and manager set
 * and read. Each manager outcome is observed through the static getStatus. Remote playlist files
 * come from local HTTP servers, which are stopped in finally blocks.
 */
package com.allefen.atifaslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The playlist model and one playlist manager (Audio385574's; the six share their code paths). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String ID = "Audio385574/playlist_845632_686881_385574";
    private static final String FILE = "Audio385574_playlist.json";
    /**
     * Extras use a prefix without the screen name, while actions carry it; both must equal the
     * strings the manager reads.
     */
    private static final String EXTRA = "com.allefen.atifaslam.PlaylistManager.extra.";
    private static final String ACTION = "com.allefen.atifaslam.Audio385574.PlaylistManager.action.";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The screen's own list, built from its four resource arrays. */
    static Playlist screenList(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = ID;
        builder.ownerClassName = "com.allefen.atifaslam.Audio385574";
        // The four arrays are passed in the order files, titles, descriptions, types.
        return builder.withResources(context, R.array.Audio385574_track_files, R.array.Audio385574_track_titles,
                R.array.Audio385574_track_descriptions, R.array.Audio385574_track_types).build();
    }

    /** Resources whose four Audio385574 track arrays are replaced by {@code files} and {@code types}. */
    private Resources arrays(String[] files, String[] types) {
        Resources base = context.getResources();
        final Map<Integer, String[]> replaced = new HashMap<>();
        replaced.put(R.array.Audio385574_track_files, files);
        // Titles and descriptions are fixed two-entry arrays, whatever lengths the files and types
        // given here have.
        replaced.put(R.array.Audio385574_track_titles, new String[] {"Tone", "Radio"});
        replaced.put(R.array.Audio385574_track_descriptions, new String[] {"a tone", "a radio"});
        replaced.put(R.array.Audio385574_track_types, types);
        // Built on the base's assets, metrics and configuration, so every lookup except the
        // overridden one behaves as the app's own resources.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Only the four replaced ids are answered from the map; any other id falls through
                // to the real arrays.
                return replaced.containsKey(id) ? replaced.get(id) : super.getStringArray(id);
            }
        };
    }

    private Audio385574_PlaylistManager manager(final Resources resources) {
        // The override lets the manager read the replaced arrays; passing null keeps the real
        // resources.
        Audio385574_PlaylistManager manager = new Audio385574_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources != null ? resources : super.getResources();
            }
        };
        // create() attaches a base context and runs onCreate, which a bare instance would lack.
        // The tests then call onHandleIntent on the test thread, so each result is ready when the
        // call returns.
        return ServiceController.of(manager, null).create().get();
    }

    private Intent intent(String action, long maxAge) {
        // The max age is in milliseconds; 0 is passed where the test does not care about age.
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private PlaylistStatus status() {
        return Audio385574_PlaylistManager.getStatus(new ContextWrapper(context));
    }

    @Test
    public void managerSavesTheCurrentList() {
        // The manager saves whatever list is current, so it is set first.
        Audio385574_PlaylistManager.setCurrentPlaylist(screenList(context));
        manager(null).onHandleIntent(intent("SAVE", 0));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(context.getFileStreamPath(FILE).length() > 0);
    }

    @Test
    public void managerLoadsASavedListFreshAndStalePastMaxAge() throws Exception {
        Playlist saved = screenList(context);
        // A non-zero index is saved, so the load can show that the position survives.
        saved.setCurrentIndex(2);
        new Playlist.PlaylistLoader(saved).save(context, FILE);
        Audio385574_PlaylistManager manager = manager(null);

        manager.onHandleIntent(Audio385574_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio385574_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved) && loaded.hasSameOrder(saved));
        assertEquals(2, loaded.getCurrentIndex());

        // Sleeping 5 ms makes the saved file older than the 1 ms max age passed below, so the same
        // file now counts as stale.
        Thread.sleep(5);
        // Clearing the current list first lets the assertNull show that a stale load adopts
        // nothing.
        Audio385574_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent("LOAD", 1));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(Audio385574_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void managerReportsAMissingFile() {
        manager(null).onHandleIntent(Audio385574_PlaylistManager.createLoadIntent(context, "absent.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void managerExpandsARemoteM3uIntoItsTracks() throws IOException {
        HttpServer server = TestSupport.serve("/radio.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Station One\nhttp://127.0.0.1:9/one\n\nlive/two\n");
        try {
            Resources resources = arrays(new String[] {"tone1.wav", TestSupport.url(server, "/radio.m3u")}, new String[] {"file", "stream"});
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
            template.id = ID;
            // The template carries only the id; the expansion fills in the tracks, and the folder
            // is asserted below.
            Audio385574_PlaylistManager.setCurrentPlaylist(template.build());
            manager(resources).onHandleIntent(new Intent(ACTION + "EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio385574_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio385574_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio385574_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio385574_track_types));
        } finally {
            // Stopping in finally frees the port even when the expansion throws. The assertions
            // come after the stop, which is possible only because the expansion finished inside
            // onHandleIntent.
            server.stop(0);
        }
        assertEquals(PlaylistStatus.EXPANDED, status());
        Playlist list = Audio385574_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio385574", list.folder);
        assertEquals(3, list.size());
        assertTrue(list.getItem(0).isAsset() && !list.getItem(0).type.isLiveStream());
        assertEquals("Station One", list.getItem(1).title);
        assertTrue(list.getItem(1).type.isLiveStream());
        // The relative entry live/two resolves against the m3u's own URL, /radio.m3u, giving
        // /live/two on the same server.
        assertEquals(TestSupport.url(server, "/live/two"), list.getItemUri(2));
        // The entry without an EXTINF line takes the title the arrays give its playlist file.
        assertEquals("Radio", list.getItem(2).title);
    }

    @Test
    public void expansionFailsWhenThePlaylistFileCannotBeFetched() throws IOException {
        HttpServer server = TestSupport.serve();
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "t");
            // The server has no contexts, so fetching /gone.pls fails and build() is expected to
            // return null rather than a partial list. Null titles, descriptions and types are
            // accepted here.
            assertNull(builder.addTracks(new String[] {TestSupport.url(server, "/gone.pls")}, null, null, null).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void plsEntriesAreReadInTheirNumberedOrder() throws IOException {
        HttpServer server = TestSupport.serve("/r.pls", "audio/x-scpls",
                "[playlist]\nFile2=http://127.0.0.1:9/b\nTitle1=First\nFile1=http://127.0.0.1:9/a\nNumberOfEntries=2\n");
        try {
            Playlist list = new Playlist.PlaylistBuilder(ID, "t").addTracks(new String[] {TestSupport.url(server, "/r.pls")},
                    new String[] {"Radio"}, null, new String[] {"stream"}).build();
            assertEquals("http://127.0.0.1:9/a", list.getItemUri(0));
            assertEquals("First", list.getItem(0).title);
            // Entry 2 has no Title2 line, so it takes the title "Radio" that the array gives for
            // the whole pls file.
            assertEquals("Radio", list.getItem(1).title);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void remotePlaylistFilesMakeAListExpandable() {
        // The expectations: a list with only an .m3u8 is not expandable, one with an .m3u is, and
        // so is an upper-case .PLS with a query string.
        String[][] cases = {{"tone1.wav", "http://h/live.m3u8"}, {"tone1.wav", "http://h/radio.m3u"}, {"http://h/R.PLS?x=1"}};
        boolean[] expected = {false, true, true};
        for (int i = 0; i < cases.length; i++) {
            final Resources resources = arrays(cases[i], new String[0]);
            // isExpandable reads the arrays through the context it is given, so wrapping it is
            // enough to feed each case's files.
            Context wrapped = new ContextWrapper(context) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            };
            assertEquals(expected[i], Playlist.isExpandable(wrapped, R.array.Audio385574_track_types, R.array.Audio385574_track_files));
        }
        // The real Audio385574 arrays hold no remote playlist file, so the list they make is not
        // expandable.
        assertFalse(Playlist.isExpandable(context, R.array.Audio385574_track_types, R.array.Audio385574_track_files));
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatMode() {
        Playlist list = screenList(context);
        int last = list.size() - 1;
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            list.repeatMode = mode;
            list.setCurrentIndex(last);
            list.advance(Playlist.AdvanceReason.MANUAL);
            // From the last index, a manual advance wraps to 0 only under ALL_TRACKS; every other
            // mode is expected to stay on the last track.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : last, list.getCurrentIndex());
        }
        list.setCurrentIndex(0);
        // previous() at index 0 stays at 0 and does not wrap backwards.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void loaderRoundTripKeepsTheListAndRejectsABadFile() throws Exception {
        Playlist saved = screenList(context);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        saved.playerState = AudioService.PlaybackState.Paused;
        saved.title = "Tones";
        saved.setCurrentIndex(1);
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        writer.save(context, FILE);

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(context, FILE);
        Playlist loaded = reader.getPlaylist(context);
        // The reader is expected to restore the writer's save timestamp exactly.
        assertEquals(writer.timestamp, reader.timestamp);
        assertEquals(saved.title, loaded.title);
        assertEquals("Audio385574", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(saved.getItem(2).title, loaded.getItem(2).title);
        assertEquals(saved.getItem(2).description, loaded.getItem(2).description);

        context.getFileStreamPath(FILE).delete();
        try {
            reader.load(context, FILE);
            // Reaching this line means load() returned normally on a missing file, so the test
            // fails.
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            assertTrue(reader.hasFailed());
        }
        try (java.io.OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A truncated JSON object, so the file exists but cannot be parsed, which is a
            // different failure from the missing file above.
            out.write("{\"tracks\":".getBytes("UTF-8"));
        }
        try {
            reader.load(context, FILE);
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
            assertTrue(reader.hasFailed());
        }
    }
}
