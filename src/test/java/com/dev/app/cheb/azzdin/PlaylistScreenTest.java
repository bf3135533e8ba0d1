/*
 * An abstract Robolectric base class that drives one audio playlist screen the way a user would.
 * Each subclass only names its screen class, and the helpers build every resource name and
 * expected row from it. The helpers open the screen through the launcher list, lay out and read
 * the RecyclerView rows, and tap, long-press or use the menus. After each action they let AppHost
 * run the app's background work, either for a fixed time or until a condition holds. start()
 * brings up the stub server and AppHost and fixes how media behaves; stop() tears down the screen,
 * then the host, then the server, skipping whatever a test has already closed.
 */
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
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/*
 * The jobs of a playlist screen, tried as a new user would: the screen is opened from the launcher,
 * the app's services run (AppHost) and the stand-in server answers for the remote tracks. Each
 * screen's test names the screen; its rows come from its own track arrays (two bundled tracks, a
 * download, the live stream, then the expanded list's tracks).
 */
public abstract class PlaylistScreenTest<A extends AndromoActivity> {
  /**
   * Shared by every helper. The host and server are set in start(), and the controller is set by
   * open().
   */
  final Application app = RuntimeEnvironment.getApplication();
  AppHost host;
  /**
   * Tests that stop the server themselves set this to null, so stop() does not stop it a second
   * time.
   */
  StubServer server;
  /**
   * Stays null until open() runs, which is why stop() checks it before destroying the screen.
   */
  ActivityController<A> controller;

  /**
   * The simple name of the returned class must begin with "Audio", because id() cuts off exactly
   * those five characters.
   */
  abstract Class<A> screenClass();

  String id() {
    // For a screen class AudioX this gives "X". The same value prefixes every resource name that
    // array(), folder() and open() build.
    return screenClass().getSimpleName().substring("Audio".length());
  }

  String folder() {
    // This is the asset folder of the screen's bundled tracks. Entries in the "files" array are
    // paths relative to it.
    return "Audio" + id() + "/playlist_899867_532887_" + id();
  }

  String[] array(String name) {
    // For the name "titles" this looks up the array resource AudioX_track_titles. If no such array
    // exists, getIdentifier returns 0 and getStringArray throws Resources.NotFoundException.
    return app.getResources().getStringArray(
        app.getResources().getIdentifier("Audio" + id() + "_track_" + name, "array", app.getPackageName()));
  }

  List<String> rows() {
    // The first four titles are taken as they are. Entry 4 of the files array is a playlist, and
    // its tracks replace it in the expected rows.
    List<String> rows = new ArrayList<>(Arrays.asList(array("titles")).subList(0, 4));
    String list = array("files")[4];
    // This strips the directory and the ".m3u" suffix. For example, "lists/mix.m3u" yields "mix",
    // so the rows become "mix track 1" through "mix track 3". It assumes the entry really ends in
    // ".m3u".
    String name = list.substring(list.lastIndexOf('/') + 1, list.length() - ".m3u".length());
    // Exactly three expanded tracks are expected, so rows() always has seven entries, indices 0 to
    // 6.
    for (int i = 1; i <= 3; i++) rows.add(name + " track " + i);
    return rows;
  }

  String row(int i) {
    // Rebuilds the list from resources on every call, which keeps it safe to use inside runUntil
    // lambdas.
    return rows().get(i);
  }

  @Before
  public void start() throws InterruptedException {
    server = AppHost.startStub();
    host = new AppHost();
    // Every source the player opens reports a duration of 60000 ms and a 100 ms preparation delay,
    // which is why a playing track shows a total time of "1:00".
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
    // An asset is told by its place in the package, the same at each opening.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // Reports external storage as mounted, so the app's code that checks the storage state finds
    // it available.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @After
  public void stop() {
    // The broadcast manager outlives the test: leave no screen or service listening to it.
    if (controller != null) controller.pause().stop().destroy();
    // The host goes after the screen, so the services outlive any screen still bound to them until
    // that screen is gone.
    host.destroy();
    // This is null when a test has already stopped the server.
    if (server != null) server.stop();
  }

  /** Opens the screen as a user does: its entry in the launcher's list. */
  A open() {
    // setup() runs create, start and resume, so the launcher's list is filled before it is
    // searched.
    Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    // The first child of the launcher's content view is taken to be the ListView of screen titles.
    ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    // The title comes from the string AudioX_activity_title and must equal the list item exactly.
    String title = app.getString(app.getResources().getIdentifier(
        "Audio" + id() + "_activity_title", "string", app.getPackageName()));
    for (int i = 0; i < list.getCount(); i++) {
      // Every matching entry is clicked. If none matches, no activity is started and the next
      // lines fail on a null intent.
      if (title.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
    }
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    // Checks that the launcher routes this title to this screen class.
    assertEquals(screenClass().getName(), intent.getComponent().getClassName());
    // The screen is built from the launcher's own intent, so any extras the launcher sets reach
    // it.
    controller = Robolectric.buildActivity(screenClass(), intent).setup();
    // The row count reaches seven only once the playlist entry has been expanded, so this waits
    // for that load to finish.
    host.runUntil(() -> rowTitles().size() == rows().size());
    return controller.get();
  }

  A screen() {
    return controller.get();
  }

  <V extends View> V view(int id) {
    return screen().findViewById(id);
  }

  String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  List<String> rowTitles() {
    RecyclerView list = view(R.id.recycler);
    // RecyclerView only creates child views for the area it lays out. A fixed 480 by 4000 pixel
    // size is tall enough that all seven rows become children here.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      // Children are read in layout order, which matches adapter order because the list is never
      // scrolled.
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
    }
    return titles;
  }

  View rowView(String title) {
    RecyclerView list = view(R.id.recycler);
    // An unknown title gives an index of -1 and a null view, so callers then fail with a
    // NullPointerException.
    return list.getChildAt(rowTitles().indexOf(title));
  }

  void tap(String title) {
    rowView(title).performClick();
    // The 50 ms run lets work posted by the click happen. click() and menu() follow the same
    // pattern.
    host.run(50);
  }

  void click(int id) {
    view(id).performClick();
    host.run(50);
  }

  void menu(int id) {
    // The shadow routes the click through the screen's options-item handling.
    shadowOf(screen()).clickMenuItem(id);
    host.run(50);
  }

  /** Long-presses the row and picks its context-menu entry with this label. */
  void longPress(String title, int label) {
    // Running the host afterwards is the only thing that sets this apart from pick().
    pick(title, label);
    host.run(50);
  }

  /** The same, before the app gets on with it. */
  void pick(String title, int label) {
    ContextMenu menu;
    try {
      // ContextMenuBuilder is a hidden framework class, so it is reached by reflection and built
      // with the screen as its context.
      menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
          .getConstructor(Context.class).newInstance(screen());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    // This calls the row's context-menu creation, which lets the screen fill the menu for that
    // row.
    rowView(title).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      // Entries are matched by label text, and the first match wins. contentEquals is used because
      // menu titles are CharSequences.
      if (app.getString(label).contentEquals(menu.getItem(i).getTitle())) {
        // The handler is called directly and the host is not run. This lets a test queue several
        // choices before any of their work starts, as the two downloads and the cancel do below.
        screen().onContextItemSelected(menu.getItem(i));
        return;
      }
    }
    throw new AssertionError("no " + app.getString(label) + " for " + title);
  }

  AudioService player() {
    // Returns the running service instance, so tests can check its playback state directly.
    return host.service(AudioService.class);
  }

  @Test
  public void opensWithTheExpandedListSavedThenLoadsItAndGoesUp() {
    open();
    assertEquals(rows(), rowTitles());
    // Nothing is playing yet, so the title, both times and the disabled seek bar show the idle
    // state.
    assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("0:00", text(R.id.time_total));
    assertFalse(view(R.id.seekbar).isEnabled());
    // The ad container's first child must carry the text "Ad".
    assertEquals("Ad", ((TextView) ((LinearLayout) view(R.id.contentAdLayout)).getChildAt(0)).getText().toString());
    // getFileStreamPath points into the app's private files directory, and the test waits there
    // for the saved list to appear.
    host.runUntil(() -> app.getFileStreamPath("Audio" + id() + "_playlist.json").exists());

    // Next time the saved list is loaded: the server is no longer needed.
    controller.pause().stop().destroy();
    // The server is stopped and the field nulled, so the second open can only get its rows from
    // the saved file.
    server.stop();
    server = null;
    open();
    assertEquals(rows(), rowTitles());

    // The up button must start the launcher.
    menu(android.R.id.home);
    assertEquals(LauncherActivity.class.getName(),
        shadowOf(screen()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void playsATappedTrackAndFollowsTheControls() {
    open();
    tap(row(0));
    // Waits on the service itself rather than a fixed time, because preparation is delayed by 100
    // ms.
    host.runUntil(() -> player().isPlaying());
    host.run(100);
    assertEquals(row(0), text(R.id.track_title));
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    assertEquals(View.GONE, view(R.id.play).getVisibility());
    // "1:00" comes from the 60000 ms duration set in start().
    assertEquals("1:00", text(R.id.time_total));
    host.runUntil(() -> !"0:00".equals(text(R.id.time_current)));

    SeekBar seekBar = view(R.id.seekbar);
    assertTrue(seekBar.isEnabled());
    // Acts as a user drag to 30000 ms. The time label updates at once, but the seek reaches the
    // player only after the host runs.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    assertEquals("0:30", text(R.id.time_current));
    host.run(50);
    // A 1500 ms tolerance covers the playback that continues after the seek.
    assertEquals(30000, player().getPosition(), 1500);

    click(R.id.pause);
    assertTrue(player().isPaused());
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    click(R.id.play);
    host.runUntil(() -> player().isPlaying());
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

    // Next goes to row 1 and previous returns to row 0. This relies on shuffle being off in a
    // fresh test.
    click(R.id.next);
    host.runUntil(() -> row(1).equals(text(R.id.track_title)));
    click(R.id.prev);
    host.runUntil(() -> row(0).equals(text(R.id.track_title)));

    // The stop menu item must reset the current time to "0:00" and bring back the play button.
    menu(R.id.stop);
    host.runUntil(() -> player().isStopped());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
  }

  @Test
  public void keepsShuffleAndRepeatFromTheIndicatorsAndTheMenu() {
    open();
    click(R.id.indicator_shuffle);
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    // From off, one tap on the repeat indicator repeats the current song.
    assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
    // The menu can set all tracks directly, and the player service reports the same mode.
    menu(R.id.repeat_mode_all);
    assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

    // Fully destroying and reopening the screen checks that both modes were stored, not merely
    // held by the activity.
    controller.pause().stop().destroy();
    open();
    Menu menu = optionsMenu();
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    // From all tracks, one tap on the repeat indicator turns repeat off.
    click(R.id.indicator_repeat);
    assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_shuffle_black_24dp, icon(R.id.indicator_shuffle));
    assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    menu(R.id.shuffle_mode_on);
    assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
  }

  int icon(int id) {
    // Returns the resource id the indicator's drawable was loaded from, so icons can be compared
    // by id.
    return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
  }

  Menu optionsMenu() {
    // Builds a fresh menu on each call and runs both create and prepare, so checked states reflect
    // the modes at that moment.
    Menu menu = new MenuBuilder(screen());
    screen().onCreateOptionsMenu(menu);
    screen().onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void showsTrackInfoOfAnAssetTheStationAndWhatCannotBeRead() throws Exception {
    opensAndShowsTheAssetTags(true);
    View info = trackInfo(row(3));
    // (?s) lets \s+ cross a line break. The title text is the row name followed by the server's
    // now-playing line.
    assertTrue(shown(info, R.id.title_text).matches("(?s)" + row(3) + "\\s+Stub Artist - Stub Song"));
    // The listener counts 3 and 2 are the values the server reports.
    assertTrue(shown(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

    // With the server gone, the stream's info is reduced to its row title and the station section
    // is hidden.
    server.stop();
    server = null;
    info = trackInfo(row(3));
    assertEquals(row(3), shown(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    info = trackInfo(row(2));
    assertEquals(row(2), shown(info, R.id.title_text));
    // The download row has no tags, so its description comes from the screen's descriptions array
    // and the artist field stays hidden.
    assertEquals(array("descriptions")[2], shown(info, R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
  }

  /**
   * Gives the first bundled track artist, album and year tags (and its title as a title tag, if asked),
   * opens the screen and checks the track's info shows them.
   */
  void opensAndShowsTheAssetTags(boolean titleTag) throws IOException {
    // The tags are keyed by a DataSource built from the asset's descriptor and offset. The
    // transform in start() makes that key depend only on the offset, so it matches the source the
    // app builds when it opens the same asset.
    try (AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/" + array("files")[0])) {
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      // The title assertion below passes either way, because without a title tag the screen still
      // shows the row name.
      if (titleTag) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, row(0));
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    }
    open();
    View info = trackInfo(row(0));
    assertEquals(row(0), shown(info, R.id.title_text));
    assertEquals("Test Artist", shown(info, R.id.artist_text));
    assertEquals("Test Album", shown(info, R.id.album_text));
    assertEquals("2020", shown(info, R.id.year_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  /** The track-info dialog of a row, once it shows. */
  View trackInfo(String title) {
    longPress(title, R.string.audio_context_menu_track_info);
    // Track info is loaded in the background, so this waits until an AlertDialog is actually
    // showing.
    host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Android prepares a managed dialog each time it shows; Robolectric only when it creates it.
    ReflectionHelpers.callInstanceMethod(screen(), "onPrepareDialog", ClassParameter.from(int.class, 2),
        ClassParameter.from(Dialog.class, dialog));
    // The scroll view is taken before the dialog is dismissed, and its text stays readable
    // afterwards.
    View view = dialog.findViewById(R.id.scrollview);
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.run(50);
    return view;
  }

  static String shown(View parent, int id) {
    TextView view = (TextView) parent.findViewById(id);
    // Checking visibility means a hidden field fails the test instead of returning stale text.
    assertEquals(View.VISIBLE, view.getVisibility());
    return view.getText().toString();
  }

  @Test
  public void setsSoundsThroughThePermissionDialogsButNotTheStream() {
    // Write-settings is denied first, so setting a sound has to go through the screen's request
    // for it.
    allowWriteSettings(false);
    // With a rationale due for storage, the storage request is also preceded by a dialog. The two
    // positive answers below are for these two dialogs.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    open();
    longPress(row(3), R.string.audio_context_menu_ringtone);
    answer(DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf(screen()).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    allowWriteSettings(true);
    // The result is delivered only after the permission is allowed, as if the user had come back
    // from the settings page.
    shadowOf(screen()).receiveResult(settings, Activity.RESULT_OK, null);
    answer(DialogInterface.BUTTON_POSITIVE);
    // After storage is granted, the request for the live-stream row is refused with a toast and no
    // ringtone is set.
    grantStorage();
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
        ShadowToast.getTextOfLatestToast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
        R.string.audio_context_menu_alarm_sound};
    for (int i = 0; i < 3; i++) {
      // i % 2 picks rows 0, 1 and 0, giving ringtone from row 0, notification sound from row 1 and
      // alarm from row 0. Both permissions are already granted, so no dialogs appear.
      longPress(row(i % 2), labels[i]);
      // Copied into an effectively final local so the lambda below can use it.
      int type = types[i];
      host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
      // The sound set is the row's track.
      try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
          new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
        // The media entry behind the default sound must carry the row's title.
        assertTrue(sound.moveToFirst());
        assertEquals(row(i % 2), sound.getString(0));
      }
    }
  }

  void allowWriteSettings(boolean allowed) {
    AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // Sets the app-op for this process's uid and package. MODE_ERRORED stands for denied.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /**
   * Presses a button on the most recent dialog, then lets the app respond.
   */
  void answer(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    host.run(50);
  }

  void grantStorage() {
    // The screen's own request code is reused, so its result handler recognises the answer.
    int request = shadowOf(screen()).getLastRequestedPermission().requestCode;
    // The permission is granted in the shadow too, so later permission checks by the app also
    // pass.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen().onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.run(50);
  }

  @Test
  public void sharesATrackAndWhatPlays() {
    open();
    longPress(row(2), R.string.audio_context_menu_share);
    assertEquals(app.getString(R.string.listening_to, row(2) + " " + array("files")[2]), shared());
    tap(row(1));
    host.runUntil(() -> player().isPlaying());
    menu(R.id.share);
    assertEquals(app.getString(R.string.listening_to, row(1)), shared());
  }

  String shared() {
    // Takes the next started activity and requires it to be a plain ACTION_SEND.
    Intent intent = shadowOf(screen()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    return intent.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void downloadsPlaysCancelsResetsAndDeletesFromTheRow() {
    open();
    // The third files entry is the download row's address, and the cache service keys its entries
    // by it.
    String uri = array("files")[2];
    AudioCacheService cache = host.service(AudioCacheService.class);
    longPress(row(2), R.string.audio_context_menu_download);
    host.runUntil(() -> cache.isCached(uri));
    File file = new File(cache.getCachePath(uri));
    assertTrue(file.exists());
    // The row label switches to "downloaded" only after the screen hears of the finished download,
    // so this waits for that.
    host.runUntil(() -> app.getString(R.string.cache_state_downloaded).equals(
        ((TextView) rowView(row(2)).findViewById(R.id.row_cache_state)).getText().toString()));
    assertEquals(View.VISIBLE, rowView(row(2)).findViewById(R.id.row_cache_state).getVisibility());

    // The row menu plays the downloaded file, pauses and stops it, and plays a track.
    longPress(row(2), R.string.audio_context_menu_play_downloaded);
    host.runUntil(() -> player().isPlaying() && row(2).equals(text(R.id.track_title)));
    // The row's menu plays the cached file, not a stream.
    assertFalse(player().isStreaming());
    longPress(row(2), R.string.audio_context_menu_pause);
    host.runUntil(() -> player().isPaused());
    longPress(row(2), R.string.audio_context_menu_stop);
    host.runUntil(() -> player().isStopped());
    longPress(row(0), R.string.audio_context_menu_play);
    host.runUntil(() -> player().isPlaying() && row(0).equals(text(R.id.track_title)));

    longPress(row(2), R.string.audio_context_menu_delete_download);
    // Deleting the download removes the file from disk.
    host.runUntil(() -> !file.exists());

    // Download and play fetches the file again, starts it, and leaves it cached.
    longPress(row(2), R.string.audio_context_menu_download_and_play);
    host.runUntil(() -> player().isPlaying() && row(2).equals(text(R.id.track_title)));
    assertTrue(cache.isCached(uri));
    // Playing for 1500 ms moves the position forward, so the reset to within 500 ms of zero is a
    // real change.
    host.run(1500);
    longPress(row(2), R.string.audio_context_menu_reset_progress);
    assertEquals(0, player().getPosition(), 500);

    // While the first download runs, the second is called off.
    pick(row(4), R.string.audio_context_menu_download);
    pick(row(5), R.string.audio_context_menu_download);
    pick(row(5), R.string.audio_context_menu_cancel_download);
    // Expanded tracks are served at /tracks/<list>-<n>.mp3, so "mix track 1" becomes
    // "/tracks/mix-1.mp3". These URLs are the cache keys.
    String first = server.url("/tracks/" + row(4).replace(" track ", "-") + ".mp3");
    String second = server.url("/tracks/" + row(5).replace(" track ", "-") + ".mp3");
    // Only the second download ends as cancelled. The first one still completes.
    host.runUntil(() -> cache.getCacheItem(second).state == CacheItem.CacheState.CANCELLED);
    host.runUntil(() -> cache.isCached(first));
    assertFalse(cache.isCached(second));
  }

  @Test
  public void refreshesWithTheSpinnerGoesToTheTrackAndKeepsStateWhenLeftOrTurned() {
    open();
    Menu menu = optionsMenu();
    MenuItem refresh = menu.findItem(R.id.refresh);
    // The fresh menu's item is passed straight to the handler. While the reload runs it carries a
    // spinner as its action view, and that view is cleared when the reload ends.
    screen().onOptionsItemSelected(refresh);
    assertNotNull(MenuItemCompat.getActionView(refresh));
    host.runUntil(() -> MenuItemCompat.getActionView(refresh) == null);
    assertEquals(rows(), rowTitles());

    // With nothing playing, go-to-track only shows a toast.
    menu(R.id.goto_current_track);
    assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

    tap(row(1));
    host.runUntil(() -> player().isPlaying());
    // Leaving and returning without destroying the screen must redraw the player bar from the
    // still-running service.
    controller.pause().stop();
    host.run(100);
    controller.restart().start().resume();
    host.run(100);
    assertEquals(row(1), text(R.id.track_title));
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    // recreate() replaces the activity as a configuration change would. The rows load again while
    // playback continues in the service.
    controller.recreate();
    host.runUntil(() -> rowTitles().size() == rows().size());
    assertEquals(row(1), text(R.id.track_title));
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    assertTrue(player().isPlaying());
  }
}
