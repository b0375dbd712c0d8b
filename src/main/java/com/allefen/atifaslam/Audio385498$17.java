package com.allefen.atifaslam;

final class Audio385498$17 implements TrackInfoListener {

    Audio385498$17(Audio385498 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo lookupResult) {

        // The dialog is removed before any fields change, and the info dialog is shown only after
        // all fields are set.
        audio.removeDialog(3);

        Audio385498.access$5300(audio);

        audio.trackTitle = item.title;
        // A null result clears artist, album and year so that values from an earlier track are not
        // shown.
        if (lookupResult != null) {

            audio.trackArtist = lookupResult.artist;
            audio.trackAlbum = lookupResult.album;
            audio.trackYear = lookupResult.year;
        } else {

            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;

        Audio385498.access$5100(audio);

        audio.showingTrackInfo = true;
        Audio385498.access$5500(audio);
        audio.showDialog(2);
    }

    private final Audio385498 audio;
    private final AudioItem item;
}
