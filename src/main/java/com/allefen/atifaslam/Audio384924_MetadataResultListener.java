package com.allefen.atifaslam;

/**
 * Callback when a metadata lookup completes.
 */
final class Audio384924_MetadataResultListener implements MetadataFetchTask.ResultListener
{
    final Audio384924 activity;
    final AudioItem item;

    /**
     * Passes the result to the outer object together with the item captured at construction.
     */
    @Override
    public final void onResult(LookupResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only a page that is no SHOUTcast status or cannot be parsed stores the URL in
        // lastBadHtml. Other codes leave it unchanged.
        if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_NOT_PARSEABLE)
            activity.lastBadHtml = url;
    }

    Audio384924_MetadataResultListener(Audio384924 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
