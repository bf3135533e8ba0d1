package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
 * Reads a cache file (FILENAME, in the app's files folder) into a new AudioCacheMap, registers it with
 * AudioCacheService.registerCache and then broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. Each broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
  private static final String EXTRA_FILENAME = "com.dev.app.cheb.azzdin.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.dev.app.cheb.azzdin.extra.MERGE_AND_DELETE";
  private static final String BROADCAST = "com.dev.app.cheb.azzdin.AudioCacheLoader.broadcast.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    String result = "ERROR";
    if (filename != null && filename.length() > 0) {
      File file = getFileStreamPath(filename);
      if (!file.exists()) {
        result = "FILE_NOT_FOUND";
      } else {
        try {
          AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
          result = "LOADED";
        } catch (IOException e) {
          result = "ERROR";
        }
      }
    }
    Intent broadcast = new Intent(BROADCAST + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
