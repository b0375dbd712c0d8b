package com.allefen.atifaslam;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What ScreenJobsTest does not reach on this screen: which player and cache entries a row's menu
 * offers, and the cache sync pass that the cache broadcasts start.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio384924Test {
    private ActivityController<Audio384924> controller;
    private Audio384924 screen;

    @Before
    public void launch() {
        controller = Start.launch(Audio384924.class);
        screen = controller.get();
    }

    @After
    public void end() {
        Start.end(controller);
    }

    /** The groups a long press on row {@code position} offers beside the first six. */
    private List<Integer> entries(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() > 6)
                groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    @Test
    public void rowMenuOffersWhatThePlayerAndTheCacheCanDoForThatRow() {
        // 14 play, 15 resume, 16 pause, 17 stop, 18 rewind; 13 cancel; asset tracks: no 11, 12, 19
        screen.onItemClick(1);
        Start.settle();
        assertEquals(Arrays.asList(14), entries(0));
        assertEquals(Arrays.asList(16, 17, 18), entries(1));
        screen.findViewById(R.id.pause).performClick();
        Start.settle();
        assertEquals(Arrays.asList(14, 15, 17, 18), entries(1));
        AudioCacheService cache = (AudioCacheService) Start.service(AudioCacheService.class.getName());
        cache.setItemStatus("tone3.wav", CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList(13, 14, 18), entries(2));
    }

    @Test
    public void aCacheBroadcastRunsOneSyncPassThatDoesNotRestartItself() throws Exception {
        final List<String> changes = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.allefen.atifaslam.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getStringExtra("com.allefen.atifaslam.extra.FILE") + " "
                        + intent.getStringExtra("com.allefen.atifaslam.extra.STATUS"));
            }
        }, filter);
        screen.onItemClick(1);
        Start.settle();
        AudioCacheService cache = (AudioCacheService) Start.service(AudioCacheService.class.getName());
        // a finished download whose file is gone goes back to NONE; the playing row becomes PLAYING
        cache.setItemStatus("tone1.wav", CacheItem.CacheState.DOWNLOADED);
        Start.await(() -> cache.getItem("tone2.wav").state == CacheItem.CacheState.PLAYING);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            Start.settle();
        }
        assertEquals(CacheItem.CacheState.NONE, cache.getItem("tone1.wav").state);
        assertEquals(Arrays.asList("tone1.wav DOWNLOADED", "tone1.wav NONE", "tone2.wav PLAYING"), changes);
    }
}
