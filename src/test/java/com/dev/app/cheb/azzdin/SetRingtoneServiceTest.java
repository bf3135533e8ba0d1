package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "com.dev.app.cheb.azzdin.SetRingtoneService.";
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> answers = new ArrayList<>();
  private StubServer server;

  @Before
  public void listen() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = AppHost.startStubOnAnyPort();
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent intent) {
        answers.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private void setAs(AudioItem item, int type) {
    Intent intent = new Intent(context, SetRingtoneService.class);
    intent.putExtra(PREFIX + "AUDIO_ITEM", item);
    intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio470629/playlist_899867_532887_470629");
    intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
    Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private AudioItem track(String name) {
    return new AudioItem(server.url("/tracks/" + name), name, "", AudioItem.TrackType.URL);
  }

  @Test
  public void setsTheDefaultRingtoneNotificationAndAlarm() {
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    for (int i = 0; i < 3; i++) {
      setAs(track("sound" + i + ".mp3"), types[i]);
      // The default now names a media-store entry in the type's shared folder, holding the track.
      Cursor entry = context.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(context, types[i]),
          new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATA}, null, null, null);
      assertTrue(entry.moveToFirst());
      assertEquals(dirs[i] + "/", entry.getString(0));
      assertTrue(new File(entry.getString(1)).length() > 0);
      entry.close();
    }
    assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", answers.toString());
  }

  @Test
  public void refusesALiveStreamAndMissingStorage() {
    setAs(new AudioItem(server.url("/stream"), "Radio", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_RINGTONE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    setAs(track("song.mp3"), RingtoneManager.TYPE_ALARM);
    assertEquals("[ERROR, ERROR]", answers.toString());
  }
}
