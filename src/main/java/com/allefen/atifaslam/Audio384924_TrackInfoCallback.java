/*
 * Receives the answer to a track-info lookup for one item. It closes the waiting dialog and clears
 * the pending task and item, fills the activity's track-info fields from the item and the answer,
 * then opens the audio info dialog that shows them.
 */
package com.allefen.atifaslam;

final class Audio384924_TrackInfoCallback implements TrackInfoListener
{
    final Audio384924 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(Audio384924.GETTING_TRACK_INFO_DIALOG);
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null answer sets artist, album and year to "", so values from an earlier track never
        // show.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blank on this path, so an older stream status is not shown with this track.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after every field is set.
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.showDialog(Audio384924.AUDIOINFODIALOG);
    }

    Audio384924_TrackInfoCallback(Audio384924 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
