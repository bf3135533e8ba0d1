package com.dev.app.cheb.azzdin;

import android.widget.Toast;

/**
 * An implementation of {@link Runnable} which displays an error message
 * if track information cannot be retrieved.
 */
final class Audio470644ClearTrackInfoRunnable implements Runnable {
    final Audio470644 audio;

    Audio470644ClearTrackInfoRunnable(Audio470644 audio) {
        this.audio = audio;
    }
	
	@Override
	public void run() {
		// Only dialog 3 is removed and no track information dialog is shown. The toast uses
		// LENGTH_LONG.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
