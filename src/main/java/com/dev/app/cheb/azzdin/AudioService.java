package com.dev.app.cheb.azzdin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 * Placeholder so that Playlist and the playlist managers compile; the playback service replaces this body.
 */
public class AudioService extends Service {
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  static void onPlaylistLoaded(Playlist playlist) {
  }

  static void onPlaylistExpanded(Playlist playlist) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
