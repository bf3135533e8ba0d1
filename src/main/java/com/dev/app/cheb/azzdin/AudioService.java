package com.dev.app.cheb.azzdin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
 * The playback service the screens bind to and drive with intents. It holds the playlist being played, plays its
 * current track with a MediaPlayer (a bundled asset, the downloaded copy the cache holds, or the remote file or
 * live stream) and reports every change with a local broadcast. While a track plays, a notification leads back
 * to the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.dev.app.cheb.azzdin.audio.action.";
  private static final String EXTRA = "com.dev.app.cheb.azzdin.extra.";
  private static final String BROADCAST = "com.dev.app.cheb.azzdin.broadcast.";
  private static final String CHANNEL = "audio_playback";
  private static final int NOTIFICATION_ID = 1;

  // The service while it exists; touched on the main thread only.
  private static AudioService running;

  // Position (ms) the next prepared track starts from.
  public int startIndex;

  private Playlist playlist;
  private AudioItem loadedItem;
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  private boolean prepared;
  private boolean streaming;
  private boolean autoPlay;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private String nowPlayingText;
  private int playerType;
  private LocalBroadcastManager broadcaster;

  // A deferred PLAY waiting for its playlist to be loaded by the playlist's manager.
  private String pendingId;
  private int pendingIndex;
  private BroadcastReceiver pendingReceiver;

  /**
   * A manager has read a playlist file (worker thread): a PLAY waiting for that list plays it now, and a
   * service playing a list of the same id takes the fresh copy.
   */
  static void onPlaylistLoaded(final Playlist playlist) {
    if (playlist == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (running != null) {
          running.takePlaylist(playlist);
        }
      }
    });
  }

  /** A manager has expanded a playlist (worker thread): it is taken like a freshly loaded one. */
  static void onPlaylistExpanded(Playlist playlist) {
    onPlaylistLoaded(playlist);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
    broadcaster = LocalBroadcastManager.getInstance(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL,
          getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    clearPending();
    release();
    stopForeground(true);
    if (running == this) {
      running = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent != null) ? intent.getAction() : null;
    if (action != null) {
      playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
      if (action.equals(getPlayAction())) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if ((id != null) && ((playlist == null) || !id.equals(playlist.id))) {
          loadAndPlay(intent, id, index);
        } else {
          play(index);
        }
      } else if (action.equals(getPauseAction())) {
        pause();
      } else if (action.equals(getStopAction())) {
        stopPlayback();
      } else if (action.equals(getNextAction())) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
          play(playlist.getCurrentIndex());
        }
      } else if (action.equals(getPreviousAction())) {
        if ((playlist != null) && playlist.previous()) {
          play(playlist.getCurrentIndex());
        }
      }
    }
    return START_NOT_STICKY;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }

  public String getPreviousAction() {
    return ACTION + "PREVIOUS";
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * Hands the service a playlist; the current track plays on. A list that was playing when handed over starts
   * again by itself unless setAutoPlay(false) follows.
   */
  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    autoPlay = true;
    if ((playlist != null) && (playlist.playbackState == PlaybackState.Playing) && isStopped()) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (autoPlay && (AudioService.this.playlist == playlist) && isStopped()) {
            play(playlist.getCurrentIndex());
          }
        }
      });
    }
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public AudioItem getCurrentItem() {
    return loadedItem;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  public int getPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public void seekTo(int ms) {
    if (prepared) {
      player.seekTo(ms);
      Intent intent = broadcast("POSITION_CHANGED");
      intent.putExtra(EXTRA + "SEEK_POSITION", ms);
      broadcaster.sendBroadcast(intent);
    }
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public boolean isStreaming() {
    return streaming && (loadedItem != null);
  }

  public Playlist.RepeatMode getRepeatMode() {
    return (playlist != null) ? playlist.repeatMode : repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    this.repeatMode = repeatMode;
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * Plays track index of the playlist (its current track if index is not valid); resumes it when paused.
   */
  private void play(int index) {
    if ((playlist == null) || (playlist.size() == 0)) {
      return;
    }
    if (!playlist.isValidIndex(index)) {
      index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
    }
    playlist.setCurrentIndex(index);
    AudioItem item = playlist.getItem(index);
    if ((player != null) && AudioItem.areSame(item, loadedItem)) {
      if (isPaused()) {
        if (prepared) {
          player.start();
        }
        setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
      }
      return;
    }
    release();
    loadedItem = item;
    nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
    Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
    text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
    broadcaster.sendBroadcast(text);
    setState(PlaybackState.Preparing);
    try {
      String cached = cachedPath(item);
      if (cached != null) {
        player.setDataSource(cached);
        streaming = false;
      } else if (item.isAsset()) {
        String folder = playlist.folder;
        AssetFileDescriptor fd = getAssets().openFd(
            ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        try {
          player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
          fd.close();
        }
        streaming = false;
      } else {
        player.setDataSource(item.uri);
        streaming = true;
      }
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail(nowPlayingText);
    }
  }

  // The downloaded copy of a track, when the cache service's map holds one.
  private static String cachedPath(AudioItem item) {
    AudioCacheMap cache = AudioCacheService.lookupCache("audio_cache.dat");
    if (item.isDownloadable() && (cache != null) && cache.isCached(item.uri)) {
      String path = cache.getPath(item.uri);
      if (new File(path).isFile()) {
        return path;
      }
    }
    return null;
  }

  private void pause() {
    if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
      if (prepared) {
        player.pause();
      }
      setState(PlaybackState.Paused);
    }
  }

  private void stopPlayback() {
    release();
    setState(PlaybackState.Stopped);
    stopSelf();
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
    loadedItem = null;
  }

  private void fail(String title) {
    stopPlayback();
    sendError(title);
  }

  private void sendError(String title) {
    Intent intent = broadcast("ERROR");
    intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_service_unable_to_play, (title != null) ? title : ""));
    broadcaster.sendBroadcast(intent);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    if (startIndex > 0) {
      mp.seekTo(startIndex);
    }
    startIndex = 0;
    if (state == PlaybackState.Preparing) {
      mp.start();
      setState(PlaybackState.Playing);
    }
  }

  /**
   * At a track's end the playlist moves on by its repeat mode: the same track again, the next one, or (at the end
   * of the list with repeat off) nothing, and playback stops.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    AudioItem finished = loadedItem;
    if ((playlist == null) || !playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
      stopPlayback();
    } else if (AudioItem.areSame(playlist.getCurrentItem(), finished)) {
      mp.seekTo(0);
      mp.start();
    } else {
      play(playlist.getCurrentIndex());
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail(nowPlayingText);
    return true;
  }

  private void setState(PlaybackState state) {
    this.state = state;
    if (playlist != null) {
      playlist.playbackState = state;
    }
    Intent intent = broadcast("STATE_CHANGED");
    intent.putExtra(EXTRA + "STATE", state.name());
    intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
    broadcaster.sendBroadcast(intent);
    if (state == PlaybackState.Stopped) {
      stopForeground(true);
    } else if (state == PlaybackState.Paused) {
      stopForeground(false);
    } else {
      startForeground(NOTIFICATION_ID, buildNotification());
    }
  }

  private Intent broadcast(String name) {
    Intent intent = new Intent(BROADCAST + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  // Tapping it reopens the playing screen (the playlist id is its activity class).
  private Notification buildNotification() {
    Intent intent = new Intent();
    if ((playlist != null) && (playlist.id != null)) {
      intent.setClassName(this, playlist.id);
    }
    intent.putExtra("fromNotification", true);
    intent.putExtra("AutoPlayTrack", -1);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(nowPlayingText)
        .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
  }

  /**
   * A PLAY for a list the service does not hold (sent after a download): has the list's manager load it, then
   * plays the track once onPlaylistLoaded hands it over; the manager's NOT_LOADED or ERROR ends the wait.
   */
  private void loadAndPlay(Intent intent, String id, int index) {
    final String title = intent.getStringExtra(EXTRA + "TITLE");
    String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
    PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
    clearPending();
    if (load == null) {
      sendError(title);
      return;
    }
    pendingId = id;
    pendingIndex = index;
    if (prefix != null) {
      pendingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          clearPending();
          sendError(title);
        }
      };
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(prefix + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      broadcaster.registerReceiver(pendingReceiver, filter);
    }
    try {
      load.send();
    } catch (PendingIntent.CanceledException e) {
      clearPending();
      sendError(title);
    }
  }

  private void clearPending() {
    pendingId = null;
    if (pendingReceiver != null) {
      broadcaster.unregisterReceiver(pendingReceiver);
      pendingReceiver = null;
    }
  }

  private void takePlaylist(Playlist fresh) {
    if ((pendingId != null) && pendingId.equals(fresh.id)) {
      int index = pendingIndex;
      clearPending();
      setPlaylist(fresh);
      play(index);
    } else if ((playlist != null) && (playlist != fresh) && playlist.matches(fresh)) {
      int index = fresh.indexOf(playlist.getCurrentItem());
      if (index >= 0) {
        fresh.setCurrentIndex(index);
      }
      fresh.shuffleMode = playlist.shuffleMode;
      fresh.repeatMode = playlist.repeatMode;
      fresh.playbackState = state;
      playlist = fresh;
    }
  }
}
