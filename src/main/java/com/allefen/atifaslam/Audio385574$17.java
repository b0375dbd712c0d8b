package com.allefen.atifaslam;

final class Audio385574$17
implements InfoCallback {
    final Audio385574 this$0;
    final AudioItem val$item;

    Audio385574$17(Audio385574 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and blinking stopped before the fields are filled.
        this.this$0.removeDialog(3);
        Audio385574.stopBlinking(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still opens dialog 2 with the item's title and description, with
        // artist, album and year blank.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio385574.refreshPlaylistView(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio385574.startRefreshAnimation(this.this$0);
        this.this$0.showDialog(2);
    }
}
