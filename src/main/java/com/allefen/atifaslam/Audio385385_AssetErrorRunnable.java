/*
 * Closes the progress dialog, clears the outer activity's pending task and item, then opens the
 * track-info dialog filled only from the item's title and description, with other fields blank and
 * scroll reset.
 */
package com.allefen.atifaslam;

final class Audio385385_AssetErrorRunnable implements Runnable {
	final Audio385385 outer;
	final AudioItem item;
	
	Audio385385_AssetErrorRunnable(Audio385385 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio385385.GETTING_TRACK_INFO_DIALOG);
		outer.pendingTask = null; outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio385385.TRACK_INFO_DIALOG);
	}
}
