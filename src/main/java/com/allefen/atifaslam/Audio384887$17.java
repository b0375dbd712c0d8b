package com.allefen.atifaslam;

/**
 * Fills the activity's track info fields from a TrackInfo, then shows dialog 2.
 */
final class Audio384887$17 implements TrackInfoListener
{
    final Audio384887 activity;
    final AudioItem item;

    Audio384887$17(Audio384887 audio384887, AudioItem audioItem)
    {
        activity = audio384887;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings, so no field keeps a value from an earlier track.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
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
        activity.showDialog(2);
    }
}
