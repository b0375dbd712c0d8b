/*
 * Hands fetched track details to an Audio384825 activity: it closes dialog 3, clears the pending
 * task and item, fills the activity's track info fields from the item and the result, and shows
 * dialog 2.
 */
package com.allefen.atifaslam;

final class Audio384825_TrackInfoCallback implements TrackInfoListener
{
    final Audio384825 activity;
    final AudioItem item;

    Audio384825_TrackInfoCallback(Audio384825 audio384825, AudioItem audioItem)
    {
        activity = audio384825;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings rather than null.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before showDialog runs.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
