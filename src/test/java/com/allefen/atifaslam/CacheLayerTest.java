/*
 * Exercises FileDownloader, AudioCacheService with its loader and saver services, AudioCacheMap
 * and HttpDownloader under Robolectric, against JDK HttpServer instances on the loopback address.
 * start launches a service as Android would. startNext picks up the service that the code under
 * test started last and runs it. A receiver registered before each test records every listed local
 * broadcast, and await idles the main looper while polling those records. After each test every
 * service built here is destroyed, the receiver is unregistered and every server is stopped.
 */
package com.allefen.atifaslam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.atifaslam.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache: FileDownloader, AudioCacheService and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CacheLayerTest {
    private static final String P = "com.allefen.atifaslam.";
    private static final String DL = P + "FileDownloader.broadcast.";
    private static final String AC = P + "AudioCache.broadcast.";
    /**
     * await can find only broadcasts whose action is listed here.
     */
    private static final String[] RECORDED = {DL + "DOWNLOADING", DL + "PROGRESS", DL + "DOWNLOADED", DL + "ERROR",
            DL + "CANCELLED", AC + "STATUS_CHANGE", AC + "DOWNLOADED", AC + "ERROR", AC + "DELETED", AC + "LOADED",
            AC + "SAVED", AC + "ALREADY_IN_CACHE", P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            P + "AudioCacheLoader.broadcast.LOADED", P + "AudioCacheSaver.broadcast.SAVED"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Iterating a copy-on-write list walks a snapshot, so a broadcast added during a loop cannot
     * disturb that loop.
     */
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void record() {
        IntentFilter filter = new IntentFilter();
        for (String action : RECORDED) filter.addAction(action);
        // Lets broadcasts that carry CATEGORY_DEFAULT match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void close() {
        for (ServiceController<?> service : services) service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (HttpServer server : servers) server.stop(0);
    }

    @Test
    public void fileDownloaderFetchesAFile() throws Exception {
        // With 5000 bytes a single progress report arrives, so the action list holds exactly one
        // PROGRESS, carrying 5000.
        byte[] body = bytes(5000);
        String uri = url(TestSupport.serve("/a.mp3", "audio/mpeg", body), "/a.mp3");
        File target = new File(app.getCacheDir(), "a.mp3");
        start(request(uri, target));
        assertEquals(target.getAbsolutePath(), await(DL + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(Arrays.asList(DL + "DOWNLOADING", DL + "PROGRESS", DL + "DOWNLOADED"), actions());
        assertEquals(5000, await(DL + "PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void fileDownloaderRefusesHtmlAndUnreachableUrls() throws Exception {
        // The mixed-case type with a charset is still refused, and the error message names
        // lower-case text/html.
        String page = url(TestSupport.serve("/page", "Text/HTML; charset=utf-8", "<html></html>"), "/page");
        HttpServer gone = TestSupport.serve();
        String dead = TestSupport.url(gone, "/x.mp3");
        // Stopping the server leaves a URL that nothing listens on.
        gone.stop(0);
        File target = new File(app.getCacheDir(), "x.mp3");
        start(request(page, target));
        assertTrue(await(DL + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // Cleared so the second request's actions are checked on their own.
        got.clear();
        start(request(dead, target));
        assertEquals(dead, await(DL + "ERROR").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(Arrays.asList(DL + "DOWNLOADING", DL + "ERROR"), actions());
        // Neither failure leaves a file behind.
        assertFalse(target.exists());
    }

    @Test
    public void fileDownloaderStopsOnCancelAndGoesOnWithTheQueue() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The server announces 3 MiB, sends 1 MiB, then waits up to 10 s on the latch before
            // sending the remaining 2 MiB.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 << 20]);
            } catch (IOException | InterruptedException e) {
                // the client hung up after its cancel
            }
            exchange.close();
        });
        slowServer.start();
        servers.add(slowServer);
        String slow = TestSupport.url(slowServer, "/slow.mp3");
        String next = url(TestSupport.serve("/next.mp3", "audio/mpeg", bytes(100)), "/next.mp3");
        File slowFile = new File(app.getCacheDir(), "slow.mp3");
        ServiceController<FileDownloader> downloader = start(request(slow, slowFile));
        // A second request is queued on the same service (startId 2); it runs only after the first
        // ends.
        downloader.withIntent(request(next, new File(app.getCacheDir(), "next.mp3"))).startCommand(0, 2);
        await(DL + "DOWNLOADING");
        // The cancel names the download by its source uri.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", slow))
                .startCommand(0, 3);
        // The rest of the body is released only after the cancel was sent, so the cancel lands
        // mid-download.
        cancelled.countDown();
        assertEquals(next, await(DL + "DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(Arrays.asList(DL + "DOWNLOADING", DL + "CANCELLED", DL + "DOWNLOADING", DL + "PROGRESS",
                DL + "DOWNLOADED"), actions());
        assertFalse(slowFile.exists());
        // Only next.mp3 remains: the cancelled download's partial file was removed.
        assertEquals(Arrays.asList("next.mp3"), Arrays.asList(app.getCacheDir().list()));
    }

    @Test
    public void cacheServiceDownloadsSavesReloadsAndDeletes() throws Exception {
        byte[] body = bytes(5000);
        String key = url(TestSupport.serve("/song.mp3", "audio/mpeg", body), "/song.mp3");
        String name = "job_cache.dat";
        // No map is registered under this name yet, so openCache starts the loader, which finds no
        // file.
        AudioCacheService.register(name, null);
        ServiceController<AudioCacheService> first = service(AudioCacheService.class);
        AudioCacheService cache = first.get();
        cache.openCache(name);
        startNext(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // The arguments are overwrite false, play false and no pending intent; true means the
        // download was queued.
        assertTrue(cache.download(key, false, false, null));
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        startNext(AC + "DOWNLOADED");
        // The status broadcasts go QUEUED, then DOWNLOADING, then DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        File file = new File(cache.getCachePath(key));
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // After a download the cache saves itself, so the next started service is the saver.
        startNext(AC + "SAVED");
        first.destroy();
        services.remove(first);
        // Cleared so no leftover started service reaches the second instance.
        shadowOf(app).clearStartedServices();

        // Cleared again, so the new instance must load the saved file.
        AudioCacheService.register(name, null);
        AudioCacheService fresh = service(AudioCacheService.class).get();
        String early = key.replace("song", "early");
        // A status set before the load must survive it alongside the loaded entry, as the
        // assertions below expect.
        fresh.setItemStatus(early, CacheState.QUEUED); // before any cache file is open
        fresh.openCache(name);
        startNext(AC + "LOADED");
        assertTrue(fresh.isCached(key));
        assertEquals(CacheState.DOWNLOADED, fresh.getItem(key).state);
        assertEquals(CacheState.QUEUED, fresh.getItem(early).state);

        // "download and play" of a cached track plays it and holds no foreground
        Intent play = new Intent("test.PLAY").setPackage(app.getPackageName());
        // Play true with an already cached key: true is returned, ALREADY_IN_CACHE is broadcast
        // and the pending intent is sent.
        assertTrue(fresh.download(key, false, true, PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        await(AC + "ALREADY_IN_CACHE");
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(fresh).isForegroundStopped());
        // nothing to download: no foreground is held either
        assertFalse(fresh.download("", false, false, null));
        assertTrue(shadowOf(fresh).isForegroundStopped());

        // Deleting removes the file and puts the item back to READY.
        assertTrue(fresh.delete(key));
        assertEquals(key, await(AC + "DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertEquals(CacheState.READY, fresh.getItem(key).state);
    }

    @Test
    public void cacheServiceRelaysDownloaderErrorWithItsKeyAndForwardsOverwrite() throws Exception {
        // A server with no contexts answers 404 for any path.
        String key = url(TestSupport.serve(), "/missing.mp3");
        AudioCacheService cache = service(AudioCacheService.class).get();
        cache.download(key, true, false, null);
        // peek leaves the request queued, so startNext below still runs it.
        Intent request = shadowOf(app).peekNextStartedService();
        assertTrue(request.getBooleanExtra(P + "extra.OVERWRITE", false));
        Intent error = startNext(AC + "ERROR");
        // The relayed error carries the cache key under FILE, taken from the request.
        assertEquals(key, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheState.ERROR, cache.getItem(key).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheServiceSavesAgainAChangeMadeWhileSaving() throws Exception {
        String name = "saving_cache.dat";
        File file = app.getFileStreamPath(name);
        AudioCacheService cache = service(AudioCacheService.class).get();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", name);
        cache.onStartCommand(save, 0, 1);
        start(shadowOf(app).getNextStartedService());
        // Waits up to 10 s for the saver to create the file; the change below then lands after
        // writing but before SAVED is handled.
        for (int i = 0; i < 1000 && !file.exists(); i++) Thread.sleep(10);
        Thread.sleep(2);
        cache.setItemStatus("http://127.0.0.1/late.mp3", CacheState.QUEUED); // written, SAVED not yet handled
        await(AC + "SAVED");
        cache.onStartCommand(new Intent(save).putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        // A saver is started again, so the late change marked the cache as changed.
        assertTrue(shadowOf(app).getNextStartedService() != null);
    }

    @Test
    public void cacheMapPathsCompletenessMergeAndCacheFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        String key = "http://127.0.0.1/music/a.mp3";
        String path = map.createPath(key);
        map.setPath(key, path);
        map.setStatus(key, CacheState.QUEUED);
        assertEquals(path, map.getPath(key));
        // A bare file name maps into the cache directory, e.g. "b.mp3" gives directory + "/b.mp3".
        assertEquals(path, map.getPath(new File(path).getName()));
        assertEquals(map.getDirectory() + "/b.mp3", map.getPath("b.mp3"));
        // A query string changes the created path, so URLs that differ only in their query get
        // different files.
        assertNotEquals(path, map.createPath(key + "?v=2"));
        assertEquals("", map.getPath(""));
        map.setComplete(key, true);
        // Being marked complete is not enough: isCached also needs the file on disk.
        assertFalse(map.isCached(key));
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), bytes(1));
        assertTrue(map.isCached(key));

        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(key, CacheState.ERROR);
        other.setStatus("other", CacheState.READY);
        // merge keeps this map's status for shared keys (QUEUED, not ERROR) and adds keys found
        // only in the other map.
        map.merge(other);
        assertEquals(CacheState.QUEUED, map.getStatus(key));
        assertEquals(CacheState.READY, map.getStatus("other"));

        String name = "rules_cache.dat";
        AudioCacheService.register(name, map);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", name);
        start(save);
        await(P + "AudioCacheSaver.broadcast.SAVED");
        File file = app.getFileStreamPath(name);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The stored READY becomes the unknown name "RETIRED"; the loader must read it as NONE but
        // still keep the item.
        Files.write(file.toPath(), json.replace("\"READY\"", "\"RETIRED\"").getBytes(StandardCharsets.UTF_8));
        // Cleared so lookup returns the map the loader builds.
        AudioCacheService.register(name, null);
        start(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", name));
        await(P + "AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.lookup(name);
        assertEquals(CacheState.QUEUED, loaded.getStatus(key));
        assertEquals(CacheState.NONE, loaded.getStatus("other"));
        assertTrue(loaded.hasItem("other"));
        // The path survives saving and loading, so the written file is still found.
        assertTrue(loaded.isCached(key));
    }

    @Test
    public void httpDownloaderLeavesNoPartialFile() throws Exception {
        HttpServer server = TestSupport.serve("/big.mp3", "audio/mpeg", bytes(100_000));
        File dir = new File(app.getCacheDir(), "partial");
        dir.mkdirs();
        File target = new File(dir, "big.mp3");
        long[] seen = {0};
        // Returning true after the first 10 000-byte chunk stops the download, so only part of the
        // 100 000 bytes is seen.
        HttpDownloader.download(url(server, "/big.mp3"), target, null, null, new HttpDownloader.ProgressListener() {
            public int getBufferSize() {
                return 10_000;
            }

            public void setTotalBytes(long total) {
            }

            public boolean onProgress(long bytesSoFar) {
                seen[0] = bytesSoFar;
                return true;
            }
        });
        assertTrue(seen[0] >= 10_000 && seen[0] < 100_000);
        try {
            // The missing path throws an IOException carrying status 404.
            HttpDownloader.download(url(server, "/none.mp3"), target, null, null, null);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("404"));
        }
        // The directory is empty: neither the stopped nor the failed download leaves a file.
        assertEquals(0, dir.list().length);
    }

    private String url(HttpServer server, String path) {
        // Recorded so close stops it; a server is added only once.
        if (!servers.contains(server)) servers.add(server);
        return TestSupport.url(server, path);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // The cast wraps every 256 bytes, giving varied content for the byte-by-byte comparisons.
        for (int i = 0; i < n; i++) b[i] = (byte) i;
        return b;
    }

    private Intent request(String uri, File target) {
        return new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", target.getAbsolutePath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private <T extends Service> ServiceController<T> service(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        return controller;
    }

    /** Starts an intent's service as Android would: created, then the intent to onStartCommand. */
    private <T extends Service> ServiceController<T> start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    /** Runs the service the code under test started last, and waits for {@code action}. */
    private Intent startNext(String action) throws Exception {
        // getNextStartedService pops, so each call runs the next service in line.
        start(shadowOf(app).getNextStartedService());
        return await(action);
    }

    /** Runs the main looper until a local broadcast {@code action} has arrived (10 s at most). */
    private Intent await(String action) throws InterruptedException {
        // 1000 rounds of 10 ms give about 10 s; idling delivers queued broadcasts, and the sleep
        // gives worker threads time to run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : got) {
                if (action.equals(intent.getAction())) return intent;
            }
            Thread.sleep(10);
        }
        // The failure lists everything recorded so far.
        throw new AssertionError("no " + action + " after " + got);
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent intent : got) {
            // Only FileDownloader actions, in arrival order.
            if (intent.getAction().startsWith(DL)) list.add(intent.getAction());
        }
        return list;
    }

    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (Intent intent : got) {
            // STATUS extras of AudioCacheService's STATUS_CHANGE broadcasts, in arrival order.
            if ((AC + "STATUS_CHANGE").equals(intent.getAction())) list.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return list;
    }
}
