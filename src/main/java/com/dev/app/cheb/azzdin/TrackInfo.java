package com.dev.app.cheb.azzdin;

import android.media.MediaMetadataRetriever;

/* The tags of a (non-live) track; "" for a missing tag. */
public final class TrackInfo {
  public final String title;
  public final String artist;
  public final String album;
  public final String year;

  public TrackInfo(String title, String artist, String album, String year) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
  }

  /** Reads the tags from a retriever whose data source is set; null when it has none of them. */
  static TrackInfo read(MediaMetadataRetriever retriever) {
    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    if (title == null && artist == null && album == null && year == null) {
      return null;
    }
    return new TrackInfo(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(year));
  }

  private static String orEmpty(String tag) {
    return tag != null ? tag : "";
  }
}
