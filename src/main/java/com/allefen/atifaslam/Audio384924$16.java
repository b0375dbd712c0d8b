package com.allefen.atifaslam;

/**
 * Callback when a metaLookup request completes.
 */
final class Audio384924$16 implements MetadataFetchTask.ResultListener
{
    final Audio384924 this$0;
    final AudioItem val$a;

    /**
     * Passes the result to the outer object together with the item captured at construction.
     */
    @Override
    public final void onResult(LookupResult result)
    {
        this$0.showTrackInfo(val$a, result);
    }

    @Override
    public final void onFailure(String body, int status)
    {
        // Only statuses -3 and -1 store the body in lastBadHtml. Other statuses leave it
        // unchanged.
        if (status == -3 || status == -1)
            this$0.lastBadHtml = body;
    }

    Audio384924$16(
        Audio384924 paramAudio,
        AudioItem paramAudioItem)
    {
        this.this$0 = paramAudio;
        val$a = paramAudioItem;
    }
}
