package com.dev.app.cheb.azzdin;

/*
 * The status of a Shoutcast v1 station, read from its 7.html page, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public final class ShoutcastInfo {
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

  public final int currentListeners;
  /** Non-zero while the stream is up. */
  public final int status;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  public final int bitrate;
  private final String songTitle;

  private ShoutcastInfo(int[] values, String songTitle) {
    currentListeners = values[0];
    status = values[1];
    peakListeners = values[2];
    maxListeners = values[3];
    uniqueListeners = values[4];
    bitrate = values[5];
    this.songTitle = songTitle;
  }

  /** The shared "no station info" instance; callers compare it by identity. */
  public static ShoutcastInfo empty() {
    return EMPTY;
  }

  public String getSongTitle() {
    return songTitle;
  }

  /** Parses a 7.html page; null when it is not such a status body. The title may hold commas. */
  static ShoutcastInfo parse(String page) {
    String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (parts.length < 7) {
      return null;
    }
    int[] values = new int[6];
    try {
      for (int i = 0; i < 6; i++) {
        values[i] = Integer.parseInt(parts[i].trim());
      }
    } catch (NumberFormatException e) {
      return null;
    }
    return new ShoutcastInfo(values, parts[6].trim());
  }
}
