/*
 * Runnable that, when run, removes dialog 3 from the outer activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class Audio470640ClearTrackInfoRunnable implements Runnable {
    final Audio470640 outer;

    Audio470640ClearTrackInfoRunnable(Audio470640 outer) {
        this.outer = outer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
