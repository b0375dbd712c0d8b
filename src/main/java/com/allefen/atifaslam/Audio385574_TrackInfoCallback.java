/*
 * Receives the answer to a track-info lookup for one item and shows it in dialog 2. It ends the
 * pending lookup and fills the activity's track-info fields from the item's title and description
 * and the answer's artist, album and year, before opening the dialog.
 */
package com.allefen.atifaslam;

final class Audio385574_TrackInfoCallback
implements TrackInfoListener {
    final Audio385574 activity;
    final AudioItem item;

    Audio385574_TrackInfoCallback(Audio385574 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending lookup ended before the fields are filled.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null; this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // With a null answer, artist, album and year become "" rather than keeping an earlier
        // track's values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared here, so no stream status from an earlier track remains.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Dialog 2 opens last, after showingTrackInfo is set and the scroll position is reset to
        // 0.
        this.activity.showDialog(2);
    }
}
