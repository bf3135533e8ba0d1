/*
 * Carries one track between components: parse turns playlist text into a TrackType, isSameAs and
 * areSame compare tracks by uri and type, and writeToParcel and CREATOR move all seven fields
 * through a Parcel in one fixed order.
 */
package com.dev.app.cheb.azzdin;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * One track of a playlist: its display metadata, its uri (a path under the playlist's asset folder or a
 * web address) and its type.
 */
public class AudioItem implements Parcelable {
  /*
   * The `_track_types` entries, parsed case-insensitively: a bundled asset, a downloadable remote file,
   * a live stream, or a remote M3U list that PlaylistExpander expands into url tracks.
   */
  public enum TrackType {
    ASSET, URL, STREAM, PLAYLIST;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    /**
     * The text is trimmed and compared ignoring case; null, empty or unknown text falls back to
     * URL, so " Stream " gives STREAM and "mp3" gives URL.
     */
    static TrackType parse(String text) {
      for (TrackType type : values()) {
        if (type.name().equalsIgnoreCase(text == null ? "" : text.trim())) {
          return type;
        }
      }
      return URL;
    }
  }

  /**
   * A single shared instance, returned by every empty() call.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.URL);

  public String title;
  public String artist;
  public String album;
  public String year;
  public String description;
  public String uri;
  public TrackType trackType;

  public AudioItem(String uri, String title, String description, TrackType trackType) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  /**
   * Accepts nulls: two nulls are the same, but a null and a non-null are not.
   */
  public static boolean areSame(AudioItem a, AudioItem b) {
    return (a == b) || ((a != null) && a.isSameAs(b));
  }

  public boolean isAsset() {
    return trackType == TrackType.ASSET;
  }

  public boolean isDownloadable() {
    return trackType == TrackType.URL;
  }

  public boolean isRemote() {
    return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /**
   * Title and the other metadata are ignored, and an item with a null uri matches only itself.
   */
  public boolean isSameAs(AudioItem other) {
    return (other == this)
        || ((other != null) && (uri != null) && uri.equals(other.uri) && (trackType == other.trackType));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // CREATOR reads the fields back in this same order; trackType must be set, since name() is
    // called on it.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(trackType.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // Java evaluates these arguments left to right, so they match uri, title, description and
      // the exact enum name written above.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
          TrackType.valueOf(in.readString()));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
