package com.allefen.atifaslam;

import android.widget.Toast;

final class Audio385385$19 implements Runnable {
	final Audio385385 outer;
	
	Audio385385$19(Audio385385 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
