/*
 * A Runnable that removes dialog 3 from outer and shows a long toast saying the track info could
 * not be obtained.
 */
package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio470652 outer;

	TrackInfoErrorRunnable(Audio470652 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
