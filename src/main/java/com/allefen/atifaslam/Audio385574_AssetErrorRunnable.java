/*
 * Runnable that swaps dialog 3 for dialog 2 on the activity, filling its shared track-info fields
 * from the item's title and description only.
 */
package com.allefen.atifaslam;

final class Audio385574_AssetErrorRunnable
implements Runnable {
    final Audio385574 activity;
    final AudioItem item;

    Audio385574_AssetErrorRunnable(Audio385574 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The task and pending item are cleared so the lookup no longer counts as pending.
        this.activity.trackInfoTask = null; this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scrolling starts again at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
