/*
 * Handles a track whose info cannot be fetched: it closes the waiting dialog, then tells the user
 * with a long toast.
 */
package com.allefen.atifaslam;

import android.widget.Toast;

final class Audio384924_MissingItemRunnable implements Runnable
{
    final Audio384924 activity;

    @Override
    public final void run() {
        // removeDialog also drops the saved dialog, so the next lookup creates it afresh.
        this.activity.removeDialog(Audio384924.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio384924_MissingItemRunnable(Audio384924 activity)
    {
        this.activity = activity;
    }
}
