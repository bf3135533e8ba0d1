/*
 * Closes dialog 3 on the activity and shows a long toast saying that track info could not be
 * obtained.
 */
package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Audio470642 activity;

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  TrackInfoErrorRunnable(Audio470642 mainActivity)
  {
    this.activity = mainActivity;
  }
}
