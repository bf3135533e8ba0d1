package com.dev.app.cheb.azzdin;

/*
 * The audio cache switches: whether downloaded files are kept, whether queued downloads start by
 * themselves, and whether downloading (and deleting downloads) is allowed. No caller passes a Context,
 * so they are static settings, all on.
 */
public final class CachePreferences {
  static volatile boolean cacheEnabled = true;
  static volatile boolean autoDownloadEnabled = true;
  static volatile boolean downloadAllowed = true;

  private CachePreferences() {
  }

  public static boolean isCacheEnabled() {
    return cacheEnabled;
  }

  public static boolean isAutoDownloadEnabled() {
    return autoDownloadEnabled;
  }

  public static boolean isDownloadAllowed() {
    return downloadAllowed;
  }
}
