package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one request at a time on a worker thread, while
 * onStartCommand runs on the main thread. Status is kept in a field and mirrored to
 * SharedPreferences so the static readers below can query it without a service instance.
 */
public class Audio470645_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.";
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so a playlist from an earlier LOAD outlives this service instance and is what a later
   * EXPAND or SAVE works on.
   */
  private static Playlist loadedPlaylist;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader storage;
  private volatile boolean cancelled;

  public Audio470645_PlaylistManager() {
    super("Audio470645_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.action.LOAD", null,
        context, Audio470645_PlaylistManager.class);
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
    // age is accepted. Without this extra the default is one day.
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context_wrapper) {
    PlaylistStatus playlist_status = readStatus(context_wrapper);
    return (playlist_status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end in a
   * save.
   */
  static boolean isLoading(ContextWrapper context_wrapper) {
    PlaylistStatus playlist_status = readStatus(context_wrapper);
    return (playlist_status == PlaylistStatus.LOADING)
        || (playlist_status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context_wrapper) {
    PlaylistStatus playlist_status = readStatus(context_wrapper);
    return (playlist_status == PlaylistStatus.SAVING)
        || (playlist_status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
   * the stored text does not match a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences data = context_wrapper.getSharedPreferences(
        "com.dev.app.cheb.azzdin.Audio470645.PlaylistManager", MODE_PRIVATE);
    if (data != null) {
      if (data.contains("STATUS")) {
        String status_saved = data.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(status_saved);
      }
    }
    return status;
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; loads and expansions are cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((storage != null) && (storage.isPending() || storage.isRunning())) {
        // Cancel loader
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      // Cancel expander
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Check intent
    if (intent == null) {
      // A null intent carries no action, so there is nothing to do.
      return;
    }

    // Get action
    final String action = intent.getAction();

    if ("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.action.LOAD".equals(action)) {
      // Update status
      setStatus(PlaylistStatus.LOADING);

      // Read filename and max age (in milliseconds), one day by default
      final String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME");
      // Default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
      final long max_age_millisecs = intent.getLongExtra(
          "com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

      // Check filename
      if ((filename == null) || ("".equals(filename))) {
        // Update status
        setStatus(PlaylistStatus.ERROR_LOADING);

        // Send broadcast
        broadcastError(filename, null);

        return;
      } // End of if

      // Load playlist
      final Playlist playlist = loadPlaylist(filename, max_age_millisecs);

      // Check if we were cancelled or the PlaylistLoader's task was cancelled or the
      // PlaylistExpander's task was cancelled
      if (cancelled || ((storage != null) && storage.isCancelled())
          || ((expander != null) && expander.isCancelled())) {
        // Update status
        setStatus(PlaylistStatus.CANCELLED_LOADING);

        // Send broadcast
        broadcastError(filename, null);

        return;
      } // End of if

      if (playlist != null) {
        // Broadcast a message that we have loaded the playlist
        if (playlist != null) {
          final Intent new_intent = new Intent();
          new_intent.setAction("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_LOADED");
          new_intent.addCategory(Intent.CATEGORY_DEFAULT);
          // Show new playlist
          setLoadedPlaylist(playlist);
          new_intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
          new_intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(new_intent);
        } // End of if
      } else {
        // Broadcast a message that we could not load the playlist
        final Intent new_intent = new Intent();
        new_intent.setAction("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Show status
        new_intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS", status.name());
        new_intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(new_intent);
      } // End of else

    } // End of if
    else if ("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.action.EXPAND".equals(action)) {
      // Update status
      setStatus(PlaylistStatus.EXPANDING);

      // Get current playlist
      final Playlist playlist = getLoadedPlaylist();

      // Check playlist
      if (playlist == null) {
        // Update status
        setStatus(PlaylistStatus.ERROR_EXPANDING);

        // Send broadcast
        broadcastError(null, null);

        return;
      } // End of if

      final String loaded_id = playlist.id;

      // Read intent
      final int files_res_id = intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titles_res_id = intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptions_res_id = intent.getIntExtra(
          "com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int track_types_res_id = intent.getIntExtra(
          "com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME");
      // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
      final boolean save_after_expanding = (!"".equals(filename)) && intent.getBooleanExtra(
          "com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      // Expand playlist
      final Playlist new_playlist = expandPlaylist(playlist, files_res_id, titles_res_id,
          descriptions_res_id, track_types_res_id);

      // Check if the PlaylistExpander's task was cancelled
      if ((expander != null) && expander.isCancelled()) {
        // Update status
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        // Send broadcast
        broadcastError(null, loaded_id);

        return;
      } // End of if

      if (new_playlist != null) {
        // Update status
        setStatus(PlaylistStatus.EXPANDED);

        // Notify the audio service
        AudioService.onPlaylistExpanded(new_playlist);

        // Broadcast a message that the playlist is done expanding
        if (new_playlist != null) {
          final Intent new_intent = new Intent();
          new_intent.setAction("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          new_intent.addCategory(Intent.CATEGORY_DEFAULT);
          // Show new playlist
          setLoadedPlaylist(new_playlist);
          new_intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID", new_playlist.id);
          broadcastManager.sendBroadcast(new_intent);
        } // End of if

        // Status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
        if (save_after_expanding) {
          savePlaylist(new_playlist, filename);
        } // End of if
      } // End of if
      else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
        // Update status
        setStatus(PlaylistStatus.ERROR_EXPANDING);

        // Send broadcast
        broadcastError(null, loaded_id);
      } // End of else
    } // End of else if
    else if ("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.action.SAVE".equals(action)) {
      // Update status
      setStatus(PlaylistStatus.SAVING);

      // Get current playlist
      final Playlist playlist = getLoadedPlaylist();

      // Read filename
      final String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME");

      // Save playlist
      savePlaylist(playlist, filename);
    } // End of else if
    else if ("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.action.CANCEL".equals(action)) {
      // Handled in onStartCommand
    } // End of else if
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // Handled here because this runs as soon as the intent is delivered, not after the request
      // that is currently running. The flag and the field handles let the worker thread notice the
      // cancel.
      if ("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.action.CANCEL".equals(action)) {
        // Set flag
        cancelled = true;

        if (storage != null) {
          // Cancel loader
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          // Cancel expander
          expander.cancel();
        }

        this.stopSelf();
      } // End of if
    } // End of if

    // The CANCEL intent is still queued here and reaches the empty branch in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null when cancelled, failed, stale, missing or unreadable; the status records which.
   * The loader is kept in a field so onStartCommand and onDestroy can cancel it.
   */
  private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
    Playlist playlist = null;

    // Load playlist
    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        // Taken before opening, so the time spent opening is not counted in the age.
        final long now = System.currentTimeMillis();
        storage.load(this, filename);
        if (storage.isCancelled() || storage.isFailed()) {
          if (storage.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          } // End of if
          return playlist;
        } // End of if

        final long age_millisecs = now - storage.timestamp;
        // A negative age means the timestamp lies in the future and is treated as stale. With one
        // day allowed, a file written 25 hours ago gives 90,000,000 > 86,400,000, so it is STALE.
        if ((max_age_millisecs > 0) && ((age_millisecs < 0) || (age_millisecs > max_age_millisecs))) {
          // Update status
          setStatus(PlaylistStatus.STALE);
        } // End of if
        else {
          playlist = storage.getPlaylist(this);
          // Update status
          setStatus(PlaylistStatus.FRESH);
          // Only a fresh playlist is passed on to AudioService.
          AudioService.onPlaylistLoaded(playlist);
        } // End of else
      } // End of try
      catch (FileNotFoundException fnfe) {
        // Update status
        setStatus(PlaylistStatus.NOT_FOUND);
      } // End of catch
      catch (IOException ioe) {
        ioe.printStackTrace();
        // Update status
        setStatus(PlaylistStatus.ERROR_LOADING);
      } // End of catch
    } // End of if

    return playlist;
  } // End of loadPlaylist

  /**
   * Only success returns early; every other path falls through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // Save playlist
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      // Update status
      setStatus(PlaylistStatus.SAVING);

      storage = new Playlist.PlaylistLoader(playlist);
      if (storage == null) {
        return;
      } // End of if
      try {
        if (false) {
          throw (IOException) null;
        } // End of if
        storage.save(this, filename);
        // Update status
        setStatus(PlaylistStatus.SAVED);

        // Broadcast a message that we have saved the playlist
        final Intent new_intent = new Intent();
        new_intent.setAction("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_SAVED");
        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
        new_intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(new_intent);
        return;
      } // End of try
      catch (IOException ioe) {
        ioe.printStackTrace();
      } // End of catch
    } // End of if

    // Update status
    setStatus(PlaylistStatus.ERROR_SAVING);

    // Send broadcast
    broadcastError(filename, null);
  } // End of savePlaylist

  private void broadcastError(final String filename, final String playlist_id) {
    // Send broadcast
    final Intent new_intent = new Intent();
    new_intent.setAction("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.ERROR");
    new_intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the current status, so setStatus must run before each broadcastError call.
    new_intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      new_intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
    } // End of if
    if (playlist_id != null) {
      new_intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
    } // End of if
    broadcastManager.sendBroadcast(new_intent);
  } // End of broadcastError

  private void setStatus(final PlaylistStatus new_status) {
    status = new_status;

    final SharedPreferences data = getSharedPreferences(
        "com.dev.app.cheb.azzdin.Audio470645.PlaylistManager", MODE_PRIVATE);
    if (data != null) {
      final SharedPreferences.Editor editor = data.edit();
      if (editor != null) {
        editor.putString("STATUS", new_status.name());
        // commit writes synchronously, so readStatus in another component sees the new value at
        // once. This blocks the calling thread.
        editor.commit();
      } // End of if
    } // End of if
  } // End of setStatus

  private Playlist expandPlaylist(final Playlist playlist, final int files_res_id,
      final int titles_res_id, final int descriptions_res_id, final int track_types_res_id) {
    Playlist new_playlist = null;

    // An expansion cancelled before it starts builds nothing and returns null.
    if (cancelled) {
      // Update status
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);

      // Send broadcast
      broadcastError(null, playlist.id);
    } // End of if
    else if (playlist != null) {
      final Resources resources = getResources();
      if (resources != null) {
        // Kept in a field so a cancel can reach it from the main thread.
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (expander != null) {
          final String[] files = resources.getStringArray(files_res_id);
          final String[] titles = resources.getStringArray(titles_res_id);
          final String[] descriptions = resources.getStringArray(descriptions_res_id);
          final String[] track_types = resources.getStringArray(track_types_res_id);
          // Copy old playlist properties
          expander.folder = playlist.folder;
          expander.author = playlist.author;
          expander.category = playlist.category;
          expander.description = playlist.description;
          expander.language = playlist.language;

          new_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
        } // End of if
      } // End of if
    } // End of else if

    return new_playlist;
  } // End of expandPlaylist
}
