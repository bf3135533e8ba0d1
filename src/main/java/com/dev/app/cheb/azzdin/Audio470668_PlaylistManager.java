/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It stores each stage as a PlaylistStatus in SharedPreferences and reports results
 * through local broadcasts. onHandleIntent dispatches on the intent action: a load goes through
 * loadPlaylist, and an expand builds a new playlist from the current one plus string-array
 * resources, then may call savePlaylist. The last loaded or expanded playlist is kept in a static
 * field that other classes in the package can read or replace. Cancel intents are handled in
 * onStartCommand on the main thread, which cancels the active loader or expander while the worker
 * is still busy.
 */
package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470668_PlaylistManager
    extends IntentService {

  /**
   * Name of the preferences file that holds the status, so the static query helpers can read it
   * without a service instance.
   */
  private static final String PREFS = "com.dev.app.cheb.azzdin.Audio470668.PlaylistManager";

  /**
   * Action and broadcast names are built from this prefix, while extras use the separate
   * EXTRA_PREFIX; senders and receivers must use the same prefix for each.
   */
  private static final String ACTION_PREFIX = getActionPrefix();
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_PREFIX = "com.dev.app.cheb.azzdin.PlaylistManager.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * 60 * 60 * 24 * 1000 = 86,400,000 ms, a 24-hour limit used only when a load intent carries no
   * max-age extra.
   */
  private static final long MAX_AGE_MILLISECS_DEFAULT = 60 * 60 * 24 * 1000L;
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  private static final String KEY_STATUS = "STATUS";

  /**
   * Static, so it outlives this service instance; it is set after a successful load or expand, or
   * through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Held in fields, not locals, so onStartCommand and onDestroy on the main thread can cancel the
   * running operation.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  /**
   * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;

  public Audio470668_PlaylistManager() {
    // The name is passed to IntentService, which uses it for the worker thread.
    super(Audio470668_PlaylistManager.class.getSimpleName());
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so any successful load from this
   * intent counts as FRESH.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio470668_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // Returns null if the playlist could not be loaded.

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // Stored in the field before load starts so that a cancel from the main thread can reach this
    // loader.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Age is measured from the request time. Example: a timestamp 1,000 ms before now with a
        // 500 ms limit makes the playlist STALE and returns null; a timestamp in the future also
        // gives STALE when the limit is positive.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the load was cancelled, no status is set here and null is returned. onHandleIntent
        // then records the cancellation. A load that failed records ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            // The playlist loaded fine and is not too old.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here; onHandleIntent then updates currentPlaylist and
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must come before the IOException one, since FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. Stored values come only from status.name()
   * in setStatus, so valueOf gets a valid enum name.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, status.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.";
  }

  /**
   * Replaces the playlist that EXPAND uses as its base and that SAVE writes.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio470668_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException, leads
   * to ERROR_SAVING and an error broadcast. The return after the success broadcast skips that
   * path.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && !TextUtils.isEmpty(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(intent);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a getStoredStatus call made right after this returns sees
   * the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(KEY_STATUS, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure or cancellation happened;
   * filename and id are added only when known.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the stored status, so callers can check progress without holding the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStoredStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is delivered, so every send call below has a manager to use.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Skipped while status is SAVING, because then the loader field holds the saving loader rather
    // than a load.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isPending() || loader.isRunning())) {
      // Cancel playlist loading.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      // Cancel playlist expansion.
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String ACTION = intent.getAction();
      if (ACTION_LOAD.equals(ACTION)) {
        // LOADING is stored before the work starts so that isLoadingOrExpanding reports true for
        // the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
        if (!TextUtils.isEmpty(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel can show up as the flag, the loader state or the expander state; any one of
          // them turns the result into CANCELLED_LOADING.
          if (!cancelled &&
              (loader == null || !loader.isCancelled()) &&
              (expander == null || !expander.isCancelled())) {
            // A null playlist after a load that was not cancelled means loadPlaylist has already
            // stored NOT_FOUND, STALE or ERROR_LOADING; that status travels in the NOT_LOADED
            // broadcast.
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before sending so that receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // A missing or empty filename fails at once, without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else {
        final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        if (ACTION_EXPAND.equals(ACTION)) {
          setStatus(PlaylistStatus.EXPANDING);
          Playlist newPlaylist = null;
          // A snapshot of the static field, so a setCurrentPlaylist call during the expansion does
          // not change the base used here.
          Playlist oldPlaylist = currentPlaylist;
          if (oldPlaylist != null) {

            final String oldId = oldPlaylist.id;

            final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the flag is set and the filename is not the empty string. A
            // null filename passes this check, but savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
              // 'cancelled' is set by a cancel intent in onStartCommand.
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, oldPlaylist.id);
              return;
            } else if (oldPlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The expander keeps the old playlist's id and name and copies its folder, title,
                // author, description and artwork, then appends the tracks from the four resource
                // arrays.
                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                if (expander != null) {
                  String[] filenames = resources.getStringArray(filesResID);
                  String[] titles = resources.getStringArray(titlesResID);
                  String[] descriptions = resources.getStringArray(descriptionsResID);
                  String[] trackTypes = resources.getStringArray(trackTypesResID);
                  expander.folder = oldPlaylist.folder;
                  expander.title = oldPlaylist.title;
                  expander.author = oldPlaylist.author;
                  expander.description = oldPlaylist.description;
                  expander.artwork = oldPlaylist.artwork;
                  newPlaylist = expander
                      .addTracks(filenames, titles, descriptions, trackTypes)
                      .build();
                }
              }
            }
            // Checked after build, so a playlist built while a cancel arrived is thrown away and
            // the error broadcast names the old id.
            if (expander != null && expander.isCancelled()) {
              // Expansion was cancelled by cancel(), from another thread.
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, oldId);
            } else {
              if (newPlaylist != null) {
                // EXPANDED is stored and AudioService is told before the static playlist is
                // replaced and broadcast. An optional save then moves the status on to SAVING and
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = newPlaylist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                  savePlaylist(newPlaylist, filename);
                }
              } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldId);
              }
            }
          } else {
            // No current playlist to expand, so the error broadcast carries no id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        } else {
          final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
          if (ACTION_SAVE.equals(ACTION)) {
            // Saves whatever playlist is currently held in the static field; savePlaylist sets
            // SAVING again before it writes.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
          } else {
            if (ACTION_CANCEL.equals(ACTION)) {
              // Cancellation is handled in onStartCommand.
            }
          }
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String ACTION = intent.getAction();
      if (ACTION_CANCEL.equals(ACTION)) {
        cancelled = true;
        if (loader != null) {
          // Cancel playlist loading.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          // Cancel playlist expansion.
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
