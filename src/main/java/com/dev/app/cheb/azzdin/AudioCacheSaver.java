package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
 * Writes the map registered under FILENAME (AudioCacheService.lookupCache) to that file in the app's files
 * folder and broadcasts SAVED, ERROR when it cannot be written, CANCELLED when no map is registered.
 * Started as a foreground service, so it goes to the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {
  private static final String EXTRA_FILENAME = "com.dev.app.cheb.azzdin.extra.FILENAME";
  private static final String BROADCAST = "com.dev.app.cheb.azzdin.AudioCacheSaver.broadcast.";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /*
   * The quiet notification the cache writers show while in the foreground, on AudioCacheService's
   * "audio_cache" channel (created here too, should the writer run first).
   */
  static Notification notification(Service service) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    return new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setShowWhen(false)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_notification, notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.lookupCache(filename);
    String result = "CANCELLED";
    if (map != null) {
      try {
        map.write(getFileStreamPath(filename));
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent(BROADCAST + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
