/*
 * Closes the progress dialog on the outer activity and shows the unable_to_get_track_info string
 * as a long toast, leaving pending task state as it is.
 */
package com.allefen.atifaslam;

import android.widget.Toast;

final class Audio385385_MissingItemRunnable implements Runnable {
	final Audio385385 outer;
	
	Audio385385_MissingItemRunnable(Audio385385 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio385385.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
