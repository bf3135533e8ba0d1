/*
 * Reads an asset's tags off the main thread: doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range, builds a TrackInfo, then releases the retriever and closes the
 * descriptor in every case. onPostExecute hands the result to the callback.
 */
package com.dev.app.cheb.azzdin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/* Reads the tags of an asset, given as its open file descriptor (closed when done). */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final TrackInfoCallback callback;

  public AssetMetadataTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor afd = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The offset and length are needed because an asset descriptor covers only part of its file.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return TrackInfo.read(retriever);
    } catch (RuntimeException e) {
      // Unreadable data gives null, which the callback still receives.
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException ignored) {
      }
      try {
        afd.close();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
