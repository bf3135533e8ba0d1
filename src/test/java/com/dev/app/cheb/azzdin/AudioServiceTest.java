/*
 * Drives AudioService directly under Robolectric. Each request goes through onStartCommand, and
 * then the main looper is idled so the service's posted work finishes before the asserts.
 * ShadowMediaPlayer is told that each of the three URLs lasts 5000 ms, so finishTrack's 5001 ms
 * idle runs a track to its end. A receiver records every local broadcast the service sends, and
 * extras() picks one extra from the broadcasts of one name, in arrival order. setUp rebuilds the
 * playlist One, Two, Three (type url) before each test, and tests swap in other lists with
 * setPlaylist.
 */
package com.dev.app.cheb.azzdin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String EXTRA = "com.dev.app.cheb.azzdin.extra.";
  /**
   * These URLs never need to answer, since ShadowMediaPlayer supplies their media info.
   */
  private static final String[] FILES = { "http://localhost:8765/tracks/one.mp3",
      "http://localhost:8765/tracks/two.mp3", "http://localhost:8765/tracks/three.mp3" };

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    for (String file : FILES) {
      // MediaInfo(5000, 0) gives each track a 5000 ms duration and no preparation delay.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
        "TRACK_CHANGED", "ERROR" }) {
      filter.addAction("com.dev.app.cheb.azzdin.broadcast." + name);
    }
    // Needed so broadcasts tagged CATEGORY_DEFAULT still match the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // create() runs only onCreate; start requests are delivered by hand in send and
    // sendDeferredPlay.
    controller = Robolectric.buildService(AudioService.class).create();
    service = controller.get();
    playlist = list(FILES, new String[] { "One", "Two", "Three" }, "url");
  }

  @After
  public void tearDown() {
    controller.destroy();
  }

  /**
   * Builds a playlist owned by the Audio470629 screen and named "Test", with the same type for
   * every track and a third array of nulls.
   */
  private static Playlist list(String[] files, String[] titles, String type) {
    String[] types = new String[files.length];
    Arrays.fill(types, type);
    return new Playlist.PlaylistExpander("com.dev.app.cheb.azzdin.Audio470629", "Test")
        .addTracks(files, titles, new String[files.length], types).build();
  }

  private void send(String action, int index) {
    Intent intent = new Intent(action, null, context, AudioService.class);
    // A negative index leaves out TRACK_INDEX; next and previous pass -1.
    if (index >= 0) {
      intent.putExtra(EXTRA + "TRACK_INDEX", index);
    }
    service.onStartCommand(intent, 0, 1);
    shadowOf(getMainLooper()).idle();
  }

  private List<String> extras(String name, String extra) {
    List<String> values = new ArrayList<>();
    for (Intent intent : broadcasts) {
      // Matches on the action's last segment, so "ERROR" picks only actions ending in ".ERROR".
      if (intent.getAction().endsWith("." + name)) {
        values.add(intent.getStringExtra(EXTRA + extra));
      }
    }
    return values;
  }

  private String title() {
    return service.getCurrentItem().title;
  }

  private void finishTrack() {
    // 5001 ms is one millisecond past the 5000 ms duration, so the completion callback fires.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5001));
  }

  @Test
  public void playsABundledTrackOrTheCachedCopyOfADownloadedOne() throws IOException {
    List<DataSource> sources = new ArrayList<>();
    // Records each data source the player opens, in order: the first is the bundled asset and the
    // second should be the cached copy.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      sources.add(source);
      return new ShadowMediaPlayer.MediaInfo(5000, 0);
    });
    Playlist assets = list(new String[] { "desert_dawn.ogg" }, new String[] { "Dawn" }, "asset");
    assets.folder = "Audio470650/playlist_899867_532887_470650";
    service.setPlaylist(assets);
    send(service.getPlayAction(), 0);
    assertTrue(service.isPlaying() && !service.isStreaming());

    File copy = new File(context.getCacheDir(), "two.mp3");
    copy.createNewFile();
    AudioCacheMap cache = new AudioCacheMap(null);
    cache.setPath(FILES[1], copy.getPath());
    cache.setDownloaded(FILES[1], true);
    // The registry is static, so the finally block removes this map again whatever happens.
    AudioCacheService.registerCache("audio_cache.dat", cache);
    try {
      service.setPlaylist(playlist);
      send(service.getPlayAction(), 1);
    } finally {
      AudioCacheService.registerCache("audio_cache.dat", null);
    }
    // The second source opened is the local copy's path, not FILES[1].
    assertEquals(DataSource.toDataSource(copy.getPath()), sources.get(1));
    assertTrue(service.isPlaying() && !service.isStreaming());
  }

  @Test
  public void itsNotificationReopensThePlayingScreen() {
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 0);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    // The tap goes back to the playlist's owner, the screen passed to list().
    assertEquals("com.dev.app.cheb.azzdin.Audio470629", tap.getComponent().getClassName());
    assertTrue(tap.getBooleanExtra("fromNotification", false));
    // AutoPlayTrack is -1, so reopening from the notification starts no track.
    assertEquals(-1, tap.getIntExtra("AutoPlayTrack", 0));
  }

  @Test
  public void nextAndPreviousFollowThePlayOrderAndTheRepeatMode() {
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 2);
    // From the last track with repeat off, next stays on Three; ALL_TRACKS wraps it to One, and
    // previous from One wraps back to Three.
    send(service.getNextAction(), -1);
    assertEquals("Three", title());
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(service.getNextAction(), -1);
    assertEquals("One", title());
    send(service.getPreviousAction(), -1);
    assertEquals("Three", title());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // With shuffle on, the current track plus two nexts give three different titles, so the
    // shuffled order visits each track once.
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    Set<String> played = new HashSet<>(Arrays.asList(title()));
    send(service.getNextAction(), -1);
    played.add(title());
    send(service.getNextAction(), -1);
    played.add(title());
    assertEquals(3, played.size());
    assertTrue(service.isPlaying());
  }

  @Test
  public void movesOnAtATracksEndByTheRepeatMode() {
    service.setPlaylist(playlist);
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // Trace from Three: ONE_TRACK replays Three, ALL_TRACKS wraps to One, OFF moves to Two, next
    // goes to Three, and the end of that track stops playback.
    send(service.getPlayAction(), 2);
    finishTrack();
    assertEquals("Three", title());
    assertTrue(service.isPlaying());
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    finishTrack();
    assertEquals("One", title());
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    finishTrack();
    assertEquals("Two", title());
    send(service.getNextAction(), -1);
    finishTrack();
    assertTrue(service.isStopped());
  }

  @Test
  public void reportsAnErrorForATrackItCannotOpen() {
    playlist = list(new String[] { "missing.mp3" }, new String[] { "Missing" }, "asset");
    // No asset exists under this folder, so playback fails after preparing.
    playlist.folder = "Audio470629/none";
    service.setPlaylist(playlist);
    send(service.getPlayAction(), 0);
    // Exactly one Preparing and one Stopped state, then one error whose message names the track's
    // title.
    assertEquals(Arrays.asList("Preparing", "Stopped"), extras("STATE_CHANGED", "STATE"));
    assertEquals(Arrays.asList(context.getString(R.string.audio_service_unable_to_play, "Missing")),
        extras("ERROR", "ERROR_MESSAGE"));
  }

  /**
   * Asks for track 1 of a playlist the service does not hold. The request carries the playlist id
   * and a PendingIntent to the Audio470629_PlaylistManager LOAD action. It also carries the prefix
   * for that manager's broadcasts and a title for use if loading fails.
   */
  private void sendDeferredPlay() {
    Intent intent = new Intent("com.dev.app.cheb.azzdin.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra(EXTRA + "TRACK_INDEX", 1);
    intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
    intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "test.PlaylistManager.");
    intent.putExtra(EXTRA + "TITLE", "Two");
    intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, 7, new Intent("test.PlaylistManager.action.LOAD")
            .setClassName(context, "com.dev.app.cheb.azzdin.Audio470629_PlaylistManager"), 0));
    service.onStartCommand(intent, 0, 1);
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void aDeferredPlayHasItsPlaylistLoadedThenPlaysTheTrack() {
    sendDeferredPlay();
    // The service fires the load PendingIntent, which shows up as a started service with the LOAD
    // action.
    assertEquals("test.PlaylistManager.action.LOAD",
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    // Handing over the loaded list and idling lets the deferred play proceed with track 1, "Two".
    AudioService.onPlaylistLoaded(playlist);
    shadowOf(getMainLooper()).idle();
    assertSame(playlist, service.getPlaylist());
    assertEquals("Two", title());
    assertTrue(service.isPlaying());
  }

  @Test
  public void aDeferredPlayWhoseListCannotBeLoadedReportsAnError() {
    sendDeferredPlay();
    Intent notLoaded = new Intent("test.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    // Built from the prefix given in PLAYLIST_MANAGER_PREFIX, with the default category so the
    // service's filter matches it.
    LocalBroadcastManager.getInstance(context).sendBroadcast(notLoaded);
    shadowOf(getMainLooper()).idle();
    // The error names the title passed in the TITLE extra, since no playlist was loaded.
    assertEquals(Arrays.asList(context.getString(R.string.audio_service_unable_to_play, "Two")),
        extras("ERROR", "ERROR_MESSAGE"));
    // A list that arrives after the failure must not start playback.
    AudioService.onPlaylistLoaded(playlist);
    shadowOf(getMainLooper()).idle();
    assertTrue(service.isStopped());
  }
}
