/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and controls playback through a
 * bound AudioService, sending it play, pause, stop, next and previous requests as service intents.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved as a JSON file by a playlist manager service whose local broadcasts hand the result
 * back. onStart binds the player and cache services and registers the receivers; onStop saves,
 * unbinds and unregisters. A background task syncs per-track cache state, and context menus add
 * sharing, downloads, track info dialogs and ringtone setting behind permission checks.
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
 * Audio470645 Activity
 */
public class Audio470645 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {

    /**
     * Holds -1 until onCreate replaces it with the default label id from AppLabels; the label it
     * names becomes the share text whenever no track description can be built.
     */
    int appLabelId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    /**
     * trackInfoScrollY and the trackInfo strings below are the contents of track info dialog 2;
     * they are written when a fetch finishes, read in onPrepareDialog, and round-tripped through
     * the instance state bundle so a recreated activity can redraw the dialog with the same text
     * and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found; several
     * paths compare it with the no_track string to decide whether a real title is already shown
     * before overwriting it.
     */
    private String statusText;
    /**
     * controlColor tints the play, pause, prev, next and time views, and accentColor tints the
     * shuffle and repeat indicators in their off state; both are recomputed by applyToolbarTheme,
     * while toolbarColor is the background set in onToolbarSwatchReady.
     */
    private int controlColor = -0x20000001, accentColor = -0x20000001, toolbarColor;
    /**
     * Track whose info is being fetched for progress dialog 3; it is parceled on save so onCreate
     * can tell that a fetch was under way, and cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * autoPlayPending asks for track 0 to start once both playlist and service are ready;
     * cacheBound records whether bindService for the cache service succeeded, so onStop unbinds
     * only then and the playlist receiver starts the cache task only when it is set.
     */
    private boolean autoPlayPending, cacheBound;
    /**
     * Running metadata task for the info dialog, held so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    private PlaylistCacheTask cacheTask;
    private ImageButton playButton, pauseButton;
    /**
     * Track index from the launching intent, or -1; refreshPlaylistAdapter or the player
     * connection consumes it once and resets it, so a later playlist reload does not restart
     * playback.
     */
    private int autoPlayTrack = -1;
    /**
     * These two remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track
     * are waiting while the settings screen or a permission dialog is up; each exit from that flow
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private static boolean flagEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * playerBindPending is true from bindService until onServiceConnected, so onStart does not
     * bind twice and onStop still unbinds a connection that has not arrived yet;
     * playlistExpandable selects the manager-driven load path over the static resource playlist
     * and keeps the refresh action.
     */
    private boolean playerBound = false, playerBindPending = false, playlistExpandable;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * in onPause.
     */
    private boolean configChanging;
    /**
     * True while track info dialog 2 is showing; it is saved, and when restored as true onCreate
     * passes a zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * URL of the last status page fetch that failed; volatile so a write from the fetch task's
     * error callback is visible to hasNewHtml if the two run on different threads, and saved
     * across recreation so that page is not fetched again.
     */
    volatile String lastBadHtml;
    private AudioCacheApi cacheServiceHolder;
    private AudioCacheService cacheService;
    private MenuItem refreshMenuItem;
    /**
     * needRefresh keeps the refresh action in the options menu; refreshAnimating records that the
     * progress spinner was asked for before the menu item existed, so onCreateOptionsMenu starts
     * it once the item is created.
     */
    private boolean needRefresh, refreshAnimating;
    /**
     * A single Toast reused by showToast, so quickly repeated shuffle or repeat changes replace
     * the text of one toast instead of queueing several.
     */
    private Toast toast = null;
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * there before they touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * While paused, each tick flips the current-time view between visible and invisible;
     * blinkVisible starts false, so the first tick hides the text and the second shows it again.
     * stopTitleBlink stops the timer and forces the view visible, so the text does not stay hidden
     * after playback resumes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text as the title, then a parenthesised list of the non-empty album, artist and
     * year, then the URI for remote tracks. For title Song, album A, no artist, year 2001 and a
     * remote URI u, the result is Song (A, 2001) u inside the listening_to string. Without a title
     * only the URI is used; with neither, an empty string is passed to the listening_to format.
     */
    private String describeTrack(AudioItem track) {

        String describeThis = "";

        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                describeThis = track.title;
                if (haveAlbum || haveArtist || haveYear) {
                    describeThis += " (";
                    if (haveAlbum) {
                        describeThis += album;
                        if (haveArtist) {
                            describeThis += ", " + artist;
                        }
                        if (haveYear) {
                            describeThis += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        describeThis += artist;
                        if (haveYear) {
                            describeThis += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        describeThis += year;
                    }
                    describeThis += ")";
                }
                // The URI is appended only in the titled branch; an untitled track already uses
                // its URI as the whole description.
                if (track.isRemote()) {
                    if (describeThis.length() > 0)
                        describeThis += " ";
                    describeThis += track.uri;
                }
            }
            else if (track.uri != null && track.uri.length() > 0) {
                describeThis = track.uri;
            }
        }
        return getString(R.string.listening_to, describeThis);
    }

    /**
     * Inflates the controls, wires buttons and the list, restores saved dialog and refresh state,
     * then either requests an asynchronous playlist load or builds the static playlist at once;
     * service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470645_activity_title);

        // The controls stub is swapped for music_controls; setInflatedId(-1), which is View.NO_ID,
        // leaves the inflated root with the id from its own layout. If inflation yields nothing
        // the stub is hidden, and the control lookups below and elsewhere are null-checked for
        // that case.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int stubResourceId;
            stubResourceId = R.layout.music_controls;

            stub.setLayoutResource(stubResourceId);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, since setPlaybackButtons also looks them up
        // lazily; all five controls send clicks to onClick, which dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list is not null-checked here, so the layout from setContentView must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setting fixed size ensures that RecyclerView will not try to
        // relayout everything every time the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getDefaultLabelId(this);
        }

        // needHtml marks a track info fetch that was running when the old instance was saved;
        // together with showingTrackInfo it decides below whether the first playlist load gets a
        // nonzero max age or zero.
        boolean needHtml = false;
        if (savedInstanceState != null) {
            // Keys mirror those written in onSaveInstanceState; a restored status text is put back
            // on the title view straight away.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                needHtml = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start; after recreation the saved state wins, so
        // rotating the screen does not trigger autoplay again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already busy, an expandable playlist is requested from the saved
        // JSON file and arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; otherwise
        // the tracks are built here from the four parallel resource arrays and shown at once.
        if (!Audio470645_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio470645_track_types, R.array.Audio470645_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                boolean reloadImmediately;
                reloadImmediately = !showingTrackInfo && !needHtml;
                // 86400000 is sent as MAX_AGE_MILLISECS when no track info is showing or being
                // fetched, and 0 otherwise.
                loadPlaylist(reloadImmediately ? 86400000L : 0L);
            } else {
                // static playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Folder of the track files in the assets; asset lookups for track info prepend it
                // to the track URI.
                expander.folder = "Audio470645/playlist_899867_532887_470645";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio470645_track_files,
                        R.array.Audio470645_track_titles, R.array.Audio470645_track_descriptions,
                        R.array.Audio470645_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, so each instance of this screen builds
                // a playlist with the same id, which also travels in the download-and-play intent.
                loaded.id = this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load or expansion is already running; no new request is sent, the flags are
            // recovered when there is no saved state, and the spinner is shown if expanding. The
            // result reaches PlaylistManagerReceiver once onStart registers it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio470645_track_types, R.array.Audio470645_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio470645_PlaylistManager.isExpanding(this)) {
                // playlist is expanding
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 asks applyToolbarTheme to take colors from the toolbar theme; onToolbarSwatchReady
        // may repaint later with a computed color.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470645_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is omitted and onCreate's getInt falls back to 0. The other values are written
     * unconditionally, null strings included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * List position and playback state are saved on every pause, so a later refreshPlaylistAdapter
     * can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Only for expandable playlists: a status of EXPANDED re-runs the expansion, while SAVED
     * reloads from file with the same max age as a first load; other statuses leave the current
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio470645_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The info task is cancelled before teardown so its callback does not post dialog work for a
     * destroyed activity; the player was already unbound in onStop, so only the reference is
     * dropped here.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0. Only listIndex is read back in this class;
     * playerState and currentTrack are written only when a playlist exists, and commit writes
     * synchronously before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    // state info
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
     * Flags that the upcoming stop is part of a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player with the START action and player type 0 unless a binding exists or is
     * pending; the cache binding is marked bound only when bindService reports success. The three
     * local receivers are registered once each, guarded by their null fields, and refreshControls
     * shows the no-track state until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindPending) {
            // Bind to the service
            playerBindPending = true;
            Intent bindIntent = new Intent("com.dev.app.cheb.azzdin.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.cheb.azzdin.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();

    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache task,
     * whose background loop reads activity.cacheService, before that service is unbound. Both
     * bindings and all three receivers are released so onStart can redo them, and the cached title
     * and seek bar views are dropped so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio470645_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed or pending binding is unbound.
        if (playerBound || playerBindPending) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopTitleBlink();
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Row taps start playback of the tapped index through playTrackAt; negative positions such as
     * RecyclerView.NO_POSITION are skipped.
     */
    @Override
    public void onItemClick(int position) {
        // when user clicks on an item in the list
        if (position < 0) {
            // not an item
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go to the service only when it holds this playlist; otherwise they
     * just move the local current index and redraw the rows, without playback. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a short toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 here as at every other place in this class that
                        // hands the playlist to the service.
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // TRACK_INDEX carries the local current index so playback starts where the
                        // list points; player type 0 matches the value used when binding.
                        intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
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
                    break;

            }
        }
    }

    /**
     * Share is promoted to an always-visible action with its icon when enabled; the refresh item
     * stays only while needRefresh is true, and its reference is kept so the spinner can be
     * swapped in. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            // not enabled
            menu.removeItem(R.id.share);
        }

        // refresh item
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens so the checked shuffle and repeat entries follow the stored
     * modes; isShuffle is true for SEQUENTIAL and then selects the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                boolean isShuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                submenuItem = submenu.findItem(isShuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                // The default label falls through to OFF, so any unlisted mode checks the off
                // entry.
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices apply only when a playlist exists, shuffle choices always; menu choices pass
     * no message, so they change modes without a toast. Items not handled here, and repeat items
     * with no playlist, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // refresh data
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            case R.id.goto_current_track:
                returnValue = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                returnValue = true;
                break;
            case R.id.share:

                // Share text prefers what the service reports as now playing, skipping the
                // no_track placeholder and appending the URI of a remote track; otherwise the
                // local current track is described, and as a last resort the app label is used.
                // For example, a prepared service on remote URI u with now-playing text T yields
                // listening_to(T), a space, then u.
                String describeThis = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        describeThis = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (describeThis.length() > 0)
                            describeThis += " ";
                        describeThis += track.uri;
                    }
                }
                else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        describeThis = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (describeThis.length() == 0) {
                    describeThis = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, describeThis);
                startActivity(shareIntent);

                returnValue = true;
                break;
        }
        if (!returnValue && super.onOptionsItemSelected(item))
            return true;
        return returnValue;
    }

    /**
     * Menu item ids carry the track index and group ids select the action, matching the menu built
     * in onCreateItemContextMenu; id -1 is not a track and goes to the superclass. Groups 1 to 3
     * set a ringtone, notification or alarm sound, asking first for settings write access when
     * canWriteSettings is false and then for storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Share builds text for the chosen row rather than the current track; a missing
            // playlist or track shows a toast and starts nothing.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String describeThis = describeTrack(track);
                            if (describeThis.length() == 0) {
                                describeThis = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, describeThis);
                            intent = shareIntent;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Track info: the item is stored as pendingInfoItem and progress dialog 3 is shown;
            // onPrepareDialog starts the actual fetch for that item.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        pendingInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;
            // Download and play: a PLAY intent for this track, with playlist id, manager prefix,
            // title and a PendingIntent that loads the saved playlist file, is wrapped in a
            // PendingIntent and given to the cache service with autoplay on, through the bound
            // service or a DOWNLOAD intent. Each PendingIntent gets a fresh IdGenerator request
            // code because PendingIntents with equal intents and request codes resolve to the same
            // token.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        // start download, then launch service
                        int requestId = IdGenerator.next();
                        Playlist queue = playlist;
                        final String trackTitle = track.title;

                        intent = new Intent("com.dev.app.cheb.azzdin.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
                        if (queue != null) {
                            intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_ID", queue.id);
                        }
                        intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_MANAGER_PREFIX", Audio470645_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.dev.app.cheb.azzdin.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio470645_PlaylistManager.createLoadIntent(this, "Audio470645_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent playWhenDownloaded = PendingIntent.getService(this, requestId, intent, 0);
                        if (playWhenDownloaded != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, playWhenDownloaded);
                            } else {
                                intent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", track.uri);
                                intent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT", playWhenDownloaded);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            // Download only: the same download path without autoplay; live streams and tracks that
            // are not downloadable fall out of the case.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(track.uri);
                        }
                        else {
                            intent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", track.uri);
                            intent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancel works only with a bound cache service; unlike download and delete there is no
            // intent path.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            // Both play entries start the chosen track.
            case 14:
            case 15:
            {
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:
            {
                // quick-pause item
                if (audioService != null && playlist != null) {
                    // Pause, like stop below, is sent only when the service holds a matching
                    // playlist and the chosen row is its current index, so another row's menu
                    // cannot pause the track that is playing.
                    boolean sameQueue = playlist.matches(audioService.getPlaylist());
                    boolean sameTrack = sameQueue && playlist.isCurrentIndex(trackIndex);
                    if (sameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17:
            {
                // quick-stop item
                if (audioService != null && playlist != null) {
                    boolean sameQueue = playlist.matches(audioService.getPlaylist());
                    boolean sameTrack = sameQueue && playlist.isCurrentIndex(trackIndex);
                    if (sameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Reset progress: for the current track the player seeks to 0 and the cached progress
            // is set to 0; for any other track only the cached progress is reset, which needs the
            // cache service. Rows are redrawn only if one of the two happened.
            case 18:
            {
                if (audioService != null && playlist != null) {
                    boolean sameQueue = playlist.matches(audioService.getPlaylist());
                    boolean sameTrack = sameQueue && playlist.isCurrentIndex(trackIndex);
                    boolean changed = false;
                    if (sameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            }
            // Delete goes to the bound cache service when available, otherwise through a DELETE
            // intent that starts it.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.uri);
                        }
                        else {
                            intent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached when a known group broke out of its case, such as a disabled share or a track
        // that cannot be downloaded; the event is still reported as handled.
        return true;
    }

    /**
     * Adds entries only for a valid index; each entry uses the track index as its item id and the
     * action number as its group id, the pair onContextItemSelected decodes. The ringtone entry is
     * also left out on devices without telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioItem != null) {
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending action, then asks whether to open the system write-settings screen for
     * this package; the return arrives in onActivityResult under request code 50, which resumes
     * with requestSaveWithPermission. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dev.app.cheb.azzdin"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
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
     * Second stage: with storage permission the sound is set straight away and the pending values
     * cleared; otherwise a rationale dialog or a direct permission request follows. The sound type
     * number doubles as the permission request code, which is how onRequestPermissionsResult knows
     * which type to set.
     */
    private void requestSaveWithPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // we have permission, can proceed
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // We should show an explanation.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals the requestCode stored on entry.
                                ActivityCompat.requestPermissions(Audio470645.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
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
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Grant results are empty when the request was cancelled, hence the length checks. The track
     * comes from pendingTrackIndex, set before the request, and both pending values are cleared
     * after any result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen; the result code is ignored and
     * access is checked again directly. When granted and both pending values are still set, the
     * flow continues with the storage permission step; otherwise it is abandoned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // re-call
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a toast and stops. The work itself is done by SetRingtoneService, given the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // device without telephony capabilities
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            // Outcomes come back as SetRingtoneService broadcasts, for which SetRingtoneReceiver
            // is registered in onStart.
            intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display strings; any other value
     * throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Null or empty messages are dropped; the toast is created once with empty text and afterwards
     * only given new text and shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the control color is the foreground color of the toolbar theme, or the previous
     * value when the theme attribute is unset; any other argument is used directly. The accent
     * starts equal to the control color and becomes the theme's secondary color when a toolbar
     * theme exists, then both tint the matching views.
     */
    private void applyToolbarTheme(int toolbarColor) {

        if (toolbarColor == -1) {
            // default
            int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                controlColor = ThemeUtils.getForegroundColor(themeContext);
            }
        }
        else {
            controlColor = toolbarColor;
        }
        accentColor = controlColor;

        int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getSecondaryColor(themeContext, controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

    }

    /**
     * Writing system settings needs an explicit user grant only from API 23; below that this
     * returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists, an indeterminate progress view replaces it and refreshAnimating
     * stays false; otherwise refreshAnimating is set so onCreateOptionsMenu starts the spinner
     * when the item appears.
     */
    private void startRefreshAnimation() {
        boolean needsAnim = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            needsAnim = false;
        }

        refreshAnimating = needsAnim;
    }

    /**
     * Restores the normal refresh item view and clears any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshAnimating = false;
    }

    /**
     * The playlist is not put into the intent; it is handed over through the static
     * setLoadedPlaylist before the SAVE service starts, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.action.SAVE", null, this, Audio470645_PlaylistManager.class);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470645_playlist.json");
        Audio470645_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that brings each track's cache entry in line with the files on disk and with
     * what the player is doing. The activity field must be set before execute, as startCacheTask
     * does; doInBackground returns whether any entry changed, and onPostExecute redraws the list
     * only then.
     */
    class PlaylistCacheTask extends AsyncTask {

        Audio470645 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;
            // Service references are copied once at the start; the loop checks isCancelled for
            // each track so onStop and a cache disconnect can end it early.
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.cacheService;

            if (activity.playlist != null && cacheService != null) {
                Playlist playlist = activity.playlist;
                // When caching is disabled, deleteExpiredFiles is false and every downloaded entry
                // counts as invalid: an entry flagged downloaded whose file exists still loses the
                // flag.
                boolean deleteExpiredFiles = CachePreferences.isCacheEnabled();
                boolean checkForDownloads = CachePreferences.isAutoDownloadEnabled();

                // With the player connected the pass also starts queued downloads and updates play
                // states; without it only the file checks in the else branch run.
                if (audioService != null) {
                    boolean sameQueue = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's item, and sameQueue being false
                    // already keeps the play-state block at the end of the loop from running.
                    AudioItem currentItem = sameQueue ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);

                        if (cacheService.containsEntry(fromUri)) {

                            CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                            // Two mismatches are repaired: an entry flagged downloaded whose file
                            // is missing, or with caching off, loses the flag, and an entry in
                            // DOWNLOADED state without the flag gets it when its file exists, or
                            // drops back to NONE when not.
                            if (cacheItem.downloaded) {
                                boolean cacheIsValid = deleteExpiredFiles;
                                if (cacheIsValid) {
                                    String cacheFile = cacheItem.path;
                                    cacheIsValid = cacheFile != null && cacheFile.length() > 0 &&
                                        cacheService != null &&
                                            new File(cacheService.getCachePath(cacheFile)).exists();
                                }
                                if (!cacheIsValid) {
                                    cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheIsValid = deleteExpiredFiles;
                                if (cacheIsValid) {
                                    String cacheFile = cacheItem.path;
                                    cacheIsValid = cacheFile != null && cacheFile.length() > 0 &&
                                            cacheService != null &&
                                            new File(cacheService.getCachePath(cacheFile)).exists();
                                }
                                if (cacheIsValid) {
                                    cacheService.setDownloaded(fromUri, true);
                                }
                                else {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are started only when auto-download is enabled and
                            // the track is downloadable and not a live stream.
                            if (checkForDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                // queued downloads
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    cacheService.startDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!sameQueue || !currentTrack) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (sameQueue && currentTrack) {
                            // only update state if it is the playlist being played
                            if (audioService.isPlaying()) {
                                // A streaming player marks STREAMING and local playback PLAYING; a
                                // paused player marks PAUSED, and any other state leaves the entry
                                // as it is.
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;

                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player only the downloaded-file checks run; play states are not
                    // touched.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;

                        if (cacheService.containsEntry(fromUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                boolean cacheIsValid = deleteExpiredFiles;
                                if (cacheIsValid) {
                                    String cacheFile = cacheItem.path;
                                    cacheIsValid = cacheFile != null && cacheFile.length() > 0 &&
                                            cacheService != null &&
                                            new File(cacheService.getCachePath(cacheFile)).exists();
                                }
                                if (!cacheIsValid) {
                                    cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheIsValid = deleteExpiredFiles;
                                if (cacheIsValid) {
                                    String cacheFile = cacheItem.path;
                                    cacheIsValid = cacheFile != null && cacheFile.length() > 0 &&
                                            cacheService != null &&
                                            new File(cacheService.getCachePath(cacheFile)).exists();
                                }
                                if (cacheIsValid) {
                                    cacheService.setDownloaded(fromUri, true);
                                    changed = true;
                                }
                                else {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the task is declared with raw Object types; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // The isCancelled check skips the redraw for a task cancelled after its background
            // work finished.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

    /**
     * The activity is assigned before execute because doInBackground dereferences it; the task is
     * kept in cacheTask so onStop and a cache disconnect can cancel it.
     */
    private void startCacheTask() {
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Hands the manager a playlist shell with folder, modes and id set, through the static
     * setLoadedPlaylist, plus the ids of the four resource arrays, and asks it to expand them and
     * save the result under the JSON file name. The new tracks come back as PLAYLIST_EXPANDED,
     * which, like an ERROR_EXPANDING status, stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470645_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio470645/playlist_899867_532887_470645";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio470645_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470645_track_files);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470645_track_titles);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470645_track_descriptions);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470645_track_types);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470645_playlist.json");
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * statusText is updated even when no title view is found, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static String getTimeString(int progress) {
        return TimeFormatter.format(progress);
    }

    /**
     * The view is looked up once and cached; the blink timer and stopTitleBlink act on the same
     * field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.cheb.azzdin.SetRingtoneService.ERROR".equals(action);
            }
        }


    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }


    }

    /**
     * Receives results from the playlist manager. For LOADED and EXPANDED the new playlist
     * replaces the current one and takes the stored shuffle and repeat modes, then is synced with
     * the service, shown, and checked by the cache task when bound. NOT_LOADED falls back to a
     * fresh expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // got regular playlist
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio470645_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (cacheBound) {
                        startCacheTask();
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved straight back; the expanded branch does not save
                    // here because its request already set SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // If the service is paused on this playlist, the time starts blinking as after
                    // a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio470645_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (cacheBound) {
                        startCacheTask();
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.broadcast.ERROR".equals(action)) {
                // could be that it was save or load one that had the error
                String statusString = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // keeps the track position and state of the service's playlist when a reloaded copy replaces it
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Callers have already set playlist to newPlaylist, so sameAs compares the service's list
        // with the new one. A different object that still matches lends the new list its current
        // track and playback state; a non-matching service list is left in place and the new one
        // is not handed over. When the service had no list, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.sameAs(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        // current playlist is something different, ignore it
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // Example: the service list points at index 4 but the service's current item
                    // is another track, so the lookup falls back to indexOf in the new list, then
                    // to indexOfUri; -1 from both leaves the new list's index unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // try to get the track from audio service
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            trackIndex = newPlaylist.indexOf(activeTrack);
                            if (trackIndex == -1) {
                                // try making the comparison with just file name
                                trackIndex = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter once, with this activity as context, click listener and context-menu
     * listener, and later only swaps its playlist. The row saved by savePlaylistState is scrolled
     * to, then a pending autoplay runs if the service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470645));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int pos = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            // The launch index wins over autoPlayPending. Playback starts only if the service is
            // stopped or paused on another playlist, so a session of this list is not interrupted,
            // and the request is cleared either way. Without a service connection both requests
            // stay for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean sameQueue = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean sameQueue = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the local current index, then reads the item through the adapter; an index the adapter
     * cannot resolve plays nothing. The service gets this playlist and a play request for the
     * index. The cached title view is dropped so the next title lookup is fresh, and with no
     * binding the play intent is reused to bind, whose connection then refreshes the controls.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;
                if (!playerBound) {
                    playerBindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age in milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470645.PlaylistManager.action.LOAD", null, this, Audio470645_PlaylistManager.class);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470645_playlist.json");
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * On connect the service is taken from the binder's reference and the controls refreshed. An
     * empty service playlist is replaced by this one; a matching one is adopted, so activity and
     * service share one Playlist object with its current index and state. Then any pending
     * autoplay runs and the mode icons are updated.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            playerBound = true;
            refreshControls();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // if the same, copy the state, otherwise, leave the other one alone
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Unlike refreshPlaylistAdapter, this path plays the pending track without
                // checking the service's state.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * On connect, changeFile and then mergeCache are called in that order before the
     * reconciliation task starts; on disconnect all cache references are dropped and a running
     * task is cancelled because it reads cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeCache("Audio470645_cache.dat");
            startCacheTask();

        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            cacheBound = false;
            cacheServiceHolder = null;
            cacheService = null;
            if (cacheTask != null) {
                cacheTask.cancel(true);
                cacheTask = null;
            }
        }
    };

    /**
     * Reads the stored name under REPEAT_MODE, defaulting to OFF. Enum.valueOf either returns a
     * constant or throws IllegalArgumentException for an unknown name, so the playlist and service
     * fallbacks below are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            repeatMode = Enum.valueOf(Playlist.RepeatMode.class,
                    pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the name
     * so getRepeatMode returns it later and after a restart; a null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String temporaryMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);

        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (temporaryMessage != null && temporaryMessage.length() > 0) {
            showToast(temporaryMessage);
        }
    }

    /**
     * Same lookup as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            shuffleMode = Enum.valueOf(Playlist.ShuffleMode.class,
                    pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Only a switch to SHUFFLE reorders; setting SEQUENTIAL changes the mode field on both lists
     * without restoring any earlier order. The chosen mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String temporaryMessage) {

        if (playlist != null)  {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }
        Playlist temp = audioService != null ? audioService.getPlaylist() : null;
        if (temp != null) {
            temp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // if not the same playlist, then we must explicitly shuffle, otherwise we've already shuffled the audioService's copy
                if (playlist == null || !temp.hasSameOrder(playlist)) {
                    temp.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (temporaryMessage != null && temporaryMessage.length() > 0) {
            showToast(temporaryMessage);
        }

    }

    /**
     * Updates the controls from the player's local broadcasts, but returns early on every
     * broadcast while the service does not hold this activity's playlist, so playback started
     * elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // if playlist isn't playing, don't do anything
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.STATE");
                intent.getIntExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState s = Enum.valueOf(AudioService.PlaybackState.class, stateName);
                switch (s) {
                    // Stopped resets the seek bar and time, shows play, stops blinking and blanks
                    // the title unless it is unset or already the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlaybackButtons(false);
                        stopTitleBlink();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlaybackButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full refreshControls, which also restarts the once-a-second
                    // progress polling; Paused shows play and starts the blinking time.
                    case Playing:
                        refreshControls();
                        setPlaybackButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        setPlaybackButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they follow the player's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only if the seek bar was already looked up; this
                // branch does not fetch it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.cheb.azzdin.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(getTimeString(position));
                }
            }
            else if ("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes no_track; while the player is stopped, a real
                // text is blanked unless the title is still unset or no_track.
                String title = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    }
                    else {
                        // clear it out
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.dev.app.cheb.azzdin.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Managed dialogs: 2 is the track info view, inflated here and kept in trackInfoView for
     * onPrepareDialog to fill, with OK and cancel both clearing showingTrackInfo; 3 is the
     * indeterminate progress shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 showingTrackInfo = false;
                             }
                         }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 showingTrackInfo = false;
                             }
                         }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                         // Cancelling the progress dialog ends the fetch and removes the dialog,
                         // so the next showDialog(3) builds a new one and onPrepareDialog starts a
                         // fresh fetch.
                         if (infoTask != null) {
                             infoTask.cancel(true);
                             infoTask = null;
                             pendingInfoItem = null;
                             removeDialog(3);
                         }
                     }
                 }
                );
                dialog = progressDialog;
                break;
        }
        if (dialog == null)
            dialog = super.onCreateDialog(id);
        return dialog;
    }

    /**
     * For dialog 3, starts fetching info for pendingInfoItem each time the dialog is shown; for
     * dialog 2, fills the info view from the stored fields. Fetch results go through handler,
     * which removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 3) { // progress
            final AudioItem item = pendingInfoItem;
            if (item != null) {

                // Live streams get a status page fetch unless that URL failed before, in which
                // case the dialog is filled from ShoutcastInfo.empty() with only the item's own
                // title and description.
                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        infoTask = new HtmlFetchTask(new HtmlFetchTask.ResultListener() {

                            @Override
                            public void onError(String url, int code) {
                                // A failure records the URL, so the next request for that
                                // stream skips the fetch.
                                lastBadHtml = url;
                            }

                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        ((HtmlFetchTask) infoTask).execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingInfoItem = item;
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // A metadata title is used only when non-empty, otherwise
                                        // the playlist title; artist, album and year are taken as
                                        // the metadata gives them, and the status block is
                                        // emptied.
                                        trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoArtist = info != null ? info.artist : null;
                                        trackInfoAlbum = info != null ? info.album : null;
                                        trackInfoYear = info != null ? info.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened by file descriptor under the playlist folder, so
                    // folder F and URI s.mp3 give F/s.mp3; an IOException ends the fetch with a
                    // toast. Other tracks are read from their URI.
                    if (item.isAsset()) {
                        infoTask = new AssetMetadataTask(metadataListener);
                        try {
                            String assetFileName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetFileName = assetFolder + "/" +  assetFileName;
                            AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                            ((AssetMetadataTask) infoTask).execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio470645.this, getString(R.string.track_has_no_title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        infoTask = new UrlMetadataTask(metadataListener);
                        ((UrlMetadataTask) infoTask).execute(item.uri);
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so the dialog is closed again
                // with a toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio470645.this, getString(R.string.track_has_no_title), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        else if (id == 2) {
            // Each optional field hides its heading, divider line and text together when empty, so
            // no blank section shows. The scroll offset is applied in a post so it runs after the
            // description has been laid out.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View a, b;
                a = trackInfoView.findViewById(R.id.artist_heading);
                b = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (a != null) a.setVisibility(View.VISIBLE);
                    if (b != null) b.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (a != null) a.setVisibility(View.GONE);
                    if (b != null) b.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                a = trackInfoView.findViewById(R.id.album_heading);
                b = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (a != null) a.setVisibility(View.VISIBLE);
                    if (b != null) b.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (a != null) a.setVisibility(View.GONE);
                    if (b != null) b.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                a = trackInfoView.findViewById(R.id.year_heading);
                b = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (a != null) a.setVisibility(View.VISIBLE);
                    if (b != null) b.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (a != null) a.setVisibility(View.GONE);
                    if (b != null) b.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                a = trackInfoView.findViewById(R.id.shoutcast_heading);
                b = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (a != null) a.setVisibility(View.VISIBLE);
                    if (b != null) b.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (a != null) a.setVisibility(View.GONE);
                    if (b != null) b.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                a = trackInfoView.findViewById(R.id.description_heading);
                b = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (a != null) a.setVisibility(View.VISIBLE);
                    if (b != null) b.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (a != null) a.setVisibility(View.GONE);
                    if (b != null) b.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns false for a null URL or the URL of the last failed fetch; any other URL gets a
     * fetch.
     */
    private boolean hasNewHtml(String urlPath) {
        // whether the status page has not already failed for this url
        boolean newHtml = false;
        if (urlPath != null) {
            newHtml = !urlPath.equals(lastBadHtml);
        }
        return newHtml;
    }

    /**
     * Clears the in-flight fetch, then builds the dialog text on the handler. With stream info the
     * title becomes the playlist title, two line separators and the song title, for example Radio,
     * a blank line, then Tune, and the status block lists online state, current and unique
     * listeners, peak and maximum listeners, and bitrate, one per line. Artist, album and year are
     * set empty.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status is shown as online.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reloads the content ad into the same container once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing is true and the service
     * holds this playlist, play otherwise.
     */
    private void setPlaybackButtons(boolean playing) {

        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is connected and holds a playlist matching this one, whether or not
     * audio is actually playing; playlist is read once into a local so both checks see the same
     * object.
     */
    private boolean isPlayingPlaylist() {
        Playlist temp = playlist;
        return audioService != null && (temp != null && temp.matches(audioService.getPlaylist()));
    }

    /**
     * Modes live in a file with a fixed name, separate from the activity-private getPreferences
     * file that stores the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.cheb.azzdin.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL, and any other value through default, uses the accent tint; SHUFFLE uses the
     * control tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (b != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, while OFF and ALL_TRACKS share the repeat drawable
     * and differ in tint, with the control tint marking repeat as on.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                default:
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Re-finds the seek bar on every call. If the service is missing or holds another playlist,
     * everything resets to zero with the no_track title. Otherwise the bar gets the duration as
     * its maximum, position and duration labels are filled, with -1 from the service shown as
     * 0:00, and polling starts after 1000 ms while playing.
     */
    private void refreshControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // Playback buttons
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlaybackButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // do not set to status message if the track title is already there
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(getTimeString(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    currentTime = audioService.getDuration();
                    if (currentTime != -1) {
                        setTotalTimeText(getTimeString(currentTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; user drags seek only while the service
                // holds this playlist, but the time label follows any user drag while the service
                // is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getTimeString(progress));
                        }
                    }
                });
                setPlaybackButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so polling ends on pause or stop; a -1 position is labelled 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(getTimeString(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Does nothing until the time view has been looked up; otherwise stops the blink timer and
     * leaves the time visible.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Supplies the audio_main layout; the lookups in onCreate run after super.onCreate and expect
     * the views of this layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch color, so the controls keep their background. The accentColor argument is
     * passed to applyToolbarTheme as its toolbar color, so it becomes the control tint unless it
     * is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

}
