package com.allefen.atifaslam;

/**
 * Fills the outer track-info fields for the captured item, then shows dialog 2 in place of dialog
 * 3.
 */
final class Audio384924$17 implements TrackInfoListener
{
    final Audio384924 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before the fields are rebuilt.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$a.title;
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else
        {
            // A null info gives empty strings rather than nulls.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // Runs after every field is set and before makeLayoutTrackInfo.
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }

    Audio384924$17(Audio384924 paramAudio, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudio;
        val$a = paramAudioItem;
    }
}
