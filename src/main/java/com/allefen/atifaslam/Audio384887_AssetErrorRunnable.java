/*
 * Runnable that swaps the getting-track-info dialog for the track-info dialog, filling the
 * activity's shared track-info fields from the item alone.
 */
package com.allefen.atifaslam;

/**
 * Shows dialog 2 with only the item's title and description; every other field is cleared.
 */
final class Audio384887_AssetErrorRunnable implements Runnable
{
    final Audio384887 activity;
    final AudioItem item;

    Audio384887_AssetErrorRunnable(Audio384887 audio384887, AudioItem audioItem)
    {
        activity = audio384887;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio384887.DIALOG_GETTING_TRACK_INFO);
        // The task and item references are cleared so the lookup no longer counts as pending.
        activity.trackInfoTask = null; activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scrolling starts again at the top for the new content.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio384887.DIALOG_TRACK_INFO);
    }
}
