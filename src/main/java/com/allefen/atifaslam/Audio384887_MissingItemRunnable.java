/*
 * Failure path for a track-info lookup; unlike the asset-error runnable, it leaves trackInfoTask
 * and gettingTrackInfoItem unchanged.
 */
package com.allefen.atifaslam;

import android.widget.Toast;

final class Audio384887_MissingItemRunnable implements Runnable
{
    final Audio384887 activity;

    Audio384887_MissingItemRunnable(Audio384887 audio384887)
    {
        activity = audio384887;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio384887.DIALOG_GETTING_TRACK_INFO);
        // Closes dialog 3 and reports the failure in a toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
