/*
 * Closes dialog 3 of the outer Audio470647, then shows a long toast saying the track info could
 * not be got.
 */
package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class ClearTrackInfoRunnable implements Runnable {
  final Audio470647 outer;

  ClearTrackInfoRunnable(Audio470647 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
