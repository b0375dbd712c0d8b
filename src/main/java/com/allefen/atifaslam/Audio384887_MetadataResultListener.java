package com.allefen.atifaslam;

/**
 * Passes a metadata lookup result on to the activity's showTrackInfo.
 */
final class Audio384887_MetadataResultListener implements MetadataFetchTask.ResultListener
{
    final Audio384887 activity;
    final AudioItem item;

    Audio384887_MetadataResultListener(Audio384887 audio384887, AudioItem audioItem)
    {
        activity = audio384887;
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
