package com.dev.app.cheb.azzdin;

/*
 * The audio cache switches: whether downloaded files are kept, whether queued downloads start by
 * themselves, and whether downloading (and deleting downloads) is allowed. No caller passes a Context,
 * so they are static settings, all on.
 */
public final class CachePreferences {
  private CachePreferences() {
  }

  public static boolean isCacheEnabled() {
    return true;
  }

  public static boolean isAutoDownloadEnabled() {
    return true;
  }

  public static boolean isDownloadAllowed() {
    return true;
  }
}
