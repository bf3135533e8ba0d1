package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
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

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent intent) {
        answers.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
  }

  private void setAs(AudioItem item, int type) {
    Intent intent = new Intent(context, SetRingtoneService.class);
    intent.putExtra(PREFIX + "AUDIO_ITEM", item);
    intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio470629/playlist_899867_532887_470629");
    intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
    Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void refusesALiveStreamAndMissingStorage() {
    setAs(new AudioItem("http://localhost:8765/stream", "Radio", "", AudioItem.TrackType.STREAM),
        RingtoneManager.TYPE_RINGTONE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    setAs(new AudioItem("http://localhost:8765/tracks/a.mp3", "Song", "", AudioItem.TrackType.URL),
        RingtoneManager.TYPE_ALARM);
    assertEquals("[ERROR, ERROR]", answers.toString());
  }
}
