package com.allefen.atifaslam;

/**
 * Shows dialog 2 with only the item's title and description; every other field is cleared.
 */
final class Audio384825$18 implements Runnable
{
    final Audio384825 activity;
    final AudioItem item;

    Audio384825$18(Audio384825 audio384825, AudioItem audioItem)
    {
        activity = audio384825;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio384825.access$5300(activity);
        // Here access$5500 runs before the fields are set, unlike the TrackInfo listener path.
        Audio384825.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio384825.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
