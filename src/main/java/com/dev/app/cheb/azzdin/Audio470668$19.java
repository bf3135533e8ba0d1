/*
 * Runnable that removes dialog 3, then shows a long toast saying track info could not be obtained.
 */
package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class Audio470668$19 implements Runnable {
    final Audio470668 outer;

    Audio470668$19(Audio470668 audio1) {
        outer = audio1;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
