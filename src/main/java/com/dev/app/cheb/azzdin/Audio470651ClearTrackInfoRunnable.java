/*
 * Runnable that closes dialog 3 on the outer activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class Audio470651ClearTrackInfoRunnable implements Runnable {
	final Audio470651 outer;

	Audio470651ClearTrackInfoRunnable(Audio470651 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
