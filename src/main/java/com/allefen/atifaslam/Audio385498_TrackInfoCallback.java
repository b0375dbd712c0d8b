/*
 * Handles a track-info result for one item by clearing the pending lookup and copying the item's
 * title and description, plus the result's artist, album and year, into the Audio385498 instance,
 * then swapping dialog 3 for dialog 2.
 */
package com.allefen.atifaslam;

final class Audio385498_TrackInfoCallback implements TrackInfoListener {

    Audio385498_TrackInfoCallback(Audio385498 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        audio.removeDialog(3);

        audio.trackInfoTask = null; audio.pendingItem = null;

        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null) {

            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {

            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio385498 audio;
    private final AudioItem item;
}
