/*
 * Tests shared app pieces under Robolectric: stream metadata lookup against a local HTTP server,
 * time formatting, the up arrow of a screen with no parent, and the ringtone service. The fetch
 * helper runs a MetadataFetchTask to completion and drains the main looper, so every listener call
 * has arrived before a test checks it. Each server test starts a TestSupport server, points the
 * task at a path on it and stops the server in a finally block, so a failed assertion leaves no
 * port open.
 */
package com.allefen.atifaslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedUiTest {

    /** A screen with no parent classes and no layout. */
    public static class NoParentActivity extends AndromoActivity {
        /**
         * Left empty so the activity inflates no layout and only the base class's action bar
         * handling is exercised.
         */
        @Override
        protected void setContentView() {
        }
    }

    /** Runs a MetadataFetchTask to its delivery and returns what the listener heard, in order. */
    private static List<Object> fetch(String streamUrl) throws Exception {
        // onFailure adds two entries, the URL and then the code, so one failed lookup that also
        // delivers a result leaves three entries in this list.
        final List<Object> heard = new ArrayList<>();
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
            @Override
            public void onResult(LookupResult result) {
                heard.add(result);
            }

            @Override
            public void onFailure(String url, int code) {
                heard.add(url);
                heard.add(code);
            }
        });
        task.execute(streamUrl);
        // get() blocks only until the background work ends; the idle call below then runs the
        // listener callbacks posted to the main looper, without which the list would still be
        // empty.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void metadataFetchReadsTheStatusPageOfTheStreamsServer() throws Exception {
        // The task is given "/;stream.mp3" but the server answers only /7.html, so a result proves
        // it asked that path on the same host. The six leading numbers map in order to current
        // listeners 12, online 1, peak 30, max 100, unique 9 and bitrate 128, and everything after
        // the sixth comma, commas included, becomes the description.
        HttpServer server = TestSupport.serve("/7.html", "text/html",
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                        + "<body>12,1,30,100,9,128,Artist - Song, Part 1, Live</body></html>");
        try {
            List<Object> heard = fetch(TestSupport.url(server, "/;stream.mp3"));
            assertEquals(1, heard.size());
            LookupResult result = (LookupResult) heard.get(0);
            assertEquals("Artist - Song, Part 1, Live", result.getDescription());
            assertEquals(12, result.currentListeners);
            assertEquals(1, result.online);
            assertEquals(30, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(9, result.uniqueListeners);
            assertEquals(128, result.bitrate);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void metadataFetchFailuresNameTheAskedUrlThenDeliverTheEmptyResult() throws Exception {
        // 404: no SHOUTcast v1 server; an HTML page without the status line: the same;
        // no body at all: not parseable.
        Object[][] cases = {
                {"/other", "text/html", "x", -3},
                {"/7.html", "text/html", "<html><body>Welcome to our radio</body></html>", -3},
                {"/7.html", "text/plain", "12,1,30,100,9,128,Song", -1},
        };
        // Each row gives the served path, its content type, its body and the failure code the
        // listener must receive.
        for (Object[] c : cases) {
            HttpServer server = TestSupport.serve(c[0], c[1], c[2]);
            try {
                String asked = TestSupport.url(server, "/live");
                List<Object> heard = fetch(asked);
                assertEquals(3, heard.size());
                // Order matters: the asked URL, then the code, then the shared empty result, which
                // must be that very instance.
                assertEquals(asked, heard.get(0));
                assertEquals(c[3], heard.get(1));
                assertSame(LookupResult.empty(), heard.get(2));
            } finally {
                server.stop(0);
            }
        }
        // Nothing listens any more: an I/O error.
        HttpServer server = TestSupport.serve();
        String asked = TestSupport.url(server, "/live");
        server.stop(0);
        List<Object> heard = fetch(asked);
        assertEquals(asked, heard.get(0));
        assertEquals(-2, heard.get(1));
        assertSame(LookupResult.empty(), heard.get(2));
    }

    @Test
    public void timeFormat() {
        // Input is in milliseconds and is truncated, not rounded: 59999 gives 0:59. An hour field
        // appears only from 3600000 up (3605000 gives 1:00:05), and a negative time shows as 0:00.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:05", TimeFormat.format(3605000));
        assertEquals("0:00", TimeFormat.format(-1));
    }

    @Test
    public void noParentClassMeansNoParentAndNoUpArrow() {
        // setup() drives the activity through create, start and resume, so the action bar is
        // already configured.
        NoParentActivity activity = Robolectric.buildActivity(NoParentActivity.class).setup().get();
        assertFalse(new AndromoActivity.ParentChecker().isReachable(activity, "material"));
        ActionBar actionBar = activity.getSupportActionBar();
        // Only the DISPLAY_HOME_AS_UP bit is masked; it must be clear while other display options
        // may be set.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void setRingtoneCopiesTheAssetIntoRingtonesAndMakesItTheDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> outcomes = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.allefen.atifaslam.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.allefen.atifaslam.SetRingtoneService.ERROR");
        // An intent that carries categories matches only a filter listing each of them, so the
        // default category is added for the service's broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The common prefix is stripped, so outcomes hold just RINGTONE_SET or ERROR.
                outcomes.add(intent.getAction().substring("com.allefen.atifaslam.SetRingtoneService.".length()));
            }
        }, filter);
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        // The asset is looked up as AUDIO_FOLDER plus "/" plus this file name, that is
        // Audio384825/tone2.wav.
        AudioItem item = new AudioItem("tone2.wav", "Tone two", "", AudioItem.TrackType.FILE);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_FOLDER", "Audio384825")
                .putExtra("com.allefen.atifaslam.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        service.onHandleIntent(intent);

        // Local broadcasts reach the receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        ContentResolver resolver = context.getContentResolver();
        try (InputStream asset = context.getAssets().open("Audio384825/tone2.wav");
             InputStream copy = resolver.openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The stored row must sit in the Ringtones directory under the asset's own name, be
        // flagged as a ringtone but not an alarm, and no longer be pending once written.
        try (Cursor row = resolver.query(sound, new String[]{"relative_path", "_display_name", "is_ringtone", "is_alarm", "is_pending"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(Environment.DIRECTORY_RINGTONES + "/", row.getString(0));
            assertEquals("tone2.wav", row.getString(1));
            assertEquals(1, row.getInt(2));
            assertEquals(0, row.getInt(3));
            assertEquals(0, row.getInt(4));
        }

        // An asset that is not there: nothing is set, ERROR is broadcast.
        service.onHandleIntent(intent.putExtra("com.allefen.atifaslam.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.FILE)));
        shadowOf(Looper.getMainLooper()).idle();
        // One broadcast per call, in call order: the first call succeeded and the missing asset
        // failed.
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), outcomes);
        // The failed call must leave the default ringtone at the earlier copy.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
