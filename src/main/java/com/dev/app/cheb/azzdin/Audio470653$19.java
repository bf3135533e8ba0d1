/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class Audio470653$19 implements Runnable {

	final Audio470653 audio;

	Audio470653$19(Audio470653 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
