package com.dev.app.cheb.azzdin;

import android.app.PendingIntent;

/*
 * What a bound client may ask of AudioCacheService: switch and merge cache files, download, cancel and
 * delete cached tracks, and read or change their entries.
 */
public interface AudioCacheApi {
  void changeFile(String filename);

  void mergeCache(String filename);

  boolean startDownload(String uri);

  boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  void cancelDownload(String uri);

  boolean deleteCache(String uri);

  void setStatus(String uri, CacheItem.CacheState state);

  void setProgress2(String uri, int progress);

  void setDownloaded(String uri, boolean downloaded);

  boolean containsEntry(String uri);

  CacheItem getCacheItem(String uri);

  boolean isCached(String uri);

  String getCachePath(String uri);
}
