/*
 * Failure path for a track-info lookup; unlike the asset-error runnable, it leaves the pending
 * task and item fields unchanged.
 */
package com.allefen.atifaslam;

import android.widget.Toast;

final class Audio384825_MissingItemRunnable implements Runnable
{
    final Audio384825 activity;

    Audio384825_MissingItemRunnable(Audio384825 audio384825)
    {
        activity = audio384825;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3 and reports the failure in a toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
