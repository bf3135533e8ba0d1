package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/*
 * The jobs every playlist screen offers, tried as a new user would on one screen; each screen's
 * test names the screen and its tracks (its strings_audioNNNNNN.xml and assets).
 */
public abstract class PlaylistScreenJobs<A extends Activity> {
  ScreenDriver<A> d;

  abstract Class<A> screen();

  /** The screen id, e.g. "470650". */
  abstract String id();

  /** The rows after expansion: two assets, the downloadable track, the stream, the three listed tracks. */
  abstract List<String> rows();

  /** The first asset's file name and the artist, album and year its tags will give. */
  abstract String assetFile();

  abstract String[] assetTags();

  /** The downloadable track's file name on the stand-in server, without ".mp3". */
  abstract String downloadName();

  String asset(int i) {
    return rows().get(i);
  }

  String download() {
    return rows().get(2);
  }

  String stream() {
    return rows().get(3);
  }

  String folder() {
    return "Audio" + id() + "/playlist_899867_532887_" + id();
  }

  @Before
  public void start() {
    d = new ScreenDriver<>(screen());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @After
  public void stop() {
    if (d != null) d.close();
  }

  @Test
  public void opensWithTheExpandedListSavedThenLoadsItAndGoesUp() {
    A screen = d.open();
    assertEquals(rows(), d.rowTitles());
    assertEquals(d.app.getString(R.string.no_track), d.text(R.id.track_title));
    assertEquals("0:00", d.text(R.id.time_current));
    assertEquals("0:00", d.text(R.id.time_total));
    LinearLayout ad = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
    assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    assertTrue(d.app.getFileStreamPath("Audio" + id() + "_playlist.json").exists());
    assertEquals(list("LOAD", "EXPAND"), managerActions());

    d.controller.pause().stop().destroy();
    d.pump();
    d.started.clear();
    d.open();
    assertEquals(rows(), d.rowTitles());
    assertEquals(list("LOAD", "SAVE"), managerActions());

    assertTrue(d.controller.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(new ComponentName(d.app, LauncherActivity.class),
        shadowOf(d.controller.get()).getNextStartedActivity().getComponent());
  }

  private List<String> managerActions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : d.started) {
      if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
        actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }
    return actions;
  }

  @Test
  public void playsATappedTrackAndFollowsTheControls() {
    d.open();
    d.tap(asset(0));
    assertEquals(asset(0), d.text(R.id.track_title));
    assertEquals(View.VISIBLE, d.controller.get().findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, d.controller.get().findViewById(R.id.play).getVisibility());
    SeekBar seekBar = (SeekBar) d.controller.get().findViewById(R.id.seekbar);
    assertTrue(seekBar.isEnabled());
    assertEquals("1:00", d.text(R.id.time_total));
    d.wait(3500);
    assertEquals("0:03", d.text(R.id.time_current));

    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    d.pump();
    assertEquals("0:30", d.text(R.id.time_current));
    assertEquals(30000, d.player().getPosition(), 500);

    d.click(R.id.pause);
    assertEquals(View.VISIBLE, d.controller.get().findViewById(R.id.play).getVisibility());
    assertFalse(d.player().isPlaying());
    d.click(R.id.play);
    assertEquals(View.VISIBLE, d.controller.get().findViewById(R.id.pause).getVisibility());
    assertTrue(d.player().isPlaying());

    d.click(R.id.next);
    assertEquals(asset(1), d.text(R.id.track_title));
    d.click(R.id.prev);
    assertEquals(asset(0), d.text(R.id.track_title));

    d.menu(R.id.stop);
    assertEquals("0:00", d.text(R.id.time_current));
    assertEquals(View.VISIBLE, d.controller.get().findViewById(R.id.play).getVisibility());
    assertTrue(d.player().isStopped());
  }

  @Test
  public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
    d.open();
    d.click(R.id.indicator_shuffle);
    assertEquals(d.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    d.click(R.id.indicator_repeat);
    assertEquals(d.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    d.menu(R.id.repeat_mode_all);
    assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, d.player().getRepeatMode());

    d.controller.pause().stop().destroy();
    d.open();
    Menu menu = optionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    d.click(R.id.indicator_shuffle);
    assertEquals(d.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    d.click(R.id.indicator_repeat);
    assertEquals(d.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_shuffle_black_24dp, icon(R.id.indicator_shuffle));
  }

  private int icon(int id) {
    return shadowOf(((ImageView) d.controller.get().findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  Menu optionsMenu() {
    Menu menu = new MenuBuilder(d.controller.get());
    d.controller.get().onCreateOptionsMenu(menu);
    d.controller.get().onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void showsTrackInfoForAnAssetTheStreamAndAnUnreadableTrack() throws Exception {
    String[] tags = assetTags();
    d.tag(folder(), assetFile(), tags[0], tags[1], tags[2]);
    d.open();

    View info = trackInfo(asset(0));
    assertEquals(asset(0), text(info, R.id.title_text));
    assertEquals(tags[0], text(info, R.id.artist_text));
    assertEquals(tags[1], text(info, R.id.album_text));
    assertEquals(tags[2], text(info, R.id.year_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

    info = trackInfo(stream());
    assertEquals(stream() + "\n\nStub Artist - Stub Song", text(info, R.id.title_text));
    assertTrue(text(info, R.id.shoutcast_text).contains(d.app.getString(R.string.metadata_current_listeners, 3, 2)));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

    info = trackInfo(download());
    assertEquals(download(), text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
  }

  View trackInfo(String row) {
    d.longPress(row, R.string.audio_context_menu_track_info);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    View view = dialog.findViewById(R.id.scrollview);
    assertNotNull(view);
    dialog.dismiss();
    // A device prepares a managed dialog on every showDialog, Robolectric only when it creates it.
    d.controller.get().removeDialog(2);
    d.pump();
    return view;
  }

  static String text(View parent, int id) {
    TextView view = (TextView) parent.findViewById(id);
    assertEquals(View.VISIBLE, view.getVisibility());
    return view.getText().toString();
  }

  @Test
  public void setsSoundsThroughThePermissionDialogsButNotTheStream() {
    writeSettings(AppOpsManager.MODE_ERRORED);
    shadowOf(d.app.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    A screen = d.open();

    d.longPress(asset(0), R.string.audio_context_menu_ringtone);
    positive();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    positive();
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(d.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    d.pump();
    assertSound(asset(0), RingtoneManager.TYPE_RINGTONE);

    d.longPress(asset(1), R.string.audio_context_menu_notification_sound);
    assertSound(asset(1), RingtoneManager.TYPE_NOTIFICATION);
    d.longPress(asset(0), R.string.audio_context_menu_alarm_sound);
    assertSound(asset(0), RingtoneManager.TYPE_ALARM);

    d.started.clear();
    d.longPress(stream(), R.string.audio_context_menu_ringtone);
    assertEquals(d.app.getString(R.string.unable_to_set_live_stream, d.app.getString(R.string.ringtone)),
        ShadowToast.getTextOfLatestToast());
    assertNull(d.lastStarted("SetRingtoneService"));
  }

  private void writeSettings(int mode) {
    shadowOf((AppOpsManager) d.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.app.getPackageName(), mode);
  }

  private void positive() {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    d.pump();
  }

  private void assertSound(String title, int type) {
    Intent intent = d.lastStarted("SetRingtoneService");
    AudioItem item = intent.getParcelableExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_ITEM");
    assertEquals(title, item.title);
    assertEquals(folder(), intent.getStringExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_FOLDER"));
    assertEquals(type, intent.getIntExtra("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_TYPE", 0));
    d.started.clear();
  }

  @Test
  public void sharesATrackAndWhatPlays() {
    A screen = d.open();
    d.longPress(download(), R.string.audio_context_menu_share);
    assertEquals(d.app.getString(R.string.listening_to, download() + " " + ScreenDriver.HOST + "/tracks/"
        + downloadName() + ".mp3"), sent(screen));

    d.tap(asset(1));
    d.menu(R.id.share);
    assertEquals(d.app.getString(R.string.listening_to, asset(1)), sent(screen));
  }

  private static String sent(Activity screen) {
    Intent intent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    return intent.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void downloadsCancelsDeletesDownloadsAndPlaysAndResetsFromTheRow() {
    d.open();
    String uri = ScreenDriver.HOST + "/tracks/" + downloadName() + ".mp3";
    d.pick(download(), R.string.audio_context_menu_download);
    d.longPress(download(), R.string.audio_context_menu_cancel_download);
    assertEquals(CacheItem.CacheState.CANCELLED, d.cache().getCacheItem(uri).state);
    assertFalse(new File(d.cache().getCachePath(uri)).exists());

    d.longPress(download(), R.string.audio_context_menu_download);
    File file = new File(d.cache().getCachePath(uri));
    assertTrue(file.exists());
    d.longPress(download(), R.string.audio_context_menu_delete_download);
    assertFalse(file.exists());

    d.longPress(download(), R.string.audio_context_menu_download_and_play);
    assertTrue(new File(d.cache().getCachePath(uri)).exists());
    assertEquals(download(), d.text(R.id.track_title));
    assertTrue(d.player().isPlaying());

    d.wait(2000);
    assertTrue(d.player().getPosition() > 1000);
    d.longPress(download(), R.string.audio_context_menu_reset_progress);
    assertEquals(0, d.player().getPosition(), 100);
  }

  @Test
  public void refreshesWithTheSpinnerGoesToTheTrackAndKeepsStateWhenLeftOrTurned() {
    A screen = d.open();
    Menu menu = optionsMenu();
    MenuItem refresh = menu.findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    assertNotNull(MenuItemCompat.getActionView(refresh));
    d.pump();
    assertNull(MenuItemCompat.getActionView(refresh));
    assertEquals(rows(), d.rowTitles());

    d.menu(R.id.goto_current_track);
    assertEquals(d.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

    d.tap(asset(1));
    d.leaveAndReturn();
    assertEquals(asset(1), d.text(R.id.track_title));
    assertEquals(rows(), d.rowTitles());
    d.recreate();
    assertEquals(asset(1), d.text(R.id.track_title));
    assertEquals(rows(), d.rowTitles());
    assertTrue(d.player().isPlaying());
  }

  static List<String> list(String... titles) {
    return Arrays.asList(titles);
  }
}
