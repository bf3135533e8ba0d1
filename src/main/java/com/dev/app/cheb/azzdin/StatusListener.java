package com.dev.app.cheb.azzdin;

/*
 * Told of every change of an AudioCacheMap entry, with the entry's state after the change.
 */
public interface StatusListener {
  void onStatusChanged(String uri, CacheItem.CacheState state);
}
