/*
 * Passes a successful metadata lookup for one item to showTrackInfo on the Audio385498 instance;
 * on failure it stores the URL in lastBadHtml for two error codes.
 */
package com.allefen.atifaslam;

final class Audio385498_MetadataResultListener implements MetadataFetchTask.ResultListener {

    Audio385498_MetadataResultListener(Audio385498 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        audio.showTrackInfo(item, lookupResult);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only these two error codes keep the URL.
        switch (code) {
            // Any other code leaves lastBadHtml unchanged.
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_NOT_PARSEABLE:
                audio.lastBadHtml = url;
                break;
        }
    }

    private final Audio385498 audio;
    private final AudioItem item;
}
