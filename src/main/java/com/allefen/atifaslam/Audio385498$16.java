package com.allefen.atifaslam;

/**
 * Bound to one item. Results are passed on with that item. Error codes other than the two below
 * change nothing.
 */
final class Audio385498$16 implements MetadataFetchTask.ResultListener {

    Audio385498$16(Audio385498 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        audio.showTrackInfo(item, lookupResult);
    }

    @Override
    public final void onFailure(String html, int status) {
        // Only these two error codes keep the returned text.
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }

    private final Audio385498 audio;
    private final AudioItem item;
}
