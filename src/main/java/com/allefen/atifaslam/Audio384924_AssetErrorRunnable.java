/*
 * Runnable that swaps the getting-track-info dialog for the audio info dialog, writing the item's
 * title and description into the activity's shared fields.
 */
package com.allefen.atifaslam;

/**
 * Fallback that shows only the title and description.
 */
final class Audio384924_AssetErrorRunnable implements Runnable
{
    final Audio384924 activity;
    final AudioItem item;

    @Override
    public final void run() {
        this.activity.removeDialog(Audio384924.GETTING_TRACK_INFO_DIALOG);
        // The pending task and item are cleared first, so the lookup no longer counts as pending.
        this.activity.pendingTask = null; this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // Scrolling starts again at the top for the new content.
        this.activity.trackInfoScrollY = 0;
        // This flag is set before showDialog runs.
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(Audio384924.AUDIOINFODIALOG);
    }

    Audio384924_AssetErrorRunnable(Audio384924 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
