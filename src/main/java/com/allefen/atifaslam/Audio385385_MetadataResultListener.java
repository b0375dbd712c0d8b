package com.allefen.atifaslam;

final class Audio385385_MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio385385 outer;
	final AudioItem item;
	
	Audio385385_MetadataResultListener(Audio385385 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(LookupResult result) {
		this.outer.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onFailure(String url, int code) {
		// The URL is kept only for a page that is no SHOUTcast status or cannot be parsed. Other
		// codes are ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
		case MetadataFetchTask.ERROR_NOT_PARSEABLE:
			outer.lastTrackHtml = url;
			break;
		}
	}
}
