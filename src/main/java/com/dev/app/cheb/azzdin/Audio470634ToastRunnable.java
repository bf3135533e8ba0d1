/*
 * Runnable that closes dialog id 3 on the Audio470634 activity and shows a long toast saying track
 * information could not be retrieved.
 */
package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class Audio470634ToastRunnable implements Runnable {
    final Audio470634 audio;

    Audio470634ToastRunnable(Audio470634 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
