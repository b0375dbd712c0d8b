package com.allefen.atifaslam;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** Audio385498's own job beside ScreenJobsTest: its list follows the cache (the sync pass a cache broadcast starts). */
@RunWith(RobolectricTestRunner.class)
public class Audio385498Test {
    @Test
    public void cacheSyncCompletesADownloadedEntryWithItsFileAndResetsOneWithout() throws Exception {
        ActivityController<Audio385498> controller = Start.launch(Audio385498.class);
        Activity screen = controller.get();
        AudioCacheService cache = (AudioCacheService) Start.service(AudioCacheService.class.getName());
        String uri = screen.getResources().getStringArray(R.array.Audio385498_track_files)[0];
        File file = new File(cache.cacheMap.createPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        cache.cacheMap.setPath(uri, file.getPath());
        // each status write is broadcast; the screen's receiver runs the sync pass
        cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        Start.await(() -> cache.getItem(uri).complete);
        assertTrue(file.delete());
        cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        Start.await(() -> !cache.getItem(uri).complete);
        Start.end(controller);
    }
}
