package com.allefen.atifaslam;

/**
 * Reports the metadata fetch for item. On success it shows the track info.
 */
final class Audio385574_MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio385574 activity;
    final AudioItem item;

    Audio385574_MetadataResultListener(Audio385574 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onFailure(String url, int code) {

        switch (code) {
            // Only a page that is no SHOUTcast status or cannot be parsed keeps the URL in
            // lastBadHtml. Any other code is dropped silently.
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_NOT_PARSEABLE:
                // Remember the URL for these error codes
                this.activity.lastBadHtml = url;
                break;
            default:
                // Ignore anything else
        }	
    }
}
