/*
 * Failure path for a track-info lookup that only closes dialog 3 and shows a long toast; the task
 * fields stay as they are.
 */
package com.allefen.atifaslam;

import android.widget.Toast;

final class Audio385574_MissingItemRunnable
        implements Runnable {
    final Audio385574 activity;

    Audio385574_MissingItemRunnable(Audio385574 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
