/*
 * Runnable that removes the owner's dialog 3, then shows a long toast saying track info could not
 * be fetched.
 */
package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class Audio470643$19 implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio470643$19(Audio470643 c) {
        owner = c;
    }

    final Audio470643 owner;
}
