package com.dev.app.cheb.azzdin;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class Audio470629$19 implements Runnable {
  final Audio470629 owner;

  Audio470629$19( Audio470629 owner ) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the toast, and the track info dialog is not opened.
    owner.removeDialog( 3 );

    Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
