package com.allefen.atifaslam;

import android.widget.Toast;

final class Audio384887$19 implements Runnable
{
    final Audio384887 activity;

    Audio384887$19(Audio384887 audio384887)
    {
        activity = audio384887;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3 and reports the failure in a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
