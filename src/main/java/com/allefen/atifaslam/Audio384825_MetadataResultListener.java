package com.allefen.atifaslam;

/**
 * Passes a metadata lookup result on to the activity's showTrackInfo.
 */
final class Audio384825_MetadataResultListener implements MetadataFetchTask.ResultListener
{
    final Audio384825 activity;
    final AudioItem item;

    Audio384825_MetadataResultListener(Audio384825 audio384825, AudioItem audioItem)
    {
        activity = audio384825;
        item = audioItem;
    }

    @Override
    public final void onResult(LookupResult lookupResult)
    {
        activity.showTrackInfo(item, lookupResult);
    }

    @Override
    public final void onFailure(String url, int code)
    {
        // Only a page that is no SHOUTcast status or cannot be parsed keeps the URL in
        // lastBadHtml; other failures are dropped.
        if (code == MetadataFetchTask.ERROR_NOT_SHOUTCAST || code == MetadataFetchTask.ERROR_NOT_PARSEABLE)
        {
            activity.lastBadHtml = url;
        }
    }
}
