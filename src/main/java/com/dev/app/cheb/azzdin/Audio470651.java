/*
 * Shows one fixed audio playlist as a scrolling list with player controls, and drives playback
 * through a bound AudioService while an optional AudioCacheService tracks downloads. The playlist
 * is either built directly from resource arrays in onCreate or loaded or expanded in the
 * background by Audio470651_PlaylistManager, which hands it back through a static holder and
 * announces the result to PlaylistManagerReceiver by local broadcast. Each new playlist is pushed
 * to the service, the list adapter and a background CacheSyncTask. Service state flows back
 * through the bound reference, syncPlayerUi and AudioServiceReceiver. onStart binds both services
 * and registers the receivers, and onStop unbinds and unregisters them, so the bindings exist only
 * between those two callbacks.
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
 * The activity is the click listener for the player buttons and the item-click and context-menu
 * listener for the playlist adapter, so row taps arrive in onItemClick and long-press menus are
 * built in onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Audio470651 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  // Constants
  protected static final String INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  /**
   * Keys for the Bundle written in onSaveInstanceState and read in onCreate. Each key must match
   * in both places or that piece of state is silently lost on recreation. GettingTrackInfo holds
   * the parcelled AudioItem whose details were still being fetched when the activity went away.
   */
  protected static final String INSTANCE_STATE_LAST_BAD_7_HTML = "LastBad7Html";
  protected static final String INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  protected static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  protected static final String INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  protected static final String INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  protected static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";
  protected static final String INSTANCE_STATE_ALBUM = "TrackInfoAlbum";
  protected static final String INSTANCE_STATE_ARTIST = "TrackInfoArtist";
  protected static final String INSTANCE_STATE_YEAR = "TrackInfoYear";
  protected static final String INSTANCE_STATE_SHOUTCAST = "TrackInfoShoutcast";
  protected static final String INSTANCE_STATE_DESCRIPTION = "TrackInfoDescription";
  protected static final String INSTANCE_STATE_SCROLL_Y = "TrackInfoScrollY";
  protected static final String INSTANCE_STATE_TITLE = "TrackInfoTitle";

  /**
   * These three keys go to the activity's own preferences through getPreferences in
   * savePlaybackState, not to the Bundle. They therefore outlive the process, and refreshList
   * reads the list index back to restore the scroll position.
   */
  private static final String INSTANCE_STATE_LIST_INDEX = "listIndex";
  private static final String INSTANCE_STATE_PLAYER_STATE = "playerState";
  private static final String INSTANCE_STATE_CURRENT_TRACK = "currentTrack";

  /**
   * Request code for the system write-settings screen started by requestWriteSettingsPermission.
   * onActivityResult matches on it and then resumes the pending sound request. It must stay
   * distinct from the three REQUEST_CHANGE codes below.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * These codes serve twice: as pendingRequestType values and as runtime-permission request codes.
   * onRequestPermissionsResult and checkStoragePermissionAndSet map each one back to a
   * RingtoneManager type, so adding a sound type means extending both switches.
   */
  private static final int REQUEST_CHANGE_RINGTONE = 1;
  private static final int REQUEST_CHANGE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_CHANGE_ALARM_SOUND = 3;

  /**
   * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing DIALOG_LOADING
   * is what starts a metadata fetch in onPrepareDialog. showTrackInfo later replaces it with
   * DIALOG_TRACK_INFO, which displays the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_LOADING = 3;

  // Context menu groups
  private static final int GROUP_RINGTONE = 1;
  /**
   * Context menu group ids. onContextItemSelected switches on the group to choose the action and
   * reads the track position from the menu item id, so every added entry must carry both.
   */
  private static final int GROUP_NOTIFICATION_SOUND = 2;
  private static final int GROUP_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_ITEM_INFO = 6;
  private static final int GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
  private static final int GROUP_DOWNLOAD_TRACK = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_PLAY_TRACK = 14;
  private static final int GROUP_START_TRACK = 15;
  private static final int GROUP_PAUSE_TRACK = 16;
  private static final int GROUP_STOP_TRACK = 17;
  private static final int GROUP_RESET_CACHE_POSITION = 18;
  private static final int GROUP_DELETE_CACHE = 19;

  /**
   * Modes are stored under getPrefs() as enum constant names and parsed back with valueOf.
   * Renaming a ShuffleMode or RepeatMode constant would make a previously saved value throw
   * IllegalArgumentException when read.
   */
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE"; // Key for SharedPreferences
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE"; // Key for SharedPreferences

  /**
   * File name passed to the playlist manager for every load, expand and save of this activity's
   * playlist, and to createLoadIntent for the download-and-play action.
   */
  private static final String PLAYLIST_FILENAME = "Audio470651_playlist.json";

  /**
   * Resource array of track files. Together with the track-types array it is passed to
   * Playlist.isExpandable, which decides whether the list needs a background expansion or can be
   * built directly in onCreate.
   */
  private static final int TRACK_FILES = R.array.Audio470651_track_files;

  private static final AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

  //Fields

  // Components
  private SeekBar seekBar;
  /**
   * Both buttons are looked up lazily, in onCreate and again in updatePlayPauseButtons if still
   * null. updatePlayPauseButtons always makes exactly one of them visible and sets the other to
   * GONE.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Menu items
  private MenuItem refreshMenuItem;

  // Status text
  private String statusText;

  /**
   * View caches filled on first use by setTrackTitle, setTimeCurrent and setTimeTotal.
   * trackTitleView is reset to null in playTrack and onStop, so the next title update looks the
   * view up again.
   */
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;

  // Misc
  private final Handler handler = new Handler();
  /**
   * A single Toast is created on first use by showToast and reused. Later messages only replace
   * its text before show is called again.
   */
  private Toast toast = null;
  /**
   * serviceBound becomes true once playbackConnection connects. bindRequested marks a bindService
   * call already issued, so onStart and playTrack do not bind twice, and onStop unbinds if either
   * flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * autoPlayPending asks for track 0 to start once both the playlist and the service exist.
   * onCreate sets it to false, and refreshList and onServiceConnected clear it after acting on it.
   */
  private boolean autoPlayPending;
  private boolean playlistExpandable;
  /**
   * Flipped by titleBlinker on every tick, so the current-time view alternates between visible and
   * invisible while the blinker runs.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Set to true when the activity is asked for a non-configuration instance, and cleared again in
   * onPause.
   */
  private boolean retainedInstance;
  /**
   * True when showRefreshAction ran before the options menu existed. onCreateOptionsMenu then
   * shows the progress view once the refresh item is available. The flag is also saved and
   * restored across recreation.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh item in the options menu. onCreate sets it from whether the playlist is
   * expandable, or restores it from saved state, and onCreateOptionsMenu removes the item when it
   * is false.
   */
  private boolean needRefreshAction;
  /**
   * Feature switches, each checked twice: when onCreateItemContextMenu decides which entries to
   * add, and again when onContextItemSelected handles a selection from that group.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Sound type and track index carried across the asynchronous permission dialogs and the
   * write-settings screen. A value of -1 in either means nothing is pending. The dialog cancel
   * paths, the permission result and a refused write-settings result all reset both fields.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played once
   * both the playlist and the service are ready, in refreshList or onServiceConnected, and then
   * reset to -1.
   */
  private int autoPlayTrack = -1;
  private int toolbarColor;
  /**
   * Starts at -1. onCreate replaces it with AppLabels.getDefaultLabelId, and both share paths pass
   * it to AppLabels.getLabel to build the fallback share text.
   */
  int accentColor = -1;
  /**
   * Colors play, pause, previous, next and the time texts, and marks active shuffle or repeat
   * indicators. applyThemeColors overwrites it from the accent or from the toolbar theme.
   */
  private int themeColor = -536870913; // 0xDFFFFFFF
  /**
   * Color of inactive shuffle and repeat indicators. Active modes use themeColor instead, so the
   * contrast between the two colors is what shows whether a mode is on.
   */
  private int tintColor = themeColor;
  private PlayerType playerType = PlayerType.STREAM;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The playlist shown by the adapter. onServiceConnected may replace it with the service's own
   * matching Playlist instance, after which index and order changes made here also change the
   * service's copy.
   */
  private Playlist playlist;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * On connect, takes the service from the binder, refreshes the controls, and then reconciles
   * playlists: an empty service receives this playlist, while a matching one is adopted by the
   * activity. Any pending autoplay runs afterwards, and the mode indicators are redrawn.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
      final ServiceBinder binder = (ServiceBinder) service;

      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // Controls are synced before the playlist checks, so the seek bar and buttons reflect the
      // service even when no playlist has been loaded yet.
      syncPlayerUi();

      // Restore title blinking if needed

      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        // Playback paused on this playlist is shown by blinking the current time. Restarting the
        // blinker here restores that look after the activity rebinds, for example after returning
        // from the background.
        if (titleBlinker != null)
        {
          titleBlinker.start();
        }
      }

      if (null != playlist && null != audioService)
      {
        final Playlist servicePlaylist = audioService.getPlaylist();

        // A service with no playlist gets this one with auto play turned off, so merely connecting
        // does not start any audio.
        if (null == servicePlaylist || 0 == servicePlaylist.size())
        {
          // Service has no playlist yet

          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.matches(servicePlaylist))
        {
          // The service already holds a matching playlist. Adopting its instance makes the list
          // show the service's current index and state, and the adapter is pointed at the same
          // object.
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (null != adapter)
          {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Autoplay runs only after the playlist has been set, so playTrack can find the item. An
        // explicit index from the intent takes precedence over the generic start at track 0.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Indicators are drawn from the saved modes in preferences, since the service may have just
      // received a playlist.
      updateShuffleIndicator(getPlaylistMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
      // Only the bound flag is cleared here; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  private AudioCacheApi audioCacheApi;

  /**
   * Cache service is not required. If it isn't bound then cache related calls will have no effect.
   */
  private boolean cacheBound;
  /**
   * On connect, calls changeFile with the shared cache file name and mergeCache with this
   * activity's file name, then starts a background sync of cache states against the current
   * playlist. On disconnect, the cache references are dropped.
   */
  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service)
    {
      final ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();

      cacheBound = true;
      audioCacheService.changeFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio470651_cache.dat");
      // The sync copies audioCacheService when it starts, so it has to run after the assignment
      // above. PlaylistManagerReceiver also starts it again after each new playlist while the
      // cache service is bound.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
      cacheBound = false;
      audioCacheApi = null;
      audioCacheService = null;
    }
  };
  /**
   * Registered with the local broadcast manager in onStart only while null, and unregistered and
   * nulled in onStop. The null test is what prevents registering twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Each tick flips the current-time view's visibility. It is started when playback pauses on this
   * playlist and stopped by stopTitleBlink, which also leaves the view visible.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  /**
   * Copies the service position to the seek bar and the time text, then reposts itself one second
   * later only while the service is playing. The loop therefore ends on its own once playback
   * stops or pauses.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService == null)
      {
        return;
      }

      if (seekBar != null)
      {
        final int position = audioService.getPosition();

        // A position of -1 means none is known. The bar gets -1, which ProgressBar clamps to its
        // minimum of 0, and the text shows 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setTimeCurrent("0:00");
        }

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Lower-casing Audio and appending the suffix yields audio_event.
   */
  private static String eventName()
  {
    return ("Audio").toLowerCase() + "_event";
  }

  /**
   * Example: title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)". isRemote()
   * then appends " " plus the URL. An empty title uses the URL alone, and a null item gives "".
   * The result always goes through R.string.listening_to.
   */
  private String buildNowPlayingText(final AudioItem item)
  {
    String nowPlaying = "";

    if (null != item)
    {
      final String title = item.title;

      if (null != title && title.length() > 0)
      {
        nowPlaying = title;

        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;
        final boolean haveAlbum = null != album && album.length() > 0;
        final boolean haveArtists = null != artist && artist.length() > 0;
        final boolean haveYear = null != year && year.length() > 0;

        // Details appear in parentheses only when at least one part exists, joined by commas in
        // album, artist, year order. For example, artist B and year 1999 with no album give Song
        // (B, 1999).
        if (haveAlbum || haveArtists || haveYear)
        {
          nowPlaying += " (";

          if (haveAlbum)
          {
            nowPlaying += album;

            if (haveArtists)
            {
              nowPlaying += ", " + artist;
            }

            if (haveYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (haveArtists)
          {
            nowPlaying += artist;

            if (haveYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (haveYear)
          {
            nowPlaying += year;
          }

          nowPlaying += ")";
        }

        // The URI of a remote item is appended after a single space. This is the only place where
        // a URI is added when the title is present.
        if (item.isRemote())
        {
          if (nowPlaying.length() > 0)
          {
            nowPlaying += " ";
          }

          nowPlaying += item.uri;
        }
      }
      else  // title is empty or null
      {
        final String url = item.uri;

        if (null != url && url.length() > 0)
        {
          nowPlaying = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Stores the request first so the asynchronous results can finish it. Without
   * WRITE_EXTERNAL_STORAGE it asks for the permission, showing an explanation dialog first when
   * the system says one is due. With the permission already held it calls setAsSound at once for
   * the sound type that matches requestCode.
   */
  private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex)
  {
    pendingRequestType = requestCode;
    pendingTrackIndex = trackIndex;

    final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        final String message = getString(R.string.file_save_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(final DialogInterface dialog, final int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                final String[] permissions = new String[1];

                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // The request code is pendingRequestType, which equals the requestCode given
                // above, so onRequestPermissionsResult receives the same REQUEST_CHANGE value and
                // maps it back to a sound type.
                ActivityCompat.requestPermissions(Audio470651.this, permissions, pendingRequestType);
              }
              break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Cancel, or any button other than OK, drops the pending request, so nothing is
                // left waiting for a result.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(final DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });

      }
      else
      {
        final String[] permissions = new String[1];

        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
      }
    }
    else
    {
      // Permission already granted: map the code to a RingtoneManager type. Any other code matches
      // no case and only clears the pending state below.
      switch (requestCode)
      {
        case REQUEST_CHANGE_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_CHANGE_NOTIFICATION_SOUND:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_CHANGE_ALARM_SOUND:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, accepting a stored copy up
   * to maxAge milliseconds old. The outcome reaches this activity only through
   * PlaylistManagerReceiver as a loaded or not-loaded broadcast.
   */
  private void loadPlaylist(final long maxAge)
  {
    // Load current playlist or create new playlist

    final Intent iLoad = new Intent("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.action.LOAD", null, this,
                                    Audio470651_PlaylistManager.class);

    iLoad.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    iLoad.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(iLoad);
  }

  /**
   * Static and taking the activity explicitly because CacheSyncTask calls it on a background
   * thread. It is true only when the cache service is set, the path is non-empty, and getCachePath
   * maps the path to an existing file.
   */
  private static boolean isCachedFile(final Audio470651 activity, final String path)
  {
    final AudioCacheService cacheService = activity.audioCacheService;

    return cacheService != null && path != null && path.length() > 0
           && new File(cacheService.getCachePath(path)).exists();
  }

  /**
   * State of the track info dialog. The text fields and the scroll offset are written in
   * onSaveInstanceState and read in onCreate, so onPrepareDialog can rebuild an identical dialog
   * after rotation.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details are being fetched. It is set before the loading dialog is shown and
   * cleared when the result is displayed, the fetch fails or the loading dialog is cancelled.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running fetch, kept so that cancelling the loading dialog or destroying the activity can
   * cancel it with interruption.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewHtml to decide whether a live-stream URI is fetched again. It is volatile, so
   * a write from any thread is visible to the UI thread.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;

  /**
   * Fetch results may arrive off the UI thread, so only the bookkeeping is cleared immediately.
   * The dialog work is posted to the handler: close the loading dialog, build the title and
   * station text, and open the info dialog whose views onPrepareDialog fills from these fields.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (null != handler)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_LOADING);

          // Only null or the shared ShoutcastInfo.empty() instance, compared by identity, counts as
          // no station info.
          if (null == info || info == ShoutcastInfo.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            final String newLine = System.getProperty("line.separator");

            // A non-empty station song title is appended after a blank line. For example, item
            // Radio and song Tune give Radio, an empty line, then Tune.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;

            // A status of 0 reads as offline and any other value as online. The listener, peak,
            // maximum and bitrate lines follow, each ending with the platform line separator
            // except the bitrate line.
            String infoText = getString((info.status != 0)
                                         ? R.string.metadata_status_online
                                         : R.string.metadata_status_offline) + newLine;

            infoText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
            infoText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
            infoText += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
            infoText += getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = infoText;
          }

          // Artist, album and year are always emptied here, so onPrepareDialog hides their rows
          // and only the title, station and description sections can appear.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The scroll offset is reset, so a freshly opened dialog starts at the top rather than
          // at the offset of a previous track.
          trackInfoScrollY = 0;

          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Turning shuffle on keeps the current icon and only switches to themeColor. Sequential and any
   * other mode reset the icon and use tintColor.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
  {
    final ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (b != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case SHUFFLE:
        {
          b.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default:
          b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, shuffling each when
   * the mode is SHUFFLE. It then redraws the indicator, saves the mode name and shows the toast if
   * one is given.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;

      // The activity list has already been shuffled above. The service list is shuffled only when
      // there is no activity list or its order differs from it, so two lists already in the same
      // order are not shuffled again.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
      {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    // Save in case the user closes the app before next load

    final SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(PLAYLIST_MODE_KEY, mode.name());
        // commit writes synchronously, so the mode is stored before the method returns, even if
        // the app is closed right after.
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both drawn
   * in themeColor. OFF and any other value use the plain icon in tintColor.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode mode)
  {
    final ImageView v = (ImageView) findViewById(R.id.indicator_repeat);

    if (v != null)
    {
      switch (mode)
      {
        case OFF:
        {
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ONE_TRACK:
        {
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        case ALL_TRACKS:
        {
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        break;

        default:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the service and on the playlist, redraws the indicator and saves the name
   * under REPEAT_MODE_KEY. A null or empty message shows no toast; the options-menu path relies on
   * this by passing null.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    final SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * The same listener receives both buttons and tells them apart by the which argument. Back or a
   * touch outside the dialog goes to cancelListener instead, which is why callers pass both
   * listeners.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when the caller passes true and the service holds this playlist; otherwise
   * play is shown. Callers pass isPlaying() or a fixed value depending on the state they just
   * received.
   */
  private void updatePlayPauseButtons(final boolean updatePausedState)
  {
    final boolean paused = updatePausedState && isPlayingThisPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (paused)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (paused)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null URI that differs from lastBadHtml. A live-stream URI equal to it is not
   * fetched; onPrepareDialog shows the dialog with empty station info instead.
   */
  private boolean isNewHtml(final String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * On OK, opens the system screen that grants this package write-settings access. The result
   * comes back through onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION, where the stored
   * request is resumed.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
  {
    pendingRequestType = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(final DialogInterface dialog, final int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            final Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

            i.setData(Uri.parse("package:com.dev.app.cheb.azzdin"));

            Audio470651.this.startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
          }
          break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(final DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Null or empty text is ignored, so callers can pass an optional message without checking it
   * first.
   */
  private void showToast(final String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * An argument of -1 means no accent. themeColor then comes from the toolbar theme's foreground,
   * or keeps its previous value when the theme attribute is missing. tintColor is derived from
   * themeColor through the toolbar theme's secondary color, and both colors are then applied to
   * every control found.
   */
  private void applyThemeColors(final int color)
  {
    if (color == -1)
    {
      final int toolbarThemeResId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);

      if (toolbarThemeResId != 0)
      {
        themeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
      }
    }
    else
    {
      themeColor = color;
    }

    tintColor = themeColor;

    final int toolbarThemeResId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);

    if (toolbarThemeResId != 0)
    {
      tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), themeColor);
    }
    ImageView p = (ImageView) findViewById(R.id.play);

    if (p != null)
    {
      p.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    p = (ImageView) findViewById(R.id.pause);
    if (p != null)
    {
      p.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView t = (TextView) findViewById(R.id.track_title);
    if (t != null)
    {
      t.setTextColor(themeColor);
    }
    t = (TextView) findViewById(R.id.time_current);
    if (t != null)
    {
      t.setTextColor(themeColor);
    }
    p = (ImageView) findViewById(R.id.prev);
    if (p != null)
    {
      p.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    p = (ImageView) findViewById(R.id.next);
    if (p != null)
    {
      p.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    p = (ImageView) findViewById(R.id.indicator_shuffle);
    if (p != null)
    {
      p.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    p = (ImageView) findViewById(R.id.indicator_repeat);
    if (p != null)
    {
      p.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    t = (TextView) findViewById(R.id.time_total);
    if (t != null)
    {
      t.setTextColor(themeColor);
    }
  }

  /**
   * Checks, in order: external storage mounted, playlist present, valid index giving an item, not
   * a live stream, and telephony for ringtones. Only when all checks pass does it start
   * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
   * its own long toast.
   */
  private void setAsSound(final int adapterPosition, final int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      AudioItem item = null;

      if (playlist != null)
      {
        if (playlist.isValidIndex(adapterPosition))
        {
          item = playlist.getItem(adapterPosition);
        }

        if (item != null)
        {
          if (item.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            // Only ringtones need a phone radio; notification and alarm sounds are still allowed
            // on devices without telephony.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            final Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeTotal(final String text)
  {
    if (timeTotalView == null)
    {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }

    if (timeTotalView != null)
    {
      timeTotalView.setText(text);
    }
  }

  /**
   * Marks the index as current, gives the playlist to the service and starts a play intent for
   * that index. If the service is not yet bound it binds with the same intent; otherwise the
   * controls sync at once. When the adapter has no item at that position or no service is
   * connected, only the current index changes.
   */
  private void playTrack(final int adapterPosition)
  {
    if (null != playlist)
    {
      playlist.setCurrentIndex(adapterPosition);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(adapterPosition);

    if (null != item && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      final Intent iPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      iPlay.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", adapterPosition);
      startService(iPlay);

      // Clearing the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;

      if (!serviceBound)
      {
        bindRequested = true;
        bindService(iPlay, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        syncPlayerUi();
      }
    }
  }

  /**
   * Update time current
   *
   * @param text Text to show in time current field
   */
  private void setTimeCurrent(final String text)
  {
    if (timeCurrentView == null)
    {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
  }

  /**
   * A named preference file, separate from the activity-private file that getPreferences uses for
   * the scroll index and playback state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.dev.app.cheb.azzdin.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Get a valid RepeatMode value
   * <p/>
   * The value saved in SharedPreferences is used; without one it comes from the playlist, then from the service, else
   * OFF.
   *
   * @return Valid RepeatMode value.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    // valueOf throws IllegalArgumentException when the stored name is no longer a RepeatMode
    // constant.
    final SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                                                                                                 Playlist.RepeatMode.OFF.name()))
                                                   : null;

    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Get a valid ShuffleMode value
   * <p/>
   * The value saved in SharedPreferences is used; without one it comes from the playlist, then from the service, else
   * SEQUENTIAL.
   *
   * @return Valid ShuffleMode value.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    final SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode playlistMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                                                                                                     Playlist.ShuffleMode.SEQUENTIAL.name()))
                                                      : null;

    if (playlistMode == null)
    {
      if (playlist != null)
      {
        playlistMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        playlistMode = audioService.getShuffleMode();
      }
      else
      {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  /**
   * Records the first fully visible row, or 0 when none is fully visible, and, when a playlist
   * exists, its playback state name and current index. refreshList later scrolls back to the saved
   * row.
   */
  private void savePlaybackState()
  {
    if (null != layoutManager)
    {
      final int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      final int index = firstVisibleItem == RecyclerView.NO_POSITION ? 0 : firstVisibleItem;
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
        final SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putInt(INSTANCE_STATE_LIST_INDEX, index);

          if (playlist != null)
          {
            editor.putString(INSTANCE_STATE_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(INSTANCE_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a playlist that matches ours, whether it is playing, paused or
   * stopped.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Before Android 6.0 (API 23) write-settings access is granted at install time, so only newer
   * versions need Settings.System.canWrite.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(final int ringtoneType)
  {
    final int stringId;

    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(stringId);
  }

  /**
   * statusText is updated even when the view is missing, because it is saved in
   * onSaveInstanceState and compared against no_track in several places.
   */
  private void setTrackTitle(final String newText)
  {
    statusText = newText;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(newText);
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports that there
   * is none.
   */
  private boolean hasTelephony()
  {
    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Builds an empty playlist shell with the saved modes and gives it to the manager, then asks the
   * manager to expand it from the file, title, description and type arrays and save the result.
   * The refresh spinner stays up until an expanded broadcast or an expansion error hides it.
   */
  private void expandPlaylist()
  {
    // Expand the current Playlist

    final Intent iExpand = new Intent("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.action.EXPAND", null,
                                      getApplicationContext(), Audio470651_PlaylistManager.class);
    // The builder is created without resources; the resource ids travel in the intent, unlike the
    // direct build in onCreate.
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.folder = "Audio470651/playlist_899867_532887_470651";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.id = this.getClass().getName();

    // The playlist itself travels through the manager's static holder, not through the intent.
    Audio470651_PlaylistManager.setCurrentPlaylist(expander.build());
    iExpand.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES);
    iExpand.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470651_track_titles);
    iExpand.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                     R.array.Audio470651_track_descriptions);
    iExpand.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470651_track_types);
    iExpand.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    iExpand.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(iExpand);

    showRefreshAction();
  }

  /**
   * Refresh list after the playlist has changed
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    // The first call creates the adapter with this activity as its click and context-menu
    // listener; later calls only swap in the new playlist.
    if (null == recyclerView.getAdapter())
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470651));
    }
    else
    {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (null != adapter)
      {
        adapter.setPlaylist(playlist);
      }
    }

    // Scrolls back to the row saved by savePlaybackState, or to 0 when nothing was saved.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null)
    {
      final int index = prefs.getInt(INSTANCE_STATE_LIST_INDEX, 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }

    // Autoplay needs both a playlist and a service. If either is missing, the pending request
    // stays in place for onServiceConnected to handle.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        final boolean samePlaylist = playlist.matches(audioService.getPlaylist());

        // Playback is started only when the service is stopped, or is paused on a different
        // playlist. A pause on this same playlist is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else
      {
        // With no autoplay requested the method ends here, leaving autoPlayPending false as it
        // already was.
        if (!autoPlayPending)
        {
          return;
        }

        final boolean samePlaylist = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
        {
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

  /**
   * Puts the current playlist into the manager's static holder and asks the manager to write
   * PLAYLIST_FILENAME. The outcome arrives as a saved or error broadcast.
   */
  private void savePlaylist()
  {
    // Save a modified playlist

    final Intent iSave = new Intent("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.action.SAVE", null, this,
                                    Audio470651_PlaylistManager.class);

    iSave.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio470651_PlaylistManager.setCurrentPlaylist(playlist);
    startService(iSave);
  }

  /**
   * Hands the playlist to the service. When the service plays the same playlist, its current track and playback state
   * are carried over first; when it plays another one, nothing is changed.
   */
  private void syncServicePlaylist(final Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      final Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();

        if (!servicePlaylist.sameAs(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist))
          {
            return;
          }

          // Starts from the service's own index. If that is -1, or points at a different item than
          // the one playing, the playing item is looked up in the new list, first as an item and
          // then by URI, and the index stays -1 if it is not found.
          int uiIndex = servicePlaylist.getCurrentIndex();

          if (uiIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(uiIndex), audioService.getCurrentItem()))
          {
            final AudioItem currentItem = audioService.getCurrentItem();

            if (null != currentItem)
            {
              uiIndex = newPlaylist.indexOf(currentItem);

              if (uiIndex == -1)
              {
                uiIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              uiIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(uiIndex))
          {
            newPlaylist.setCurrentIndex(uiIndex);
          }
        }

        // The playback state is copied whenever the service has a playlist, including when the
        // sameAs check skipped the index copy.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Replaces the refresh item with an indeterminate progress view. Without a menu item the request
   * is only remembered for onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else
    {
      // Menu not created yet; show the action once it is
      progressPending = true;
    }
  }

  /**
   * Restores the plain refresh item and clears any remembered request, so a later menu creation
   * does not show the spinner again.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    progressPending = false;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio470651_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Back from the write-settings screen: if access is now granted and a request is still pending,
   * continue with the storage permission step; otherwise drop the request.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
    {
      if (canWriteSettings())
      {
        if (pendingRequestType != -1 && pendingTrackIndex != -1)
        {
          checkStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play restarts from the playlist's current index, or 0 without a playlist, through the service.
   * Previous and next go through the service only when it holds this playlist; otherwise they move
   * the local index and redraw the list without playing anything.
   */
  @Override
  public void onClick(final View v)
  {
    if (null != v)
    {
      final int id = v.getId();

      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = (0);

          final Intent iPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          iPlay.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          iPlay.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
          startService(iPlay);

          eventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          final Intent iPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(iPause);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          final Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(iStop);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          final Intent iPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

          startService(iPrev);
        }
        else
        {
          if (null != playlist)
          {
            playlist.previous();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (null != adapter)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          final Intent iNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

          startService(iNext);
        }
        else
        {
          if (null != playlist)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (null != adapter)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each with its
        // own toast.
        final Playlist.ShuffleMode newMode = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                                             ? Playlist.ShuffleMode.SHUFFLE
                                             : Playlist.ShuffleMode.SEQUENTIAL;
        final String toastMessage = newMode == Playlist.ShuffleMode.SHUFFLE
                                    ? getString(R.string.audio_shuffle_is_on)
                                    : getString(R.string.audio_shuffle_is_off);

        setPlaylistMode(newMode, toastMessage);
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that names the
        // new mode.
        final Playlist.RepeatMode newMode = getRepeatMode();

        switch (newMode)
        {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
        }
      }
    }
  }

  /**
   * This hook is called whenever an item in a context menu is selected.
   *
   * @param item The context menu item that was selected.
   *
   * @return boolean Return false to allow normal context menu processing to proceed, true to consume it here.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    // The item id is the track's adapter position, set in onCreateItemContextMenu, and the group
    // chooses the action. An id of -1 is handed to the superclass.
    final int index = item.getItemId();

    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }

    final int group = item.getGroupId();

    switch (group)
    {
      // This only stores the item and opens the loading dialog; onPrepareDialog for DIALOG_LOADING
      // starts the fetch.
      case GROUP_ITEM_INFO:
        if (null != playlist)
        {
          final AudioItem item2 = playlist.getItem(index);

          if (item2 != null)
          {
            item2.trackType.isLiveStream();
            pendingTrackInfoItem = item2;
            showDialog(DIALOG_LOADING);
          }
        }

        break;

      // Without write-settings access the request goes through the system settings screen first
      // and continues in onActivityResult. Notification and alarm sounds follow the same path.
      case GROUP_RINGTONE:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermissionAndSet(REQUEST_CHANGE_RINGTONE, index);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_CHANGE_RINGTONE, index);
          }

          // A disabled flag leads to break, which also ends in the final return true below.
          return true;
        }

        break;

      case GROUP_NOTIFICATION_SOUND:
        if (notificationSoundEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermissionAndSet(REQUEST_CHANGE_NOTIFICATION_SOUND, index);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_CHANGE_NOTIFICATION_SOUND, index);
          }

          return true;
        }

        break;

      case GROUP_ALARM_SOUND:
        if (alarmSoundEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermissionAndSet(REQUEST_CHANGE_ALARM_SOUND, index);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_CHANGE_ALARM_SOUND, index);
          }

          return true;
        }

        break;

      case GROUP_SHARE:
        if (shareEnabled)
        {
          Intent iShare = null;

          if (null != playlist)
          {
            final AudioItem audioItem = playlist.getItem(index);

            if (null != audioItem)
            {
              final String nowPlaying = buildNowPlayingText(audioItem);
              final String text = nowPlaying.length() == 0
                                  ? getString(R.string.listening_to, AppLabels.getLabel(this, accentColor))
                                  : nowPlaying;

              iShare = new Intent(Intent.ACTION_SEND);
              iShare.setType("text/plain");
              iShare.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (iShare != null)
          {
            startActivity(iShare);

            return true;
          }
        }

        break;

      // Uses the bound cache service directly when it is available; otherwise it sends a DELETE
      // intent that starts the cache service.
      case GROUP_DELETE_CACHE:
        if (null != playlist)
        {
          final AudioItem audioItem = playlist.getItem(index);

          if (null != audioItem)
          {
            if (null != audioCacheService)
            {
              audioCacheService.deleteCache(audioItem.uri);

              return true;
            }

            final Intent iDelete = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DELETE", null,
                                              getApplicationContext(), AudioCacheService.class);

            iDelete.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
            startService(iDelete);

            return true;
          }
        }

        break;

      case GROUP_DOWNLOAD_TRACK:
        if (null != playlist)
        {
          final AudioItem audioItem = playlist.getItem(index);

          // Live streams and items that are not downloadable are skipped and fall through to the
          // final return true.
          if (null != audioItem && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
          {
            if (null != audioCacheService)
            {
              audioCacheService.startDownload(audioItem.uri);

              return true;
            }

            final Intent iDownload = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

            iDownload.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
            iDownload.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
            startService(iDownload);

            return true;
          }
        }

        break;

      case GROUP_CANCEL_DOWNLOAD:
        if (null != playlist && null != audioCacheService)
        {
          final AudioItem audioItem = playlist.getItem(index);

          if (null != audioItem)
          {
            audioCacheService.cancelDownload(audioItem.uri);

            return true;
          }
        }

        break;

      // Builds a play intent for this track and wraps it in a PendingIntent with a fresh request
      // code, so it is not confused with earlier ones. It adds a PendingIntent that reloads the
      // playlist, then hands everything to the cache service with the download, directly or
      // through a DOWNLOAD intent.
      case GROUP_DOWNLOAD_AND_PLAY_TRACK:
        if (null != playlist)
        {
          final AudioItem audioItem = playlist.getItem(index);

          if (null != audioItem && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
          {
            final int requestCode = IdGenerator.next();
            final Playlist p2 = playlist;
            final String title = audioItem.title;

            final Intent iPlayIntent = new Intent("com.dev.app.cheb.azzdin.audio.action.PLAY", null, this,
                                                  AudioService.class);

            iPlayIntent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", index);
            iPlayIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);

            if (null != p2)
            {
              iPlayIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_ID", p2.id);
            }

            iPlayIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_MANAGER_PREFIX",
                                 Audio470651_PlaylistManager.getActionPrefix());

            if (null != title && !title.isEmpty())
            {
              iPlayIntent.putExtra("com.dev.app.cheb.azzdin.extra.TITLE", title);
            }

            final Intent loadIntent = Audio470651_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

            iPlayIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_LOAD_INTENT",
                                 PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            final PendingIntent piPlayIntent = PendingIntent.getService(this, requestCode, iPlayIntent, 0);

            if (piPlayIntent != null)
            {
              if (null != audioCacheService)
              {
                audioCacheService.download(audioItem.uri, false, true, piPlayIntent);
              }
              else
              {
                final Intent iDownload = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);

                iDownload.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
                iDownload.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", true);
                iDownload.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT", piPlayIntent);
                startService(iDownload);
              }

              eventName();
              getActivityTitleForAnalytics();

              return true;
            }

            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

            return true;
          }
        }

        break;

      // Pause acts only when the service holds this playlist and the chosen row is its current
      // track; otherwise the event still returns true below.
      case GROUP_PAUSE_TRACK:
        if (audioService != null && null != playlist)
        {
          boolean a = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

          if (a)
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent iPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

            startService(iPause);

            return true;
          }
        }
        break;

      case GROUP_PLAY_TRACK:
      case GROUP_START_TRACK:
        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();

        return true;

      case GROUP_STOP_TRACK:
        if (audioService != null && null != playlist)
        {
          boolean a = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

          if (a)
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

            startService(iStop);

            return true;
          }
        }
        break;

      // For the current track of the service's playlist it also seeks to 0. Any track has its
      // cached progress set to 0 when the cache service is bound. The list is redrawn so the reset
      // becomes visible.
      case GROUP_RESET_CACHE_POSITION:
        if (audioService != null && null != playlist)
        {
          boolean reset = false;
          final boolean a = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

          if (a)
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (null != audioCacheService)
            {
              audioCacheService.setProgress2(playlist.getUri(index), 0);
            }
            reset = true;
          }
          else if (null != audioCacheService)
          {
            audioCacheService.setProgress2(playlist.getUri(index), 0);
            reset = true;
          }

          if (reset)
          {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (null != adapter)
            {
              adapter.notifyDataSetChanged();

              return true;
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Handled groups whose conditions failed still report the event as consumed.
    return true;
  }

  /**
   * Inflates the player controls, wires the buttons, restores dialog and title state and reads any
   * autoplay index. It then requests a playlist load, builds the playlist directly from resources,
   * or waits for a manager operation already running. Theme colors are applied last, once the
   * views exist.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio470651_activity_title);

    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      if (stub.inflate() == null)
      {
        // Failed to inflate stub
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton b = (ImageButton) findViewById(R.id.prev);

    if (b != null)
    {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.next);

    if (b != null)
    {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (b != null)
    {
      b.setOnClickListener(this);
    }
    b = (ImageButton) findViewById(R.id.indicator_repeat);
    if (b != null)
    {
      b.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1)
    {
      accentColor = AppLabels.getDefaultLabelId(this);
    }

    boolean gettingTrackInfo = false;

    // These are restored before the playlist load, so the load age can depend on whether a track
    // info dialog was open or still being fetched.
    if (null != savedInstanceState)
    {
      showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD_7_HTML);
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_STATE_GETTING_TRACK_INFO);
      gettingTrackInfo = pendingTrackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TITLE);
      trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_ALBUM);
      trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_ARTIST);
      trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);

      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
    }

    // Autoplay info is passed in intent
    final Intent initialIntent = getIntent();

    // The autoplay extra is read only on a fresh start, so recreation after rotation does not
    // start the track again.
    if (initialIntent != null && savedInstanceState == null)
    {
      autoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
      initialIntent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // See if we have a current Playlist (from PlaylistManager)

    final boolean inPlaylistManager = Audio470651_PlaylistManager.isLoading(this);

    // If the manager is busy, its broadcast will deliver the playlist later. Otherwise the code
    // chooses between a background load and building the list right here.
    if (!inPlaylistManager)
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio470651_track_types, TRACK_FILES);

      if (playlistExpandable)
      {
        // Request playlist load
        needRefreshAction = true;

        // An open or pending track info dialog passes an age of 0; otherwise 86400000 ms, which is
        // 24 h × 3600 s × 1000 ms, one day.
        loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
      }
      else
      {
        // We don't need expansion, so build the playlist directly

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio470651/playlist_899867_532887_470651";

        final Playlist.PlaylistExpander trackExpander = expander.withResources(this, TRACK_FILES,
                                                                            R.array.Audio470651_track_titles,
                                                                            R.array.Audio470651_track_descriptions,
                                                                            R.array.Audio470651_track_types);

        trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackExpander.shuffleMode = getPlaylistMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.id = this.getClass().getName();

        playlist = trackExpander.build();

        refreshList();
      }
    }
    else
    {
      // Expanding or loading playlist in background

      if (savedInstanceState == null)
      {
        // Initial startup

        needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Audio470651_track_types, TRACK_FILES));
      }

      // Re-attach to any running PlaylistManager activities

      if (Audio470651_PlaylistManager.isExpanding(this))
      {
        // Shows the spinner again for an expansion that is still running in the manager.
        showRefreshAction();
      }
    }

    // Keep volume control locked to Music stream

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation.
    final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
    {
      lastRotation = defaultDisplay.getRotation();
    }

    // An argument of -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply an
    // accent later.
    applyThemeColors(-1);
  }

  /**
   * OK and cancel on the info dialog both clear showingTrackInfo, so it is not reopened after
   * recreation. Cancelling the loading dialog cancels the running fetch, discards the pending item
   * and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        // The view is kept so that onPrepareDialog and onSaveInstanceState can reach its text
        // fields and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(final DialogInterface dialog, final int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(final DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
      }

      case DIALOG_LOADING:
      {
        final ProgressDialog d = new ProgressDialog(this);

        d.setMessage(getString(R.string.getting_track_info));
        d.setIndeterminate(true);

        d.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(final DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;

              pendingTrackInfoItem = null;
              removeDialog(DIALOG_LOADING);
            }
          }
        });

        return d;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * refreshMenuItem is kept only when the refresh action is needed. A progress request that
   * arrived before the menu existed is applied now that the item is available.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    final MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled)
    {
      final MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressPending)
      {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info fetch and drops the pending item and the service reference before the
   * activity goes away.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * result true consumes the item. The shuffle entries set it to false after changing the mode, so
   * the superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    boolean result = true;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        break;
      }

      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();

        eventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          result = false;
        }

        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          result = false;
        }

        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          result = false;
        }

        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;

      case R.id.share:
      {
        String nowPlaying = "";

        // With a prepared service, shares its now-playing text, unless that is the no_track
        // placeholder, plus the URI for a remote item. Otherwise it describes the playlist's
        // current item. The app label is the last fallback.
        if (audioService != null && audioService.isPrepared())
        {
          final String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            nowPlaying = getString(R.string.listening_to, title);
          }

          final AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null && currentItem.isRemote())
          {
            if (nowPlaying.length() > 0)
            {
              nowPlaying += " ";
            }

            nowPlaying += currentItem.uri;
          }
        }
        else if (null != playlist && playlist.getCurrentIndex() != -1)
        {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.listening_to,
                                 AppLabels.getLabel(this, accentColor));
        }

        final Intent i = new Intent(Intent.ACTION_SEND);

        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(i);

        break;
      }

      case R.id.stop:
        if (audioService != null)
        {
          final Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(iStop);
        }
        break;

      default:
        result = false;
        break;
    }

    if (result)
    {
      return true;
    }

    if (super.onOptionsItemSelected(item))
    {
      return true;
    }

    return false;
  }

  /**
   * Saves the scroll and playback state each time the activity leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaybackState();

    retainedInstance = false;
  }

  /**
   * For the info dialog, fills each section and hides its heading, divider and text together when
   * the value is null or empty. For the loading dialog, starts the right fetch for
   * pendingTrackInfoItem: an HTML fetch for live streams, asset or URL metadata otherwise.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

          if (tv != null)
          {
            // An empty or missing title falls back to the track_has_no_title text.
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                                                             : getString(R.string.track_has_no_title));
          }

          final View hw = trackInfoView.findViewById(R.id.artist_heading);
          final View l = trackInfoView.findViewById(R.id.artist_line);

          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
          {
            if (hw != null)
            {
              hw.setVisibility(View.GONE);
            }
            if (l != null)
            {
              l.setVisibility(View.GONE);
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);
            }
          }
          else
          {
            if (hw != null)
            {
              hw.setVisibility(View.VISIBLE);
            }
            if (l != null)
            {
              l.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }

          final View ahw = trackInfoView.findViewById(R.id.album_heading);
          final View al = trackInfoView.findViewById(R.id.album_line);

          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
          {
            if (ahw != null)
            {
              ahw.setVisibility(View.GONE);
            }
            if (al != null)
            {
              al.setVisibility(View.GONE);
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);
            }
          }
          else
          {
            if (ahw != null)
            {
              ahw.setVisibility(View.VISIBLE);
            }
            if (al != null)
            {
              al.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }

          final View yhw = trackInfoView.findViewById(R.id.year_heading);
          final View yl = trackInfoView.findViewById(R.id.year_line);

          tv = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear == null || trackInfoYear.length() <= 0)
          {
            if (yhw != null)
            {
              yhw.setVisibility(View.GONE);
            }
            if (yl != null)
            {
              yl.setVisibility(View.GONE);
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);
            }
          }
          else
          {
            if (yhw != null)
            {
              yhw.setVisibility(View.VISIBLE);
            }
            if (yl != null)
            {
              yl.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }

          final View shw = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View sl = trackInfoView.findViewById(R.id.shoutcast_line);

          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
          {
            if (shw != null)
            {
              shw.setVisibility(View.GONE);
            }
            if (sl != null)
            {
              sl.setVisibility(View.GONE);
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);
            }
          }
          else
          {
            if (shw != null)
            {
              shw.setVisibility(View.VISIBLE);
            }
            if (sl != null)
            {
              sl.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }

          final View hw2 = trackInfoView.findViewById(R.id.description_heading);
          final View l2 = trackInfoView.findViewById(R.id.description_line);

          tv = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
          {
            if (hw2 != null)
            {
              hw2.setVisibility(View.GONE);
            }
            if (l2 != null)
            {
              l2.setVisibility(View.GONE);
            }
            if (tv != null)
            {
              tv.setVisibility(View.GONE);
            }
          }
          else
          {
            if (hw2 != null)
            {
              hw2.setVisibility(View.VISIBLE);
            }
            if (l2 != null)
            {
              l2.setVisibility(View.VISIBLE);
            }
            if (tv != null)
            {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              final ScrollView s = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (s != null)
              {
                // The scroll is posted so it runs after the newly set text has been laid out.
                s.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    s.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }

        break;
      }

      case DIALOG_LOADING:
      {
        // This runs each time the loading dialog is shown, including after recreation, when
        // pendingTrackInfoItem comes from saved state.
        final AudioItem item = pendingTrackInfoItem;

        if (item != null)
        {
          if (item.trackType.isLiveStream())
          {
            // A live-stream URI equal to lastBadHtml is not fetched again; the dialog opens with
            // empty station info instead.
            if (isNewHtml(item.uri))
            {
              pendingTrackInfoItem = item;

              final Audio470651HtmlResultListener listener = new Audio470651HtmlResultListener(this, item);
              final HtmlFetchTask task = new HtmlFetchTask(listener);

              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
            else
            {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else
          {
            pendingTrackInfoItem = item;

            final Audio470651MetadataResultListener listener = new Audio470651MetadataResultListener(this, item);

            if (item.isAsset())
            {
              final AssetMetadataTask task = new AssetMetadataTask(listener);

              trackInfoTask = task;

              try
              {
                String assetUri = item.uri;

                // Asset paths are relative to the playlist folder. Example: folder "Audio470651"
                // and url "a.mp3" open "Audio470651/a.mp3".
                if (null != playlist && null != playlist.folder && !"".equals(playlist.folder))
                {
                  assetUri = playlist.folder + '/' + assetUri;
                }

                // openFd throws an IOException for a missing asset and for a compressed one. The
                // catch then clears the fetch state and posts a failure runnable for the item.
                final AssetFileDescriptor afd = getAssets().openFd(assetUri);

                task.execute(new AssetFileDescriptor[]{afd});
              }
              catch (IOException e)
              {
                e.printStackTrace();

                trackInfoTask = null;
                pendingTrackInfoItem = null;

                if (handler != null)
                {
                  handler.post(new Audio470651OpenFailedRunnable(this, item));
                }
              }
            }
            else
            {
              final UrlMetadataTask task = new UrlMetadataTask(listener);

              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        }
        else
        {
          // Just clearing loading dialog
          if (handler != null)
          {
            handler.post(new Audio470651ClearTrackInfoRunnable(this));
          }
        }

        break;
      }

      default:
        break;
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu is
   * shown. Repeat defaults to the off entry for any unlisted mode.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    MenuItem item;

    if ((item = menu.findItem(R.id.shuffle_mode)) != null)
    {
      final SubMenu subMenu = item.getSubMenu();

      if (subMenu != null)
      {
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final int newModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                             : R.id.shuffle_mode_on;
        final MenuItem item1 = subMenu.findItem(newModeId);

        if (item1 != null)
        {
          item1.setChecked(true);
        }
      }
    }

    if ((item = menu.findItem(R.id.repeat_mode)) != null)
    {
      final SubMenu subMenu = item.getSubMenu();

      if (subMenu != null)
      {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        int newModeId = R.id.repeat_mode_off;

        switch (repeatMode)
        {
          case ONE_TRACK:
            newModeId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            newModeId = R.id.repeat_mode_all;
            break;
        }

        final MenuItem item1 = subMenu.findItem(newModeId);

        if (item1 != null)
        {
          item1.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Maps the request code back to a sound type and uses the track index stored when the request
   * began. A denial or an empty result does nothing. The pending state is cleared afterwards for
   * every request code.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_CHANGE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_CHANGE_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_CHANGE_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When returning to an expandable playlist, the manager's saved status decides: EXPANDED starts
   * a new expansion and SAVED a load with a one-day age. Other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      final PlaylistStatus status = Audio470651_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable(INSTANCE_STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }

    outState.putString(INSTANCE_STATE_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the live dialog view, so the reopened dialog lands at the
    // same place.
    if (showingTrackInfo && trackInfoView != null)
    {
      final View view = trackInfoView.findViewById(R.id.scrollview);

      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        outState.putInt(INSTANCE_STATE_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(INSTANCE_STATE_TITLE, trackInfoTitle);
    outState.putString(INSTANCE_STATE_ALBUM, trackInfoAlbum);
    outState.putString(INSTANCE_STATE_ARTIST, trackInfoArtist);
    outState.putString(INSTANCE_STATE_YEAR, trackInfoYear);
    outState.putString(INSTANCE_STATE_SHOUTCAST, trackInfoShoutcast);
    outState.putString(INSTANCE_STATE_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
    outState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
  }

  /**
   * Binds the playback service with a START intent unless already bound or requested, binds the
   * cache service, registers the three receivers if needed and syncs the controls.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;

      final Intent iStart = new Intent("com.dev.app.cheb.azzdin.audio.action.START", null, this, AudioService.class);

      iStart.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
      bindService(iStart, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound)
    {
      // bindService's result becomes cacheBound, so a failed bind leaves it false and is tried
      // again on the next start.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (null == audioServiceReceiver)
    {
      //
      // Attach filter and receiver only if they aren't already active
      //

      final IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED");

      filter.addAction("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED");
      filter.addAction("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED");
      filter.addAction("com.dev.app.cheb.azzdin.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (null != audioServiceReceiver)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (null == setRingtoneReceiver)
    {
      final IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (null != setRingtoneReceiver)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (null == playlistManagerReceiver)
    {
      final IntentFilter filter = new IntentFilter(
              "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (null != playlistManagerReceiver)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    syncPlayerUi();
  }

  /**
   * Update controls, seek bar and title from the current audioService state.
   */
  private void syncPlayerUi()
  {
    // The seek bar is looked up each time, because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      // When the service holds this playlist, the seek bar is enabled and filled from the prepared
      // player. Otherwise everything resets to 0:00, the title shows no_track, blinking stops and
      // the list is redrawn.
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when no view is cached yet or the status is missing or
          // still no_track, so an error or other message already shown is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          final int p = audioService.getPosition();
          final String viewText;

          if (p != -1)
          {
            seekBar.setProgress(p);
            viewText = TimeFormatter.format(p);
          }
          else
          {
            seekBar.setProgress(0);
            viewText = "0:00";
          }

          setTimeCurrent(viewText);

          final int duration = audioService.getDuration();

          setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          if (audioService.isPlaying())
          {
            // Starts the one-second progress loop, which stops reposting itself when playback
            // ends.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
          {
            // Only drags by the user seek; programmatic setProgress calls also reach this
            // listener, but with fromUser false.
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }

              setTimeCurrent(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(final SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(final SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));

        stopTitleBlink();

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Stop title blink
   * <p/>
   * Call when blink is no longer needed, like when player has stopped or is completely paused.
   */
  private void stopTitleBlink()
  {
    // The view is made visible after stopping, because the blinker may have stopped while it was
    // hidden.
    if (titleBlinker != null && timeCurrentView != null)
    {
      titleBlinker.stop();

      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
   * unbinds both services, unregisters the receivers and drops the view references, undoing what
   * onStart set up.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio470651_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }

    if (null != cacheSyncTask)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds whenever a bind was requested, even if the connection never arrived.
    if (serviceBound || bindRequested)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    stopTitleBlink();

    hideRefreshAction();
  }

  /**
   * A swatch of -1 leaves the controls' background alone; any other value colors the controls bar.
   * The accent goes to applyThemeColors, where -1 means the toolbar theme is used.
   */
  @Override
  protected void onToolbarSwatchReady(final int toolbarSwatch, final int accent)
  {
    // If toolbarSwatch == -1 then no swatch is available

    if (toolbarSwatch != -1)
    {
      toolbarColor = toolbarSwatch;

      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(accent);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Negative positions are ignored; a tap on a row plays that track.
   */
  @Override
  public final void onItemClick(final int index)
  {
    if (index < 0)
    {
      return;
    }

    // Play the selected item

    playTrack(index);

    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's id is the adapter position, so onContextItemSelected can find the track. The
   * ringtone entry is offered only when the device has telephony. An invalid position adds
   * nothing.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int adapterPosition)
  {
    if (playlist == null || !playlist.isValidIndex(adapterPosition))
    {
      return;
    }

    final AudioItem item = playlist.getItem(adapterPosition);

    if (item != null)
    {
      menu.setHeaderTitle(item.title);

      menu.add(GROUP_ITEM_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled && hasTelephony())
    {
      menu.add(GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationSoundEnabled)
    {
      menu.add(GROUP_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmSoundEnabled)
    {
      menu.add(GROUP_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled)
    {
      menu.add(GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Runs on a background thread and reads copies of the activity's fields taken when it starts. It
   * reconciles cache entries with the files on disk and returns whether the list must be redrawn.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio470651 activity;
    Playlist playlist;
    AudioService audioService;
    AudioCacheService audioCacheService;

    @Override
    protected final Object doInBackground(final Object[] args)
    {
      boolean needUpdate = false;

      // Without a playlist or a cache service nothing is checked and false is returned.
      if (playlist != null && audioCacheService != null)
      {
        final boolean cacheEnabled = CachePreferences.isCacheEnabled();
        final boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

        if (audioService != null)
        {
          final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is compared in place of its
          // current item.
          final AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          final int size = playlist.size();

          // isCancelled is checked before each item, so the cancel in onStop ends the loop early.
          for (int i = 0; i < size && !isCancelled(); ++i)
          {
            AudioItem item = playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;
              boolean thisAudioItem = item.isSameAs(currentItem);

              if (audioCacheService.containsEntry(uri))
              {
                final CacheItem info = audioCacheService.getCacheItem(uri);

                // A downloaded flag whose file is missing, or set while caching is off, is
                // cleared. A DOWNLOADED state without the flag is either confirmed or reset to
                // NONE, depending on the file.
                if (info.downloaded)
                {
                  if (!cacheEnabled || !isCachedFile(activity, info.path))
                  {
                    audioCacheService.setDownloaded(uri, false);

                    needUpdate = true;
                  }
                }
                else
                {
                  if (info.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (cacheEnabled && isCachedFile(activity, info.path))
                    {
                      audioCacheService.setDownloaded(uri, true);
                    }
                    else
                    {
                      audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }

                    needUpdate = true;
                  }
                }

                final CacheItem.CacheState state = info.state;

                // With auto-download on, queued downloadable items start now. A PLAYING or
                // STREAMING mark on anything except the service's current item becomes STOPPED.
                if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.trackType.isLiveStream())
                  {
                    audioCacheService.startDownload(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                {
                  if (!isSamePlaylist || !thisAudioItem)
                  {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    needUpdate = true;
                  }
                }
              }

              // The service's current item gets its live state: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (isSamePlaylist && thisAudioItem)
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }

                  needUpdate = true;
                }
                else if (audioService.isPaused())
                {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  needUpdate = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a playback service only the downloaded flags and states are reconciled;
          // playing marks are left as they are.
          final int size = playlist.size();

          for (int i = 0; i < size && !isCancelled(); ++i)
          {
            AudioItem item = playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;

              if (audioCacheService.containsEntry(uri))
              {
                final CacheItem info = audioCacheService.getCacheItem(uri);

                if (info.downloaded)
                {
                  if ((!cacheEnabled || !isCachedFile(activity, info.path)))
                  {
                    audioCacheService.setDownloaded(uri, false);

                    needUpdate = true;
                  }
                }
                else
                {
                  if (info.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (cacheEnabled && isCachedFile(activity, info.path))
                    {
                      audioCacheService.setDownloaded(uri, true);
                    }
                    else
                    {
                      // Downloaded state is set but file is missing
                      audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    }

                    needUpdate = true;
                  }
                }
              }
            }
          }
        }
      }

      // The result is boxed because the raw AsyncTask works with Object; onPostExecute casts it
      // back.
      return new Boolean(needUpdate);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(final Object result)
    {
      final Boolean needUpdate = (Boolean) result;

      // Runs on the UI thread and redraws the list only if something changed and the task was not
      // cancelled.
      if (!isCancelled() && needUpdate && activity.recyclerView != null)
      {
        final RecyclerView.Adapter a = activity.recyclerView.getAdapter();

        if (a != null)
        {
          a.notifyDataSetChanged();
        }
      }
    }
  }

  private CacheSyncTask cacheSyncTask;

  /**
   * Copies the current playlist and service references into a new task, so reassigning these
   * fields later does not change what a running task reads.
   */
  private void startCacheSync()
  {
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.playlist = playlist;
    cacheSyncTask.audioService = audioService;
    cacheSyncTask.audioCacheService = audioCacheService;
    cacheSyncTask.execute();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      // Every broadcast is ignored unless the service holds this playlist, so another playlist's
      // playback does not disturb this screen.
      if (!isPlayingThisPlaylist())
      {
        // Not playing current playlist

        return;
      }

      if ("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED".equals(action))
      {
        final String stateString = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.STATE");
        intent.getIntExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
        // A missing state extra or an unknown name makes valueOf throw.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

        switch (state)
        {
          case Preparing:
          {
            if (null != audioService)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopTitleBlink();

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setTimeCurrent("0:00");
            break;
          }
          case Stopped:
          {
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setTimeCurrent("0:00");

            updatePlayPauseButtons(false);
            stopTitleBlink();

            // On stop the title is blanked, unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }

          case Playing:
            syncPlayerUi();

            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;

          case Paused:
          {
            // Paused shows the play button and starts blinking the current time.
            updatePlayPauseButtons(false);

            if (null != titleBlinker)
            {
              titleBlinker.start();
            }
            break;
          }

          default:
            break;
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (null != adapter)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          final int position = intent.getIntExtra("com.dev.app.cheb.azzdin.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.format(position));
        }
      }
      else if ("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track. While the service is stopped and a real status is showing,
        // the new text is replaced with an empty title.
        if (nowPlaying == null || nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.no_track);
        }
        else if (audioService != null
                 && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                 && statusText != null
                 && !statusText.equals(getString(R.string.no_track)))
        {
          nowPlaying = "";
        }

        setTrackTitle(nowPlaying);
      }
      else if ("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.dev.app.cheb.azzdin.broadcast.ERROR".equals(action))
      {
        final String errorMessage = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE");

        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      if ("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles manager results. Loaded and expanded both adopt the holder's playlist with the saved
   * modes, sync it to the service, refresh the list and start a cache sync. Not-loaded triggers an
   * expansion, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      if ("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // samePlaylist is computed from the old playlist before it is replaced. A service with no
        // playlist counts as the same, so it receives the new one below.
        final boolean samePlaylist = audioService != null
                                     && (audioService.getPlaylist() == null
                                         || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The playlist is passed through a static holder in Audio470651_PlaylistManager, not
        // inside the broadcast.
        final Playlist newPlaylist = Audio470651_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          if (cacheBound)
          {
            startCacheSync();
          }
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());

          savePlaylist();

          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          syncPlayerUi();

          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            if (null != titleBlinker)
            {
              titleBlinker.start();
            }
          }
        }
      }
      else if ("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Previous playlist invalidated so expand by default

        expandPlaylist();
      }
      else if ("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        final boolean samePlaylist = audioService != null
                                     && (audioService.getPlaylist() == null
                                         || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Audio470651_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          if (cacheBound)
          {
            startCacheSync();
          }
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());

          if (samePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner is hidden even when the holder had no playlist.
        hideRefreshAction();
      }
      else if ("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Saved
      }
      else if ("com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.ERROR".equals(action))
      {
        final String status = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS");

        if (status != null)
        {
          // valueOf throws for an unknown status name.
          final PlaylistStatus expState = PlaylistStatus.valueOf(status);

          switch (expState)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
            {
              hideRefreshAction();
            }
            break;

            default:
              break;
          }
        }
      }
    }
  }
}
