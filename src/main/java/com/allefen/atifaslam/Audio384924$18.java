package com.allefen.atifaslam;

/**
 * Fallback that shows only the title and description. Unlike the listener in $17, it calls
 * makeLayoutTrackInfo before setting the fields.
 */
final class Audio384924$18 implements Runnable
{
    final Audio384924 this$0;
    final AudioItem val$a;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null; this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }

    Audio384924$18(Audio384924 paramAudio, AudioItem paramAudioItem)
    {
        this.this$0 = paramAudio;
        val$a = paramAudioItem;
    }
}
