package com.allefen.atifaslam;

/**
 * Passes a metadata lookup result on to the activity's showTrackInfo.
 */
final class Audio384825$16 implements MetadataFetchTask.ResultListener
{
    final Audio384825 activity;
    final AudioItem item;

    Audio384825$16(Audio384825 audio384825, AudioItem audioItem)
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
    public final void onFailure(String s, int i)
    {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml; other failures are
        // dropped.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }
}
