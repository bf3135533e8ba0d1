/*
 * Exercises AudioCacheService under Robolectric by sending it intents and listening to the local
 * broadcasts it sends back. One stub HTTP server, started once for the whole class, serves the
 * track, HTML and stream URLs. The receiver turns each broadcast into a short word such as
 * "DOWNLOADED" or "STATUS_CHANGE ERROR" and stores it in heard. It also keeps the full intent in
 * broadcasts at the same index, so a test can find a word's position and read that intent's
 * extras. All but one test first call bind, and each test then waits with host.runUntil until the
 * word it expects arrives.
 */
package com.dev.app.cheb.azzdin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Package prefix shared by every action, broadcast and extra name, for example P +
   * "extra.FROM_URI".
   */
  private static final String P = "com.dev.app.cheb.azzdin.";
  /**
   * Cache file the tests bind the service to; it is also what the save and load tests read and
   * write through getFileStreamPath.
   */
  private static final String CACHE_FILE = "audio_cache.dat";
  /**
   * Static, so every test shares one server and one port; server.url(path) gives the track URIs.
   */
  private static StubServer server;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One entry per broadcast, in arrival order; assertions search it with contains and indexOf.
   */
  private final List<String> heard = new ArrayList<>();
  /**
   * Kept index-aligned with heard, so broadcasts.get(heard.indexOf(word)) is the intent that
   * produced that word.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
      String status = intent.getStringExtra(P + "extra.STATUS");
      // Strips the prefix and appends the STATUS extra when there is one, e.g. P +
      // "AudioCache.broadcast.STATUS_CHANGE" with status CANCELLED becomes "STATUS_CHANGE
      // CANCELLED", and DOWNLOADED with no status stays "DOWNLOADED".
      heard.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()) + (status != null ? " " + status : ""));
    }
  };
  private AppHost host;
  private AudioCacheService service;

  @BeforeClass
  public static void startServer() {
    server = AppHost.startStubOnAnyPort();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void setUp() {
    // The cache registry is static: clear what an earlier test left in it.
    AudioCacheService.registerCache(CACHE_FILE, null);
    // One test merges Audio470629_cache.dat and another switches to other.dat, so both are reset
    // as well.
    AudioCacheService.registerCache("Audio470629_cache.dat", null);
    AudioCacheService.registerCache("other.dat", null);
    IntentFilter filter = new IntentFilter();
    // The receiver hears only these nine broadcast names; a word the service sends under any other
    // name never reaches heard.
    for (String action : new String[] {"STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED", "ERROR", "DOWNLOADING", "DOWNLOADED",
        "DELETED", "ALREADY_IN_CACHE"}) {
      filter.addAction(P + "AudioCache.broadcast." + action);
    }
    // An intent filter must list every category an intent carries, so this lets broadcasts tagged
    // CATEGORY_DEFAULT match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // Each test gets a new host, and tearDown destroys it; the save and load test replaces it
    // partway through.
    host = new AppHost();
    service = host.service(AudioCacheService.class);
  }

  @After
  public void tearDown() {
    host.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  // What a screen does when the cache service connects.
  private void bind() {
    service.changeFile(CACHE_FILE);
    host.runUntil(() -> heard.contains("ERROR"));  // no audio_cache.dat yet
    // Dropping that ERROR means a later heard.contains("ERROR") only sees errors from the test's
    // own request, which anHtmlAnswerIsRefused depends on.
    heard.clear();
  }

  private void start(String action, String uri) {
    // Sends the request the way a screen would, through startService, with the track URI in
    // FROM_URI; callers must then wait on heard for the outcome.
    app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
  }

  private String download(String uri) {
    start("DOWNLOAD", uri);
    // Waits only for DOWNLOADED, not SAVED, then returns the path the service chose so callers can
    // check the file afterwards.
    host.runUntil(() -> heard.contains("DOWNLOADED"));
    return service.getCachePath(uri);
  }

  @Test
  public void downloadsATrackSavesTheMapAndSendsThePlayIntent() throws Exception {
    bind();
    String uri = server.url("/tracks/song.mp3");
    // Fired by the service when autoplay is requested; it shows up as a broadcast with action
    // test.PLAY, which is checked at the end.
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
    // Handed to the service here, as the system would, so the notification is seen before the download ends.
    service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(app.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
    host.runUntil(() -> heard.contains("SAVED"));
    // DOWNLOADING must be heard before DOWNLOADED; indexOf gives the first occurrence of each.
    assertTrue(heard.indexOf("DOWNLOADING") < heard.indexOf("DOWNLOADED"));
    String path = service.getCachePath(uri);
    // The stub's song.mp3 must be written out whole: 2 * 38 * 417 = 31692 bytes.
    assertEquals(2 * 38 * 417, new File(path).length());
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
    // Reading the map back from disk shows that SAVED means the current cache file was actually
    // written.
    assertTrue(AudioCacheMap.read(app.getFileStreamPath(CACHE_FILE)).isCached(uri));
    // The first broadcast the app sent is the AUTOPLAY_INTENT.
    assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    // The service leaves the foreground once the download has finished.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aTrackAlreadyCachedIsNotFetchedAgain() {
    bind();
    String uri = server.url("/tracks/song.mp3");
    String path = download(uri);
    // Both lists are cleared together so their indexes stay aligned.
    heard.clear();
    broadcasts.clear();
    start("DOWNLOAD", uri);
    host.runUntil(() -> heard.contains("ALREADY_IN_CACHE"));
    // The ALREADY_IN_CACHE answer carries, in TO_PATH, the same path the first download produced.
    assertEquals(path, broadcasts.get(heard.indexOf("ALREADY_IN_CACHE")).getStringExtra(P + "extra.TO_PATH"));
    // After a cache hit the item is READY again rather than DOWNLOADED.
    assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    // No service start is left pending and no foreground notification remains, so the second
    // request fetched nothing.
    assertNull(shadowOf(app).peekNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void anHtmlAnswerIsRefused() {
    bind();
    // The stub answers /html with a page that the service must refuse; the test expects both a
    // STATUS_CHANGE ERROR and a plain ERROR.
    String uri = server.url("/html");
    start("DOWNLOAD", uri);
    host.runUntil(() -> heard.contains("STATUS_CHANGE ERROR"));
    assertTrue(heard.contains("ERROR"));
    assertFalse(service.isCached(uri));
    // getCachePath still gives a path for a URI that is not cached; nothing may exist there.
    assertFalse(new File(service.getCachePath(uri)).exists());
  }

  @Test
  public void aRunningDownloadIsCancelled() {
    bind();
    String uri = server.url("/stream");
    start("DOWNLOAD", uri);
    // Cancelling only after DOWNLOADING guarantees the cancel hits a transfer that is already
    // running.
    host.runUntil(() -> heard.contains("DOWNLOADING"));
    service.cancelDownload(uri);
    host.runUntil(() -> heard.contains("STATUS_CHANGE CANCELLED"));
    assertFalse(heard.contains("DOWNLOADED"));
    // The partial file is removed, not left at the cache path.
    assertFalse(new File(service.getCachePath(uri)).exists());
  }

  @Test
  public void deleteRemovesTheFile() {
    bind();
    String uri = server.url("/tracks/song.mp3");
    String path = download(uri);
    start("DELETE", uri);
    host.runUntil(() -> heard.contains("DELETED"));
    assertFalse(new File(path).exists());
    assertFalse(service.isCached(uri));
    // Deleting returns the item to READY, as a cache hit does.
    assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
  }

  @Test
  public void theCacheFileIsSavedAndLoadedBack() {
    bind();
    String uri = server.url("/tracks/song.mp3");
    // Records a progress of 42000 for the URI without downloading anything, so the map has a
    // change to save.
    service.setProgress2(uri, 42000);
    app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FILENAME", CACHE_FILE).putExtra(P + "extra.ONLY_IF_CHANGED", true));
    host.runUntil(() -> heard.contains("SAVED"));
    assertTrue(app.getFileStreamPath(CACHE_FILE).exists());
    host.destroy();
    // A new process: nothing registered, a fresh service.
    AudioCacheService.registerCache(CACHE_FILE, null);
    host = new AppHost();
    service = host.service(AudioCacheService.class);
    app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FILENAME", CACHE_FILE));
    // LOAD_CACHE puts the map into the static registry; changeFile then runs without any further
    // wait, so the 42000 must come from that registered map.
    host.runUntil(() -> AudioCacheService.lookupCache(CACHE_FILE) != null);
    service.changeFile(CACHE_FILE);
    assertEquals(42000, service.getCacheItem(uri).progress);
  }

  @Test
  public void aScreensOldCacheFileIsMergedInAndDeleted() throws Exception {
    String uri = server.url("/tracks/old.mp3");
    // An empty real file stands as the downloaded track, so the merged entry points at something
    // that exists.
    File track = new File(app.getFilesDir(), "old.mp3");
    assertTrue(track.createNewFile());
    AudioCacheMap old = new AudioCacheMap(null);
    old.setPath(uri, track.getPath());
    old.setDownloaded(uri, true);
    File oldFile = app.getFileStreamPath("Audio470629_cache.dat");
    old.write(oldFile);
    // bind only touches audio_cache.dat, so the old screen file is still on disk when the merge
    // starts.
    bind();
    service.mergeCache("Audio470629_cache.dat");
    // Waits for both the LOADED broadcast and the deletion of the old file.
    host.runUntil(() -> heard.contains("LOADED") && !oldFile.exists());
    assertTrue(service.isCached(uri));
    assertEquals(track.getPath(), service.getCachePath(uri));
    service.mergeCache("Audio470629_cache.dat");
    // With the old file gone, a second merge starts no service.
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void entriesSetWhileTheFileLoadsWinOverTheLoadedOnes() throws Exception {
    String a = server.url("/tracks/a.mp3");
    String b = server.url("/tracks/b.mp3");
    AudioCacheMap saved = new AudioCacheMap(null);
    saved.setProgress(a, 1000);
    saved.setProgress(b, 2000);
    saved.write(app.getFileStreamPath(CACHE_FILE));
    // No bind here: audio_cache.dat exists, so changeFile loads it instead of reporting ERROR.
    service.changeFile(CACHE_FILE);
    // Set before LOADED arrives; after loading, a keeps 5000 from this call while b gets 2000 from
    // the file.
    service.setProgress2(a, 5000);
    host.runUntil(() -> heard.contains("LOADED"));
    assertEquals(5000, service.getCacheItem(a).progress);
    assertEquals(2000, service.getCacheItem(b).progress);
  }

  @Test
  public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
    bind();
    String uri = server.url("/tracks/song.mp3");
    // Called directly so the download is underway before the current file changes.
    service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", uri), 0, 1);
    // Another cache file becomes current before the download ends.
    service.changeFile("other.dat");
    host.runUntil(() -> heard.contains("DOWNLOADED"));
    // The finished entry lands in audio_cache.dat on disk, while the now-current other.dat map has
    // no entry for it.
    assertTrue(AudioCacheMap.read(app.getFileStreamPath(CACHE_FILE)).isCached(uri));
    assertFalse(service.containsEntry(uri));
  }
}
