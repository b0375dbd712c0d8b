package com.allefen.atifaslam;

/**
 * Reports the metadata fetch for val$item. On success it shows the track info.
 */
final class Audio385574$16 implements MetadataFetchTask.ResultListener {
    final Audio385574 this$0;
    final AudioItem val$item;

    Audio385574$16(Audio385574 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResult(LookupResult metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onFailure(String message, int error) {

        switch (error) {
            // Only codes -3 and -1 keep the message in lastBadHtml. Any other code is dropped
            // silently.
            case -3:
            case -1:
                // Remember the message for these error codes
                this.this$0.lastBadHtml = message;
                break;
            default:
                // Ignore anything else
        }	
    }
}
