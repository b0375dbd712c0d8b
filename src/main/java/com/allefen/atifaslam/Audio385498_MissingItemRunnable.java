/*
 * Removes dialog 3 on the Audio385498 instance and shows a long toast from the
 * unable_to_get_track_info string resource.
 */
package com.allefen.atifaslam;

import android.widget.Toast;

final class Audio385498_MissingItemRunnable implements Runnable {

    Audio385498_MissingItemRunnable(Audio385498 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio385498 audio;
}
