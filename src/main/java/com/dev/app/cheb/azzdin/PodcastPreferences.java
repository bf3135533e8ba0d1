package com.dev.app.cheb.azzdin;

import android.content.Context;

/*
 * The player preferences; this app offers only streaming playback.
 */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
