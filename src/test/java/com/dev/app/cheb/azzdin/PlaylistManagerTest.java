/*
 * Runs the same tests once for each id through ParameterizedRobolectricTestRunner. The id names
 * the manager class Audio<id>_PlaylistManager, its action and broadcast prefix, and its file
 * Audio<id>_playlist.json. Requests are fed by calling onHandleIntent through reflection and then
 * idling the main looper, so queued broadcasts are delivered before the asserts; only CANCEL goes
 * through onStartCommand. The playlist a manager saves or fills sits in a static slot reached
 * through share and shared. Every test ends by checking the action and STATUS extra of the last
 * broadcast received.
 */
package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/** Each of the 14 playlist managers answering LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Extra names carry no id, unlike actions and broadcasts, which use the per-manager prefix.
   */
  private static final String EXTRA = "com.dev.app.cheb.azzdin.PlaylistManager.extra.";
  /**
   * One day in milliseconds: 24 * 60 * 60 * 1000.
   */
  private static final long DAY = 86400000L;

  /**
   * "{0}" labels each run with its id.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> managers() {
    List<Object[]> ids = new ArrayList<>();
    for (String id : "470629 470630 470634 470640 470642 470643 470644 470645 470647 470650 470651 470652 470653 470668".split(" ")) {
      ids.add(new Object[] {id});
    }
    return ids;
  }

  private final String id;
  private final String prefix;
  private final String file;
  private IntentService manager;
  private final List<Intent> received = new ArrayList<>();

  public PlaylistManagerTest(String id) {
    this.id = id;
    // For id 470629 this gives "com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.".
    this.prefix = "com.dev.app.cheb.azzdin.Audio" + id + ".PlaylistManager.";
    this.file = "Audio" + id + "_playlist.json";
  }

  @Before
  public void setUp() throws Exception {
    // Only onCreate runs here; requests never pass through the service's own handler except
    // CANCEL.
    manager = Robolectric.buildIntentService(managerClass()).create().get();
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + b);
    }
    // Lets broadcasts tagged CATEGORY_DEFAULT match the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  @After
  public void tearDown() {
    manager.onDestroy();
  }

  @Test
  public void saveThenLoadFresh() throws Exception {
    share(playlist("one.mp3", "two.mp3"));
    handle(intent("SAVE"));
    assertLast("PLAYLIST_SAVED", null);
    // Emptying the static slot means the LOAD below must rebuild the list from the saved file.
    share(null);

    handle(intent("LOAD"));
    assertLast("PLAYLIST_LOADED", null);
    // The loaded broadcast carries the id of the list that was saved, "list-" + id.
    assertEquals("list-" + id, received.get(received.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("two.mp3", shared().getItem(1).uri);
  }

  @Test
  public void loadMissingIsNotFound() throws Exception {
    handle(intent("LOAD"));
    // No file has been saved yet, so loading reports NOT_FOUND.
    assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
  }

  @Test
  public void loadOldOrFutureFileIsStale() throws Exception {
    share(playlist("one.mp3"));
    handle(intent("SAVE"));
    // Two days old and one day ahead both fall outside the one-day MAX_AGE_MILLISECS, so a future
    // timestamp counts as STALE too.
    for (long timestamp : new long[] {System.currentTimeMillis() - 2 * DAY, System.currentTimeMillis() + DAY}) {
      File saved = manager.getFileStreamPath(file);
      String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
      // Rewrites the saved "timestamp" number in place, tolerating any spaces after the colon.
      Files.write(saved.toPath(), json.replaceAll("\"timestamp\": *\\d+", "\"timestamp\": " + timestamp).getBytes(StandardCharsets.UTF_8));
      handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
      assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }
    // The load intent the manager builds (createLoadIntent) sends a max age of 0: no age check.
    handle((Intent) staticMethod(Intent.class, Context.class, String.class).invoke(null, manager, file));
    assertLast("PLAYLIST_LOADED", null);
  }

  /** Expands the shared playlist from a files array (also its titles and descriptions) and a types array. */
  private void expand(int files, int types) throws Exception {
    // The seed gets id "list-" + id so the PLAYLIST_EXPANDED id can be checked.
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(manager);
    seed.id = "list-" + id;
    share(seed.build());
    // One array serves as files, titles and descriptions, so every track takes the same string for
    // all three.
    handle(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", files)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", files).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
  }

  @Test
  public void expandBuildsFromTheArraysAndSaves() throws Exception {
    // A platform string array whose entries stand in as file names and track types.
    int array = android.R.array.emailAddressTypes;
    // The player holds a one-track list with the same id as the one being expanded.
    AudioService player = Robolectric.buildService(AudioService.class).create().get();
    player.setPlaylist(playlist("one.mp3"));
    expand(array, array);

    // The first broadcast is EXPANDED and the last is SAVED, because SAVE_AFTER_EXPANDING is set.
    assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
    assertEquals("list-" + id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertLast("PLAYLIST_SAVED", null);
    // One track per array entry.
    assertEquals(manager.getResources().getStringArray(array).length, shared().size());
    assertTrue(manager.getFileStreamPath(file).exists());
    // A player holding the list takes the expanded one.
    assertEquals(shared().size(), player.getPlaylist().size());
    player.onDestroy();
  }

  @Test
  public void cancelBeforeExpandReportsOnlyTheCancel() throws Exception {
    manager.onStartCommand(intent("CANCEL"), 0, 1);
    expand(android.R.array.emailAddressTypes, android.R.array.emailAddressTypes);
    // The expand that follows the CANCEL ends with CANCELLED_EXPANDING.
    assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
  }

  @Test
  public void expandFailsOnAListThatCannotBeFetched() throws Exception {
    // The fifth track type is a remote list; its entry here, a phone type's name, is no URL.
    expand(android.R.array.phoneTypes, R.array.Audio470629_track_types);
    assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
  }

  @Test
  public void expandWithoutSharedPlaylistFails() throws Exception {
    share(null);
    // With no shared list, EXPAND fails even before any resource extras are needed.
    handle(intent("EXPAND"));
    assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
  }

  @Test
  public void saveWithoutPlaylistOrNameFails() throws Exception {
    share(null);
    handle(intent("SAVE"));
    assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
    share(playlist("one.mp3"));
    // First there is no playlist; then there is one but the FILENAME is empty. Both must fail, and
    // nothing may be written to the default file.
    handle(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
    assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
    assertTrue(!manager.getFileStreamPath(file).exists());
  }

  @Test
  public void cancelStopsTheNextLoad() throws Exception {
    share(playlist("one.mp3"));
    handle(intent("SAVE"));
    // A CANCEL sent after the save makes the next LOAD answer CANCELLED_LOADING instead of loading
    // the file.
    manager.onStartCommand(intent("CANCEL"), 0, 1);
    handle(intent("LOAD"));
    assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
  }

  private Playlist playlist(String... uris) throws Exception {
    // The id is "list-" + id and the name is "List " + id; the URIs also fill the titles and the
    // third array, and every track is an asset.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-" + id, "List " + id);
    String[] types = new String[uris.length];
    Arrays.fill(types, "asset");
    return expander.addTracks(uris, uris, uris, types).build();
  }

  private Intent intent(String action) {
    // Every request targets the manager class explicitly and carries its default file name in
    // FILENAME.
    return new Intent(prefix + "action." + action, null, manager, manager.getClass()).putExtra(EXTRA + "FILENAME", file);
  }

  private void handle(Intent intent) throws Exception {
    // getDeclaredMethod looks only on the manager class itself, so onHandleIntent must be declared
    // there; setAccessible is needed because it is protected.
    Method onHandleIntent = managerClass().getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(manager, intent);
    // Idling delivers the broadcasts that LocalBroadcastManager queued on the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void assertLast(String broadcast, PlaylistStatus status) {
    Intent last = received.get(received.size() - 1);
    assertEquals(prefix + "broadcast." + broadcast, last.getAction());
    // A null status expects no STATUS extra at all.
    assertEquals(status == null ? null : status.name(), last.getStringExtra(EXTRA + "STATUS"));
  }

  @SuppressWarnings("unchecked")
  private Class<? extends IntentService> managerClass() throws ClassNotFoundException {
    return (Class<? extends IntentService>) Class.forName("com.dev.app.cheb.azzdin.Audio" + id + "_PlaylistManager");
  }

  // The static API goes by several names: found by signature.
  private void share(Playlist playlist) throws Exception {
    // Finds the static void method taking one Playlist and passes the list, or null to clear the
    // slot.
    staticMethod(void.class, Playlist.class).invoke(null, playlist);
  }

  private Playlist shared() throws Exception {
    // Finds the static no-argument method returning Playlist.
    return (Playlist) staticMethod(Playlist.class).invoke(null);
  }

  private Method staticMethod(Class<?> returns, Class<?>... parameters) throws Exception {
    for (Method method : managerClass().getDeclaredMethods()) {
      if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
          && Arrays.equals(method.getParameterTypes(), parameters) && !method.isSynthetic()) {
        method.setAccessible(true);
        return method;
      }
    }
    throw new NoSuchMethodException(returns + " accessor");
  }
}
