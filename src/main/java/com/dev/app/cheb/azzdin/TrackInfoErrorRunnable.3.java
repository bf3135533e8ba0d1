/*
 * Removes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dev.app.cheb.azzdin;

import android.widget.Toast;

class TrackInfoErrorRunnable implements Runnable {
	final Audio470650 activity;
	
	TrackInfoErrorRunnable(Audio470650 activity) {
		this.activity = activity;
	}

	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
