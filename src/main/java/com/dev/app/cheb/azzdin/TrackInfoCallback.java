package com.dev.app.cheb.azzdin;

/* Receives the tags a tag reader found, on the main thread; null when there are none or it failed. */
public interface TrackInfoCallback {
  void onTrackInfo(TrackInfo info);
}
