package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map registered
 * under that name, else the file, else a new map) and writes the file; then broadcasts SAVED, or ERROR,
 * with all the extras it was given. A foreground service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String ACTION_SET_DOWNLOADED = "com.dev.app.cheb.azzdin.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String EXTRA_FILENAME = "com.dev.app.cheb.azzdin.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY = "com.dev.app.cheb.azzdin.extra.KEY";
  private static final String EXTRA_PATH = "com.dev.app.cheb.azzdin.extra.PATH";
  private static final String BROADCAST = "com.dev.app.cheb.azzdin.AudioCacheUpdater.broadcast.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String result = "ERROR";
    if (filename != null && filename.length() > 0 && key != null) {
      try {
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.lookupCache(filename);
        if (map == null) {
          map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
        }
        map.setPath(key, intent.getStringExtra(EXTRA_PATH));
        map.setDownloaded(key, true);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        map.write(file);
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent(BROADCAST + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
