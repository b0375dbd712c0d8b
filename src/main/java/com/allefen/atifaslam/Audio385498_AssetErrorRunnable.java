/*
 * Fills the track-info fields of the Audio385498 instance from the item alone, leaving artist,
 * album, year and shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.allefen.atifaslam;

final class Audio385498_AssetErrorRunnable implements Runnable {

    Audio385498_AssetErrorRunnable(Audio385498 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Drops references to the finished lookup and its item before the fields are filled.
        audio.trackInfoTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio385498 audio;
    private final AudioItem item;
}
