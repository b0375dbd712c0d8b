package com.allefen.atifaslam;

/**
 * Shows track info from the item alone. Fields that the item lacks are cleared so earlier values
 * don't remain.
 */
final class Audio385498$18 implements Runnable {

    Audio385498$18(Audio385498 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio385498.access$5300(audio);
        Audio385498.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio385498.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio385498 audio;
    private final AudioItem item;
}
