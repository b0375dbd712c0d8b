package com.allefen.atifaslam;

final class Audio385385$16 implements MetadataFetchTask.ResultListener {
	final Audio385385 outer;
	final AudioItem item;
	
	Audio385385$16(Audio385385 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(LookupResult result) {
		this.outer.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onFailure(String text, int position) {
		// Text is kept only for positions -3 and -1. Other positions are ignored.
		switch (position) {
		case -3:
		case -1:
			outer.lastTrackHtml = text;
			break;
		}
	}
}
