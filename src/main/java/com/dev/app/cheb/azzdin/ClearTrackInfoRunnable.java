package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class ClearTrackInfoRunnable implements Runnable {
  final Audio470647 this$0;

  ClearTrackInfoRunnable(Audio470647 paramAudio470647) {
    this.this$0 = paramAudio470647;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
