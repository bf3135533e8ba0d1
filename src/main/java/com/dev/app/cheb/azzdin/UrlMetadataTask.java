/*
 * doInBackground reads the tags of urls[0] with a MediaMetadataRetriever, and any runtime failure
 * yields null. onPostExecute then hands the result, tags or null, to the callback on the main
 * thread.
 */
package com.dev.app.cheb.azzdin;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/* Reads the tags of a track from its http(s) URL or a local file path. */
public class UrlMetadataTask extends TrackInfoTask<String, TrackInfo> {
  private final TrackInfoCallback callback;

  public UrlMetadataTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... urls) {
    String url = urls[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (url.startsWith("http://") || url.startsWith("https://")) {
        // Remote sources take the headers overload, here with an empty map.
        retriever.setDataSource(url, new HashMap<String, String>());
      } else {
        retriever.setDataSource(url);
      }
      return TrackInfo.read(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        // release is declared to throw IOException; the tags are already read, so it is ignored.
        retriever.release();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
