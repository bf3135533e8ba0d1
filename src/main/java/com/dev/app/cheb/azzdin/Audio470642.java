/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService through start-service
 * intents. Playback state comes back through local broadcasts and updates the play/pause buttons,
 * seek bar, time labels and title. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved by Audio470642_PlaylistManager, whose broadcasts replace the
 * `playlist` field and push it into the service. A bound AudioCacheService tracks per-track
 * download state, and a background CacheUpdateTask reconciles that state after binding or reload.
 * Context menu items set a track as a system sound once permissions are granted, share text, or
 * fetch track details into a dialog. Services and receivers are bound in onStart and released in
 * onStop, so they are only live while the activity is started.
 */
package com.dev.app.cheb.azzdin;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its adapter's item click and
 * context menu listener. `playlist` is the list shown here, which may or may not be the list the
 * service is playing; isPlaylistPlaying compares the two, and most UI updates depend on that
 * result.
 */
public class Audio470642 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  /**
   * Keys for the saved instance Bundle. Each is written in onSaveInstanceState and read back in
   * onCreate, so renaming one drops that piece of state when the activity is recreated.
   */
  private static final String LAST_BAD_7_HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";

  /**
   * Extra names read from the launching intent, and only on a fresh start (no saved state), so
   * recreation does not replay the autoplay request.
   */
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String FROM_NOTIFICATION = "fromNotification";
  /**
   * Keys in the file returned by the no-argument getPreferences(). The stored values are enum
   * names, parsed back with valueOf in getShuffleMode and getRepeatMode.
   */
  private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

  /**
   * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing the "getting
   * info" progress dialog is what starts the metadata fetch.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids. The item id of each entry is the track index. The ringtone,
   * notification and alarm ids also serve as pendingRequestCode values and runtime permission
   * request codes, and onRequestPermissionsResult maps them back to RingtoneManager types. The
   * menu built here adds only the track info, ringtone, notification, alarm and share groups; the
   * rest are handled in onContextItemSelected when an item carries them.
   */
  private static final int CONTEXT_GROUP_RINGTONE = 1;
  private static final int CONTEXT_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_GROUP_ALARM = 3;
  private static final int CONTEXT_GROUP_SHARE = 4;
  private static final int CONTEXT_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_GROUP_CACHE = 11;
  private static final int CONTEXT_GROUP_CACHE_START_DOWNLOAD = 12;
  private static final int CONTEXT_GROUP_CACHE_CANCEL = 13;
  private static final int CONTEXT_GROUP_SELECT = 14;
  private static final int CONTEXT_GROUP_RESUME = 15;
  private static final int CONTEXT_GROUP_PAUSE = 16;
  private static final int CONTEXT_GROUP_STOP = 17;
  private static final int CONTEXT_GROUP_RESTART = 18;
  private static final int CONTEXT_GROUP_CACHE_DELETE = 19;

  /**
   * Request code for the system write-settings screen, matched in onActivityResult. It differs
   * from the group ids 1 to 3, which are used as codes for the storage permission request.
   */
  private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

  /**
   * Static helper that answers isParentReachable for this activity.
   */
  private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
  private static boolean loggingEnabled = true;

  /**
   * Last text given to setTrackTitle. It is compared with the no_track string to decide whether a
   * title may be overwritten or cleared, and it is kept across recreation.
   */
  private String statusText;
  /**
   * Label id used for the fallback share text. It stays -1 until onCreate fills in the default
   * label.
   */
  int appId = -1;

  /**
   * Receives the HtmlFetchTask result for a live stream's details. On error the stream URL goes
   * into lastBadHtml, so hasNewHtml rejects that URL and the next request for the same stream
   * skips the fetch.
   */
  public class HtmlFetchListener7 implements HtmlFetchTask.ResultListener {
    public AudioItem item;

    public HtmlFetchListener7(AudioItem item) {
      super();
      this.item = item;
    }

    @Override
    public void onError(String url, int code) {
      // The work is posted to the activity's handler so dialog removal and field changes run on
      // the thread that created the handler.
      if (handler != null) {
        // Copied to a final local so the anonymous Runnable captures the listener's item.
        final AudioItem item = this.item;
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            pendingItem = null;
            infoTask = null;
            lastBadHtml = item.uri;
          }
        });
      }
    }

    @Override
    public void onResult(ShoutcastInfo info) {
      // Only a non-empty result opens the details dialog through showTrackInfo.
      if (info != ShoutcastInfo.empty()) showTrackInfo(item, info, null);
    }
  }

  /**
   * Receives tag data for a non-stream track from AssetMetadataTask or UrlMetadataTask, which
   * onPrepareDialog starts.
   */
  public class MetadataListener7 implements TrackInfoCallback {
    protected AudioItem item;

    public MetadataListener7(AudioItem item) {
      super();
      this.item = item;
    }

    /**
     * Closes the progress dialog, shows the message, and clears pendingItem and infoTask. This
     * lets the next request start fresh and keeps onSaveInstanceState from saving a finished
     * request.
     */
    public void onMetadataTaskError(TrackInfoTask task, final String message) {
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            showToast(message);
            pendingItem = null;
            infoTask = null;
          }
        });
      }
    }

    @Override
    public void onTrackInfo(final TrackInfo result) {
      // A null result takes the error path with a generic message instead of opening an empty
      // dialog.
      if (result == null) {
        onMetadataTaskError(infoTask, getString(R.string.unable_to_get_track_info));
        return;
      }
      // Passing the empty ShoutcastInfo makes showTrackInfo fill only the title, the tag fields
      // and the description.
      showTrackInfo(item, ShoutcastInfo.empty(), result);
    }
  }

  /**
   * Runs on an AsyncTask worker thread. It reconciles the cache service's entries for every
   * playlist item with the files on disk and the live playback state. It returns a Boolean that
   * says whether any entry changed, and onPostExecute redraws the list only in that case.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio470642 activity;

    CacheUpdateTask(Audio470642 activity) {
      this.activity = activity;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean dataChanged = false;
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      AudioCacheService cacheService = activity.cacheService;
      boolean isCurrentPlaylist;
      AudioItem item = null;
      AudioItem current = null;
      if (playlist != null && cacheService != null) {
        // When caching is enabled, a downloaded entry whose file still exists keeps its downloaded
        // flag; otherwise the flag is cleared. Auto-download decides whether queued entries are
        // started here.
        boolean keepCachedOnDelete = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (audioService != null) {
          // An item can be the current track only when the service plays a matching playlist.
          // Otherwise `current` is AudioItem.empty(), and every item is compared against that
          // placeholder.
          isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
          if (isCurrentPlaylist) {
            current = audioService.getCurrentItem();
          }
          else {
            current = AudioItem.empty();
          }
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            // Checked for each item so that cancel(true) from onStop ends the loop early.
            if (isCancelled()) break;
            item = playlist.getItem(i);
            if (item == null) continue;
            String url = item.uri;
            boolean isCurrent = item.isSameAs(current);
            if (cacheService.containsEntry(url)) {
              CacheItem cacheItem = cacheService.getCacheItem(url);
              // Downloaded flag set: keep it only if caching is on and the file at
              // getCachePath(path) exists. For example, if the file was removed,
              // setDownloaded(url, false) runs and the list is redrawn.
              if (cacheItem.downloaded) {
                boolean keepCache = false;
                if (keepCachedOnDelete && cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                  File f = new File(cacheService.getCachePath(cacheItem.path));
                  if (f.exists()) {
                    keepCache = true;
                  }
                }
                if (!keepCache) {
                  cacheService.setDownloaded(url, false);
                  dataChanged = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean keepCache = false;
                if (keepCachedOnDelete && cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                  File f = new File(cacheService.getCachePath(cacheItem.path));
                  if (f.exists()) {
                    keepCache = true;
                  }
                }
                if (keepCache) {
                  cacheService.setDownloaded(url, true);
                }
                else {
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                dataChanged = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // A queued entry starts downloading only with auto-download on and only for
              // downloadable, non-live items. A PLAYING or STREAMING entry that is not the
              // service's current track is marked STOPPED.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                  cacheService.startDownload(item.uri);
                }
              }
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                if (!isCurrentPlaylist || !isCurrent) {
                  cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                }
              }
            }
            // The current track's status is then copied from the service: STREAMING or PLAYING
            // while it plays, PAUSED while paused. A stopped service leaves the status as it is.
            if (isCurrentPlaylist && isCurrent) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  dataChanged = true;
                }
                else {
                  cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  dataChanged = true;
                }
              }
              else if (audioService.isPaused()) {
                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                dataChanged = true;
              }
            }
          }
        }
        else {
          // With no audio service only the downloaded-flag reconciliation runs, with no
          // auto-download and no play-state changes. The `continue` statements skip setting
          // dataChanged. For example, a downloaded entry whose file still exists with caching on
          // is left alone and not counted.
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) break;
            item = playlist.getItem(i);
            if (item == null) continue;
            String url = item.uri;
            if (cacheService.containsEntry(url)) {
              CacheItem cacheItem = cacheService.getCacheItem(url);
              if (cacheItem.downloaded) {
                boolean keepCache = false;
                if (keepCachedOnDelete && cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                  File f = new File(cacheService.getCachePath(cacheItem.path));
                  if (f.exists()) {
                    keepCache = true;
                  }
                }
                if (!keepCache) {
                  cacheService.setDownloaded(url, false);
                }
                else {
                  continue;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean keepCache = false;
                if (keepCachedOnDelete && cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                  File f = new File(cacheService.getCachePath(cacheItem.path));
                  if (f.exists()) {
                    keepCache = true;
                  }
                }
                if (keepCache) {
                  cacheService.setDownloaded(url, true);
                }
                else {
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
              }
              else {
                continue;
              }
              dataChanged = true;
            }
          }
        }
      }
      else {
        if (playlist != null) {
          if (cacheService != null) {
          }
        }
      }
      // Boxed so it fits the raw AsyncTask Object result; onPostExecute unboxes it.
      return new Boolean(dataChanged);
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(Object o) {
      boolean dataChanged = (Boolean)o;
      // A cancelled task, an unchanged cache or a missing list view means no redraw.
      if (!isCancelled() && dataChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Registered with LocalBroadcastManager in onStart and unregistered in onStop. Every broadcast
   * is ignored while the service holds a different playlist, so playback of another list never
   * moves these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) return;

      if ("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.STATE");
        intent.getIntExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
        // The extra must be the exact name of a PlaybackState constant. Enum.valueOf throws
        // IllegalArgumentException for any other name and NullPointerException when the extra is
        // missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Stopped:
            // onStop clears seekBar, so it is looked up again here before being reset.
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // The title is blanked only when real text is showing, so the no_track placeholder
            // stays in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Preparing counts as playing for the buttons, so pause shows while the track loads;
          // position and time restart at zero.
          case Preparing:
            // update the current track
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // updateControls reads the now-known duration and position and schedules
          // progressUpdater.
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          // While paused the current-time label blinks until stopTimeBlink is called on the next
          // state change.
          case Paused:
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              timeBlinker.start();
            }
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so they reflect the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position updates are applied only after seekBar has been found; the extra defaults to
          // 0.
          int position = intent.getIntExtra("com.dev.app.cheb.azzdin.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track string. When the service is stopped and a real title is
        // showing, the title is cleared instead. For example, a stopped service sending "Song"
        // while statusText is "Song" results in an empty title.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED".equals(action)) {

      }
      else if ("com.dev.app.cheb.azzdin.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE");
        // A null message is ignored, so the current title stays.
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the replies to the LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
   * and savePlaylist. The playlist itself does not travel in the intent; it is read from
   * Audio470642_PlaylistManager.getCurrentPlaylist().
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed from the old `playlist` before it is replaced. It is true when the service has
        // no playlist or holds one matching the old list, so playback of some other list is not
        // replaced.
        boolean updateService = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // save modes because they may be lost below
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio470642_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          // updateServicePlaylist tries to keep the service's current track selected in the new
          // list. After that the list is redrawn and the cache is reconciled if the cache service
          // is bound.
          updateServicePlaylist(playlist);
          refreshList();
          if (cacheBound) startCacheUpdate();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded playlist is saved back through the manager. The expanded case below skips
          // this because expandPlaylist already asks the manager to save after expanding.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            // startIndex is reset to 0 every time this activity hands the service a playlist, as
            // in onClick, playTrack and the service connection.
            audioService.startIndex = 0;
          }
          updateControls();
          // updateControls does not start blinking, so a paused session on this playlist restarts
          // it here.
          if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (timeBlinker != null) {
              timeBlinker.start();
            }
          }
        }
      }
      else if ("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // ask playlist manager to expand the playlist
        expandPlaylist();
      }
      else if ("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // save modes because they may be lost below
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio470642_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          updateServicePlaylist(playlist);
          refreshList();
          if (cacheBound) startCacheUpdate();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh spinner is stopped after an expansion whether or not a playlist arrived.
        hideRefreshAction();
      }
      else if ("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      }
      else if ("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The extra must be a PlaylistStatus constant name; valueOf throws for any other string.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              // Only an expansion error stops the spinner; load and save errors leave the screen
              // unchanged.
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Obtained in onCreate. Every receiver here is registered with it rather than with the system,
   * so only broadcasts sent inside the app through the same manager arrive.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The most recently started reconcile task; onStop cancels it.
   */
  private CacheUpdateTask cacheTask;
  /**
   * Each receiver field is non-null exactly while its receiver is registered. onStart registers
   * when the field is null, and onStop unregisters and nulls it.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * The list shown here. onServiceConnected may swap it for the service's own instance when the
   * two match, so that both share one current index and order.
   */
  private Playlist playlist;
  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
   * null.
   */
  private AudioService audioService;
  /**
   * Set on cache connect and cleared on disconnect. When it is null, cache actions fall back to
   * startService intents.
   */
  private AudioCacheService cacheService;
  /**
   * Track index from the AUTO_PLAY_TRACK extra, with -1 meaning none. It is consumed by
   * refreshList or onServiceConnected, whichever first has both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  /**
   * When true, track 0 is played once the playlist and the service are both available; it is
   * cleared as soon as that check runs.
   */
  private boolean autoPlayPending;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
   * it.
   */
  private boolean startProgressWhenReady;
  private TextView trackTitleView;
  /**
   * Whether the refresh item stays in the options menu. It is true only for an expandable playlist
   * and is kept across recreation.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private AudioCacheApi pendingCacheInfo;
  /**
   * Holds bindService's return value from onStart and is set again on connect, so onStop unbinds
   * only when a bind was accepted.
   */
  private boolean cacheBound;
  /**
   * The sound type (a context group id) and the track index waiting on a permission step. Both are
   * -1 when nothing is pending. They carry the request across the settings screen or the
   * permission dialog.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Tints for the controls and indicators. They hold initial values until applyTheme sets them
   * from the toolbar theme or the swatch color.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  private int toolbarColor;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * A single Toast reused by showToast, so a new message replaces the visible one instead of
   * queuing behind it.
   */
  private Toast toast = null;
  /**
   * bindRequested is set when a bind is issued and serviceBound when it connects. onStop unbinds
   * if either is set, which also releases a bind that never connected.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These switches decide which context menu entries and share actions are offered.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean allowShareAction = true;
  private MenuItem refreshMenuItem;
  private boolean retainingInstance;
  /**
   * Flipped on each blink tick to alternate the label's visibility.
   */
  private boolean blinkState = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built the activity.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder wraps a reference to the service; get() may yield null, which the null checks
      // below handle.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      updateControls();
      if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (timeBlinker != null) {
          timeBlinker.start();
        }
      }

      // Reconciles the two lists. If the service already holds a non-empty playlist matching this
      // one, the activity adopts the service's instance. If the service has none, or an empty one,
      // it receives this list. A different non-empty service list is left in place.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A pending autoplay request is consumed here if refreshList ran before the service was
        // available.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Indicators are refreshed here because modes may come from the service when the preferences
      // are unavailable.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // The service is switched to the shared cache file first. Then entries from this activity's
      // older file are merged in, and the playlist's cache states are reconciled.
      cacheService.changeFile("audio_cache.dat");
      String oldFile = "Audio470642_cache.dat";
      cacheService.mergeCache(oldFile);
      startCacheUpdate();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clearing cacheService makes cache actions fall back to startService intents until the
      // service binds again.
      cacheBound = false;
      pendingCacheInfo = null;
      cacheService = null;
    }
  };

  /**
   * Each tick toggles the current-time label between visible and invisible; stopTimeBlink stops
   * the ticks and forces the label visible.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Repeats every 1000 ms only while the service reports it is playing, so it stops on its own
   * after a pause or stop. A position of -1 means unknown and is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * URL of the last stream whose detail fetch failed. hasNewHtml compares against it, and it is
   * kept across recreation.
   */
  private volatile String lastBadHtml;

  /**
   * The running detail fetch. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared when a result or error arrives.
   */
  private TrackInfoTask infoTask;

  /**
   * Contents of the track details dialog. showTrackInfo fills them, onPrepareDialog draws them,
   * and the Bundle keeps them so a recreated dialog shows the same text. Null or empty sections
   * are hidden.
   */
  private String trackInfoTitle;
  private String trackInfoAlbum;
  private String trackInfoArtist;
  private String trackInfoYear;
  private String trackInfoShoutcast;
  private String trackInfoDescription;
  /**
   * Scroll offset of the details text. It is captured on save and reapplied by a posted scrollTo
   * when the dialog is prepared again.
   */
  int trackInfoScrollY;
  private View trackInfoView;
  boolean showingTrackInfo;
  /**
   * The item whose details are being fetched. While it is non-null, preparing the progress dialog
   * starts a fetch for it; it is saved as a Parcelable so the fetch restarts after recreation.
   */
  AudioItem pendingItem;

  /**
   * Below API 23 (M) there is no runtime write-settings grant, so the answer is always true there.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE reports no
   * cellular phone.
   */
  private boolean hasCellularPhone() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Stores the request, then asks the user before opening the system write-settings page for this
   * package. The result comes back in onActivityResult, which continues with
   * checkPermissionAndSetSound. Any other button or a cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int setType, int trackIndex) {
    pendingRequestCode = setType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" URI to open the page for one
                    // app.
                    myIntent.setData(Uri.parse("package:com.dev.app.cheb.azzdin"));
                    startActivityForResult(myIntent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_NEUTRAL:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Builds the share text from the item's tags. For example, title "Song", artist "A", no album
   * and year "2001" give "Song (A, 2001)". A remote item also gets " " plus its URI. With no title
   * only the URI is used. The result is always wrapped by the listening_to format string.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else {
            if (hasAlbum) {
              title += album;
              if (hasYear) {
                title += ", " + year;
              }
            }
            else if (hasYear) {
              title += year;
            }
          }
          title += ")";
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }
        text = title;
      }
      else {
        if (item.uri != null && item.uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one listener, which tells them apart by the `which` argument.
    Dialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
    dialog.show();
  }

  /**
   * Shows an indeterminate progress view in place of the refresh icon. If the menu does not exist
   * yet, the request is deferred through startProgressWhenReady.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else {
      // if the menu is still being created, start the progress once it is created
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears any deferred request so a later menu creation does not show the spinner.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Produces "audio_event" from a fixed word and suffix.
   */
  static private String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }


  /**
   * Applies the mode to this list and to the service's list, updates the indicator, persists the
   * choice and optionally shows a toast. Switching to SHUFFLE reorders this list at once.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only when there is no local list or hasSameOrder
        // reports a different order, so a list already in the new order is not shuffled again.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Persisted so getShuffleMode returns it. commit() writes synchronously before the toast
        // shows.
        editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and applies the active tint. Any other mode falls into
   * SEQUENTIAL, which resets the drawable and uses the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int color;
      switch (shuffleMode) {
        case SHUFFLE:
          color = activeColor;
          break;
        default:
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The mode goes to the service, to this list and to the preferences. The service call comes
   * first so playback follows the new mode even when no local list exists.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_PREF, repeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat icon.
   * Only OFF uses the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int color;
      switch (repeatMode) {
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio470642.this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * statusText is recorded even when the view cannot be found, so the text survives until the view
   * exists.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The time views are looked up lazily because the control bar is inflated from a stub and onStop
   * clears the cached references.
   */
  private void setCurrentTime(String string) {
    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(string);
    }
  }

  private void setTotalTime(String string) {
    if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setText(string);
    }
  }

  /**
   * Refreshes the controls from the service when it holds this playlist, and otherwise resets them
   * to the no-track state. seekBar is looked up on every call because onStop clears it, and the
   * change listener is replaced each time.
   */
  private void updateControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when none is shown or the placeholder is, so a specific
          // message such as an error stays.
          if (trackTitleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String position;
          int positionInt = audioService.getPosition();
          // Position and duration of -1 mean unknown and show 0:00. Only a playing service gets
          // progressUpdater scheduled one second later.
          if (positionInt != -1) {
            seekBar.setProgress(positionInt);
            position = TimeFormatter.format(positionInt);
          }
          else {
            seekBar.setProgress(0);
            position = "0:00";
          }
          setCurrentTime(position);
          String total;
          int durationInt = audioService.getDuration();
          if (durationInt != -1) {
            total = TimeFormatter.format(durationInt);
          }
          else {
            total = "0:00";
          }
          setTotalTime(total);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while this list is the one playing; programmatic
            // setProgress calls do not.
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {

          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();

        // make sure track items update
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing and when the service
   * holds this list.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stops the blink and forces the label visible so it is never left hidden mid-blink.
   */
  private void stopTimeBlink() {
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the track index, which onContextItemSelected reads back. Track info
   * needs a real item, and the ringtone entry appears only on a device with a phone radio.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (allowRingtone && hasCellularPhone()) {
        menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (allowNotificationSound) {
        menu.add(CONTEXT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarmSound) {
        menu.add(CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShare) {
        menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return "" + getString(R.string.Audio470642_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the write-settings page the sound request continues if the grant was given
    // and a request is pending; otherwise the pending state is cleared.
    if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the service this playlist and starts playback at the list's current index through
   * startService, so the service keeps running beyond the binding. Prev and next go to the service
   * only while it plays this list; otherwise they just move the local current index and redraw the
   * rows.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // With no playlist the index falls back to 0.
        intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      // A tap toggles between the two shuffle modes and shows a toast naming the new state.
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // A tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * The item id is the track index set in onCreateItemContextMenu; -1 means no index and goes to
   * the base class. Every listed group returns true, either directly or through the break and the
   * final return, so only unknown groups reach the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int pos = item.getItemId();
    if (pos == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case CONTEXT_GROUP_RINGTONE:
        if (allowRingtone) {
          // On API 23 and later, setting a system sound needs the write-settings grant first.
          // Without it the user is sent to the settings page, and the storage permission check
          // follows afterwards.
          if (canWriteSettings()) {
            checkPermissionAndSetSound(CONTEXT_GROUP_RINGTONE, pos);
          }
          else {
            requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, pos);
          }
          return true;
        }
        break;
      case CONTEXT_GROUP_NOTIFICATION:
        if (allowNotificationSound) {
          if (canWriteSettings()) {
            checkPermissionAndSetSound(CONTEXT_GROUP_NOTIFICATION, pos);
          }
          else {
            requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, pos);
          }
          return true;
        }
        break;
      case CONTEXT_GROUP_ALARM:
        if (allowAlarmSound) {
          if (canWriteSettings()) {
            checkPermissionAndSetSound(CONTEXT_GROUP_ALARM, pos);
          }
          else {
            requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, pos);
          }
          return true;
        }
        break;
      case CONTEXT_GROUP_SHARE:
        Intent intent = null;
        if (allowShare) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
              String text = buildListeningText(audioItem);
              // Fallback text naming the app label when the built text is empty.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            this.startActivity(intent);
            return true;
          }
        }
        break;
      case CONTEXT_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            audioItem.trackType.isLiveStream();
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to
            // choose and start the fetch.
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      case CONTEXT_GROUP_SELECT:
      case CONTEXT_GROUP_RESUME:
        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      case CONTEXT_GROUP_PAUSE:
        // Pause and stop act only on the current track of the list the service is playing; other
        // rows fall through with no effect.
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(pos)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(audioIntent);
          return true;
        }
        break;
      case CONTEXT_GROUP_STOP:
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(pos)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(audioIntent);
          return true;
        }
        break;
      case CONTEXT_GROUP_RESTART:
        // For the current track the service seeks to 0 and the cached progress resets. For any
        // other track only the cached progress resets, which needs the cache service. The rows
        // redraw when something changed.
        if (audioService != null && playlist != null) {
          boolean needUpdate = false;
          if (playlist.matches(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(pos)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            needUpdate = true;
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(pos), 0);
            }
          }
          else {
            if (cacheService != null) {
              String filename = playlist.getUri(pos);
              cacheService.setProgress2(filename, 0);
              needUpdate = true;
            }
          }
          if (needUpdate) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case CONTEXT_GROUP_CACHE:
        Intent cacheIntent;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          // Builds a PendingIntent that later plays this track through AudioService after the
          // download. It carries the playlist id, the manager prefix and a load intent for the
          // playlist JSON so the service can reload the list. IdGenerator values give each
          // PendingIntent its own request code so they are not matched with one another.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist p = playlist;
            String title = audioItem.title;
            Intent i = new Intent("com.dev.app.cheb.azzdin.audio.action.PLAY", null, this, AudioService.class);
            i.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", pos);
            i.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
            if (p != null) {
              i.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_ID", p.id);
            }
            i.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_MANAGER_PREFIX", Audio470642_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              i.putExtra("com.dev.app.cheb.azzdin.extra.TITLE", title);
            }
            Intent loadIntent = Audio470642_PlaylistManager.createLoadIntent(this, "Audio470642_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
            i.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, i, 0);
            if (pendingIntent != null) {
              // When the cache service is bound, it is called directly; otherwise the download
              // with autoplay is sent as a startService intent.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, pendingIntent);
              }
              else {
                cacheIntent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT", pendingIntent);
                this.startService(cacheIntent);
              }
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      case CONTEXT_GROUP_CACHE_START_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          // Same as above but without autoplay; live streams and non-downloadable items are
          // skipped.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
            if (cacheService != null) {
              cacheService.startDownload(audioItem.uri);
            }
            else {
              cacheIntent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
              this.startService(cacheIntent);
            }
            return true;
          }
        }
        break;
      case CONTEXT_GROUP_CACHE_CANCEL:
        // Cancelling needs the bound cache service; there is no intent fallback for it.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case CONTEXT_GROUP_CACHE_DELETE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            // Deleting falls back to a DELETE intent when the cache service is not bound.
            if (cacheService != null) {
              cacheService.deleteCache(audioItem.uri);
            }
            else {
              cacheIntent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
              this.startService(cacheIntent);
            }
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * The item is looked up through the adapter, so `index` is an adapter position. With no service
   * only the local current index changes. The same intent that starts playback is used to bind
   * when no binding exists yet.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", index);
      startService(intent);
      // Cleared so the title view is looked up again on the next setTrackTitle.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }
      else {
        updateControls();
      }
    }
  }

  /**
   * Inflates the control bar, wires the buttons, restores the saved dialog and title state, and
   * then picks the playlist source. An expandable list goes through the playlist manager
   * asynchronously, while a fixed list is built from resources at once. Theme tinting comes last
   * so that every control already exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio470642_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout instead of taking the stub's
      // inflated id.
      stub.setInflatedId(View.NO_ID);
      View v = stub.inflate();
      if (v == null) stub.setVisibility(View.GONE);
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton imageButton;
    imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) imageButton.setOnClickListener(this);
    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) imageButton.setOnClickListener(this);

    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) appId = AppLabels.getDefaultLabelId(this);

    // Set when a details request was in flight before recreation; it changes the age allowed for
    // the playlist load below.
    boolean metadataDialogPending = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
      pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingItem != null) {
        metadataDialogPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    Intent startIntent = getIntent();
    if (startIntent != null && savedInstanceState == null) {
      autoPlayTrack = startIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
      startIntent.getBooleanExtra(FROM_NOTIFICATION, false);
    }

    autoPlayPending = false;

    // While the manager is already loading or expanding, no new request is sent and the activity
    // waits for its broadcast. An expansion in progress brings the spinner back.
    boolean playlistManagerIsManagingPlaylist = Audio470642_PlaylistManager.isLoadingOrExpanding(this);
    if (!playlistManagerIsManagingPlaylist) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio470642_track_types, R.array.Audio470642_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long millisToAllowOld = 86400000L; // 24 hours
        if (showingTrackInfo || metadataDialogPending) {
          // Passed as MAX_AGE_MILLISECS to the manager instead of the 24-hour default while a
          // details dialog is being restored.
          millisToAllowOld = 0L;
        }
        loadPlaylist(millisToAllowOld);
      }
      else {
        // A non-expandable list is built synchronously from the resource arrays and shown
        // immediately, with no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio470642/playlist_899867_532887_470642";
        expander = expander.withResources(
                this,
                R.array.Audio470642_track_files,
                R.array.Audio470642_track_titles,
                R.array.Audio470642_track_descriptions,
                R.array.Audio470642_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name is the playlist id, the same one expandPlaylist uses.
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio470642_track_types, R.array.Audio470642_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio470642_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();

    // -1 is the same int as 0xffffffff, which makes applyTheme derive its colors from the toolbar
    // theme.
    applyTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    switch (id) {
      default:
        break;
      // The view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
      // can read its scroll offset. Dismissing the dialog either way clears showingTrackInfo.
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the fetch and forgets the item, so a later
            // result is not requested again after recreation.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves the list position and playback state into the per-activity preferences from
   * getPreferences(MODE_PRIVATE), which are separate from the named file used for shuffle and
   * repeat.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Cancels any fetch and drops the item and the service reference so late callbacks find nothing
   * to act on.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * When the activity returns, an expandable list is re-synced from the manager's stored status.
   * EXPANDED triggers another expansion, and SAVED reloads the JSON with the 24-hour age limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio470642_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only an unfinished request is saved; a null pendingItem leaves the key absent, so onCreate
    // reads null.
    if (pendingItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
    }

    outState.putString(LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is omitted and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * The refresh item is kept, and remembered in refreshMenuItem, only when needRefreshAction is
   * set. A spinner request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (allowShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Fills the details dialog from the trackInfo fields, showing each optional section only when
   * its text is non-empty. For the progress dialog it starts the fetch chosen by the item's type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      default:
        break;
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv;
          View heading;
          View line;

          tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    (trackInfoTitle) : getString(R.string.track_has_no_title));
          }

          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // Posted so the saved offset is applied after the text has been laid out.
                scroll.post(new Runnable() {

                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        // With no item to fetch, the progress dialog's removal is posted through the handler
        // rather than done during preparation.
        if (pendingItem == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
          break;
        }
        AudioItem item = pendingItem;
        // A live stream's details are fetched only if its URL did not fail last time. Otherwise
        // showTrackInfo opens the dialog at once without stream data.
        if (item.trackType.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            pendingItem = item;
            HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchListener7(item));
            infoTask = task;
            task.execute(item.uri);
          }
          else {
            // signal an error
            showTrackInfo(item, ShoutcastInfo.empty(), null);
          }
        }
        else {
          pendingItem = item;
          MetadataListener7 metadataListener = new MetadataListener7(item);
          // Asset files are opened through the playlist folder. For example, folder "music" and
          // URI "track.mp3" open "music/track.mp3", while an empty folder uses the URI alone.
          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(metadataListener);
            infoTask = task;
            try {
              String fileName = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
              }
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              task.execute(afd);
            }
            catch (IOException e) {
              // this happens if item in playlist doesn't have an appropriate asset file
              e.printStackTrace();
              // A missing asset clears the request state and posts the dialog's removal, so the
              // spinner does not stay up.
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {

                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          }
          else {
            UrlMetadataTask task = new UrlMetadataTask(metadataListener);
            infoTask = task;
            task.execute(item.uri);
          }
        }
        break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handled items set `change` and return true without the base class. The shuffle items leave
    // it false and still reach the base class.
    boolean change = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        change = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        change = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        change = true;
        break;
      case R.id.share:
        String listeningTo = "";
        String trackTitle;
        // The share text comes from the service's now-playing text when it is prepared, with the
        // URI added for remote items. Otherwise it is built from the local current item. When both
        // are empty the app label is used.
        if (audioService != null && audioService.isPrepared()) {
          trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
                  !trackTitle.equals(this.getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (listeningTo.length() > 0) listeningTo += " ";
            listeningTo += audioItem.uri;
          }
        }
        else {
          if (playlist != null &&
                  playlist.getCurrentIndex() != -1) {
            listeningTo = buildListeningText(playlist.getCurrentItem());
          }
        }
        if (listeningTo.length() == 0) {
          listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(intent);
        change = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          change = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          change = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          change = true;
        }
        break;
    }
    if (change) return true;
    boolean result = super.onOptionsItemSelected(item);
    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    // is shown.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffleMenu = item.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int itemToCheck = R.id.shuffle_mode_off;
        switch (shuffleMode) {
          case SHUFFLE:
            itemToCheck = R.id.shuffle_mode_on;
            break;
          case SEQUENTIAL:
          default:
            itemToCheck = R.id.shuffle_mode_off;
            break;
        }
        item = shuffleMenu.findItem(itemToCheck);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu repeatMenu = item.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemToCheck = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemToCheck = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemToCheck = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            itemToCheck = R.id.repeat_mode_off;
            break;
        }
        item = repeatMenu.findItem(itemToCheck);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the context group id given in checkPermissionAndSetSound, and the track
   * comes from pendingTrackIndex. The pending state is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case CONTEXT_GROUP_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case CONTEXT_GROUP_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case CONTEXT_GROUP_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * A color of 0xffffffff (-1) means the active tint is taken from the toolbar theme's foreground;
   * any other value is used directly. The inactive tint is the theme's secondary color when a
   * toolbar theme exists, otherwise it equals the active tint.
   */
  private void applyTheme(int color) {
    if (color == 0xffffffff) {
      color = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
      if (color != 0) {
        color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, color));
        activeColor = color;
      }
    }
    else {
      activeColor = color;
    }
    inactiveColor = activeColor;

    int themeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      color = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
      inactiveColor = color;
    }

    ImageView ib = (ImageView)findViewById(R.id.play);
    if (ib != null) ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ib = (ImageView)findViewById(R.id.pause);
    if (ib != null) ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) tv.setTextColor(activeColor);
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) tv.setTextColor(activeColor);
    ib = (ImageView)findViewById(R.id.prev);
    if (ib != null) ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    ib = (ImageView)findViewById(R.id.next);
    if (ib != null) ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView iv = (ImageView)findViewById(R.id.indicator_shuffle);
    if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) tv.setTextColor(activeColor);
  }

  /**
   * Binds the audio service with a START intent unless a bind is already connected or pending,
   * binds the cache service, and registers the three receivers. It then syncs the controls with
   * whatever state is already known.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.dev.app.cheb.azzdin.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED");
      filter.addAction("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED");
      filter.addAction("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED");
      filter.addAction("com.dev.app.cheb.azzdin.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updateControls();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, and cancels the
   * cache task. It then unbinds both services and unregisters the receivers. Cached view
   * references are dropped so they are looked up again after the next start.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio470642_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopTimeBlink();
    hideRefreshAction();
  }

  /**
   * Named preferences file that holds the shuffle and repeat modes; it is distinct from the
   * per-activity file used for the list position.
   */
  private SharedPreferences getPreferences() {
    return getSharedPreferences("com.dev.app.cheb.azzdin.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The preference value wins, defaulting to OFF when absent. Since valueOf either returns a
   * constant or throws, the fallbacks below are reached only when getSharedPreferences returns
   * null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    final SharedPreferences preferences = getPreferences();
    Playlist.RepeatMode repeatMode = null;
    if (preferences != null) {
      String repeatModeString = preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    final SharedPreferences preferences = getPreferences();
    Playlist.ShuffleMode shuffleMode = null;
    if (preferences != null) {
      String shuffleString = preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible and the layout manager
   * reports -1. It also saves the playlist's playback state name and current index.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * -1 (0xffffffff) again means no color, so the control bar background changes only for a real
   * swatch color; the body text color then retheme the controls.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryDark, int bodyText) {
    if (primaryDark != 0xffffffff) {
      toolbarColor = primaryDark;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(bodyText);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Seeds the manager with an unexpanded playlist carrying the folder, modes and id through the
   * static setCurrentPlaylist, then sends EXPAND with the resource array ids. The manager saves
   * after expanding, and the spinner stays until an EXPANDED or ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470642_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Audio470642/playlist_899867_532887_470642";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio470642_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470642_track_files);
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470642_track_titles);
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470642_track_descriptions);
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470642_track_types);
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470642_playlist.json");
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
   * request an expansion.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.action.LOAD", null, this, Audio470642_PlaylistManager.class);
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470642_playlist.json");
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.action.SAVE", null, this, Audio470642_PlaylistManager.class);
    intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470642_playlist.json");
    // The list is handed over through the static before the SAVE request starts, because the
    // intent does not carry it.
    Audio470642_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Puts a freshly loaded list into the service while keeping its current track selected. When the
   * service's list differs from the local one and does not match the loaded one, the service is
   * left alone. For example, if the service plays item X at index 4 of a shuffled list, the loaded
   * list's index of X, found by item or else by URI, becomes its current index.
   */
  private void updateServicePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.sameAs(playlist)) {
          if (!servicePlaylist.matches(loadedPlaylist)) {
            return;
          }
          // the loaded playlist may be shuffled and may not have the same
          // current index, so look up the service's current track in it
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              index = loadedPlaylist.indexOf(serviceItem);
              if (index == -1) {
                // if that failed, try to match by url
                index = loadedPlaylist.indexOfUri(serviceItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // The loaded list takes the service's live playback state so the rows show the correct
        // state.
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Starts a new reconcile task each time and keeps only the latest in cacheTask for onStop to
   * cancel.
   */
  private void startCacheUpdate() {
    cacheTask = new CacheUpdateTask(this);
    cacheTask.execute();
  }

  /**
   * Creates the adapter once and afterwards swaps its playlist. It then scrolls to the row saved
   * by savePlaylistState in the per-activity preferences and consumes any pending autoplay
   * request.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470642));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean servicePlaylistIsThisPlaylist = playlist.matches(audioService.getPlaylist());
        // Autoplay happens only when the service is stopped, or paused on a different playlist. The
        // pending request is consumed either way.
        if (audioService.isStopped() ||
                (audioService.isPaused() && !servicePlaylistIsThisPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean servicePlaylistIsThisPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && !servicePlaylistIsThisPlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * True when the service holds a playlist matching this one, whether or not audio is currently
   * playing.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Needs mounted external storage, refuses live streams, and refuses ringtones on devices without
   * a phone radio. The work itself is done by SetRingtoneService with the item, its folder and the
   * RingtoneManager type.
   */
  private void setAsSound(int selectedIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(selectedIndex)) {
          audioItem = playlist.getItem(selectedIndex);
        }
        if (audioItem != null) {
          if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A null URL is never new; any other URL is new unless it equals the last failed one.
   */
  private boolean hasNewHtml(String htmlUrl) {
    boolean isNew = false;
    if (htmlUrl != null) {
      if (!htmlUrl.equals(lastBadHtml)) {
        isNew = true;
      }
    }
    return isNew;
  }

  /**
   * The request fields are cleared at once so a state save does not restart the fetch. The dialog
   * work runs later through the handler.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String text;
          String lineSep = System.getProperty("line.separator");
          // ShoutcastInfo.empty() is compared by reference, so only that instance, or null, means
          // no stream data.
          if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            text = "";
          }
          else {
            // The song title goes below the item title after a blank line. For example, "Radio"
            // and "Tune" become "Radio", a blank line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + lineSep + lineSep + info.getSongTitle()) : item.title;
            // A non-zero status reads as online, and zero as offline.
            text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
            text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
            text += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
            text += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
            text += getString(R.string.metadata_bitrate, info.bitrate);
          }
          trackInfoShoutcast = text;
          // Artist, album and year come from a file's tags. Otherwise they are cleared so those
          // sections are hidden in onPrepareDialog.
          trackInfoArtist = tags != null ? tags.artist : "";
          trackInfoAlbum = tags != null ? tags.album : "";
          trackInfoYear = tags != null ? tags.year : "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Empty or null strings show nothing; the single Toast is created lazily and reused.
   */
  private void showToast(String string) {
    if (string != null && string.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(string);
        toast.show();
      }
    }
  }

  /**
   * Callers here pass only the ringtone, notification and alarm types; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Stores the request, then checks storage permission. When permission is missing, it shows an
   * explanation dialog or asks directly, using the group id as the request code, and
   * onRequestPermissionsResult finishes the job. When permission is already granted it sets the
   * sound at once and clears the pending state.
   */
  private void checkPermissionAndSetSound(int setType, int index) {
    pendingRequestCode = setType;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio470642.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                      case DialogInterface.BUTTON_NEUTRAL:
                      default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                setType);
        // Permission response will be handled by onRequestPermissionsResult()
      }
    }
    else {
      switch (setType) {
        case CONTEXT_GROUP_RINGTONE:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case CONTEXT_GROUP_NOTIFICATION:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case CONTEXT_GROUP_ALARM:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
}
