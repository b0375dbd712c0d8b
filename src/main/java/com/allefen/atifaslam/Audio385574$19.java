package com.allefen.atifaslam;

import android.widget.Toast;

final class Audio385574$19
        implements Runnable {
    final Audio385574 this$0;

    Audio385574$19(Audio385574 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration flag of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
