/*
 * Receives a TrackInfo result, closes the progress dialog, clears the outer activity's pending
 * task and item, fills its track-info fields and then shows that dialog.
 */
package com.allefen.atifaslam;

final class Audio385385_TrackInfoCallback implements TrackInfoListener {
	final Audio385385 outer;
	final AudioItem item;
	
	Audio385385_TrackInfoCallback(Audio385385 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio385385.GETTING_TRACK_INFO_DIALOG);
		outer.pendingTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// instead of being read from trackInfo.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio385385.TRACK_INFO_DIALOG);
	}
}
