package com.allefen.atifaslam;

/**
 * Passes a metadata lookup result on to the activity's showTrackInfo.
 */
final class Audio384887$16 implements MetadataFetchTask.ResultListener
{
    final Audio384887 activity;
    final AudioItem item;

    Audio384887$16(Audio384887 audio384887, AudioItem audioItem)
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
