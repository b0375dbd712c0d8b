/*
 * Hands fetched track details to an Audio384887 activity: it removes the getting-track-info
 * dialog, clears the task and item, fills the activity's track info fields from the item and the
 * result, and shows the track info dialog.
 */
package com.allefen.atifaslam;

final class Audio384887_TrackInfoCallback implements TrackInfoListener
{
    final Audio384887 activity;
    final AudioItem item;

    Audio384887_TrackInfoCallback(Audio384887 audio384887, AudioItem audioItem)
    {
        activity = audio384887;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio384887.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null; activity.gettingTrackInfoItem = null;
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
        activity.showingTrackInfo = true;
        activity.showDialog(Audio384887.DIALOG_TRACK_INFO);
    }
}
