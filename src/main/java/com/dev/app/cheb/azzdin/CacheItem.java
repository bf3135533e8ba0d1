package com.dev.app.cheb.azzdin;

/*
 * One entry of the audio cache: the state of a remote track, the local file it was downloaded to, and the
 * playback position kept for it. timestamp is the time of the last change (the newer entry wins a merge).
 */
public class CacheItem {
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
  }

  public boolean downloaded;
  public CacheState state = CacheState.NONE;
  public String path = "";
  public int progress;
  public long timestamp;

  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.downloaded = downloaded;
    item.state = state;
    item.path = path;
    item.progress = progress;
    item.timestamp = timestamp;
    return item;
  }
}
