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
import java.util.List;

/** Audio384825's parts of the cache jobs that ScreenJobsTest does not reach. */
@RunWith(RobolectricTestRunner.class)
public class Audio384825Test {
    private static final String P = "com.allefen.atifaslam.";
    private ActivityController<Audio384825> controller;
    private Audio384825 screen;

    @Before
    public void launch() {
        controller = Start.launch(Audio384825.class);
        screen = controller.get();
    }

    @After
    public void end() {
        Start.end(controller);
    }

    /** The groups 14-17 the row's long-press menu offers. */
    private List<Integer> playerEntries(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemMenu(menu, row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() >= 14 && menu.getItem(i).getGroupId() <= 17)
                groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Start.settle();
    }

    @Test
    public void trackMenuOffersPlayResumePauseStopByTheRowsState() {
        assertEquals(List.of(14), playerEntries(1));
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Start.settle();
        assertEquals(List.of(16, 17), playerEntries(1));
        assertEquals(List.of(14), playerEntries(0));
        click(R.id.pause);
        assertEquals(List.of(14, 15, 17), playerEntries(1));
        click(R.id.stop);
        assertEquals(List.of(14), playerEntries(1));
    }

    @Test
    public void aCacheBroadcastRunsOneSyncPassThatMarksThePlayingRow() throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Start.settle();
        AudioCacheService cache = (AudioCacheService) Start.service(AudioCacheService.class.getName());
        String uri = ((AudioService) Start.service(AudioService.class.getName())).getCurrentItem().uri;
        List<String> changes = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (uri.equals(intent.getStringExtra(P + "extra.FILE")))
                    changes.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }, filter);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(P + "AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT));
        Start.await(() -> cache.getItem(uri).state == CacheItem.CacheState.PLAYING);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            Start.settle();
        }
        // the pass hears its own STATUS_CHANGE and does not start again
        assertEquals(List.of("PLAYING"), changes);
    }
}
