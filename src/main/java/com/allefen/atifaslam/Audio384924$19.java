package com.allefen.atifaslam;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of track info.
 */
final class Audio384924$19 implements Runnable
{
    final Audio384924 this$0;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio384924$19(Audio384924 paramAudio)
    {
        this.this$0 = paramAudio;
    }
}
