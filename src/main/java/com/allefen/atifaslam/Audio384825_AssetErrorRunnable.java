/*
 * Runnable that swaps dialog 3 for dialog 2 on the activity, filling its shared track-info fields
 * from the item alone.
 */
package com.allefen.atifaslam;

/**
 * Shows dialog 2 with only the item's title and description; every other field is cleared.
 */
final class Audio384825_AssetErrorRunnable implements Runnable
{
    final Audio384825 activity;
    final AudioItem item;

    Audio384825_AssetErrorRunnable(Audio384825 audio384825, AudioItem audioItem)
    {
        activity = audio384825;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The pending task and item are cleared before the fields are rebuilt.
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scrolling starts again at the top for the new content.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
