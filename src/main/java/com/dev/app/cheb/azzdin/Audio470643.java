/*
 * Runs an audio playlist screen that drives playback through a bound AudioService and tracks
 * download and cache state through a bound AudioCacheService. onStart binds both services and
 * registers local broadcast receivers, and onStop saves, cancels, unregisters and unbinds what
 * onStart set up. The playlist is either built at once from resource arrays or loaded or expanded
 * in the background by Audio470643_PlaylistManager, which broadcasts the result back; each new
 * playlist is then synced with the service, attached to the list adapter and swept against the
 * cache. Player broadcasts keep the seek bar, title, play/pause buttons and list rows current.
 * Context-menu actions share tracks, fetch track info into dialogs and manage downloads. They also
 * set system sounds, which first pass a write-settings check and then a storage-permission check,
 * with the pending action held in two int fields.
 */
package com.dev.app.cheb.azzdin;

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

public class Audio470643 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this activity; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    /**
     * Content view of the track-info dialog (id 2). It is inflated in onCreateDialog and filled in
     * onPrepareDialog, and stays null until that dialog has been created once, so prepare and save
     * code check it before use.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it live from the
     * dialog's scroll view, onCreate restores it, showTrackInfo resets it to 0 for a new track,
     * and onPrepareDialog scrolls back to it after filling the description.
     */
    int trackInfoScrollY;
    /**
     * Title line of the track-info dialog. This field and the five after it are written by
     * fillTrackInfo, saved and restored across recreation, and read by onPrepareDialog; a null or
     * empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before the progress dialog (id 3) is shown and
     * cleared once results are shown or the fetch is cancelled. It is parcelled into saved state
     * so that onCreate can treat a fetch as still in progress after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch started for pendingTrackItem. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, so a late result cannot open a dialog for a track the user gave
     * up on.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * URI of the last live stream whose status-page fetch reported an error. isDifferentHtml
     * compares against it, so that stream goes straight to a dialog without status data instead of
     * being fetched again. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the track arrays need the playlist manager to build the playlist, as decided by
     * Playlist.isExpandable. It selects loading instead of building in onCreate, reloading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the player service are available. The
     * service connection or refreshPlaylistAdapter consumes it, whichever finds both ready first,
     * and clears it afterwards.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity hands over a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, kept only when needRefresh is set.
     * startRefreshAnimation swaps a progress view into it and stopRefreshAnimation removes it; it
     * is null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    // Set when the refresh indicator should start as soon as the refresh menu item exists.
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists, so only
     * they offer a manual re-expansion.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be shown. The dialog's OK and cancel handlers clear
     * it. onPrepareDialog fills the dialog only when it is set, and it is persisted so the dialog
     * can reappear after recreation.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist. When the service already holds an equal playlist, the service's
     * instance replaces this one so both share one current index. The playlist manager's result
     * also replaces it, and it is null until one of the build paths has run.
     */
    private Playlist playlist;
    private AudioCacheApi cacheConnectionHolder;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cache-status sweep currently running; onStop cancels it and sets this to null.
     */
    private PlaylistMetadataTask metadataTask;
    
    /**
     * String-resource label used as the share text when nothing better is known. onCreate fills in
     * the app's default label while it is still -1.
     */
    int sourceId = -1;

    /**
     * Menu group of the sound action waiting for permission (1 ringtone, 2 notification, 3 alarm).
     * The same number is used as the runtime-permission request code, and -1 means no request is
     * pending. Every exit from a permission flow resets it.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index of the sound action waiting for permission, paired with pendingPermissionRequest
     * and reset to -1 with it.
     */
    private int pendingPermissionResult = -1;

    /**
     * Player type, read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so that fast repeated mode taps replace the shown text
     * instead of queueing separate toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for play, pause, title and time, and for mode indicators when their mode is active;
     * applyThemeColors replaces the initial value.
     */
    private int accentColor = -536870913;
    /**
     * Tint for mode indicators in their inactive state, derived from accentColor by
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is recorded even while the title view is missing,
     * saved across recreation, and compared with the no-track string to decide whether the title
     * may be replaced.
     */
    private String statusText;
    /**
     * serviceBindingStarted means a bind was requested, while serviceBound means the connection
     * callback has run. onStop unbinds when either is set, so a bind that has not connected yet is
     * still released.
     */
    private boolean serviceBindingStarted = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Holds the boolean returned by bindService, not whether the connection has arrived, so onStop
     * unbinds only when the system accepted the bind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * These five flags gate which context-menu entries are added and which menu actions run; each
     * starts enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility phase for the next blink tick; each tick applies it and then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread.
     * It is used to defer dialog changes from dialog callbacks and task results.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start; -1 means none. Whichever
     * path starts it (the service connection or refreshPlaylistAdapter) resets it, so it plays
     * only once.
     */
    private int autoPlayTrack = -1;


    /**
     * On connect, the UI is refreshed, the playlists are reconciled and any requested auto-play is
     * started. If the service already holds a non-empty playlist equal to ours, its instance is
     * adopted so both sides share one current index. If it holds none or an empty one, ours is
     * handed over. A different non-empty playlist in the service is left as it is.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose reference points at the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the reconciliation so the controls reflect whatever the service is
            // already doing.
            refreshPlaybackUi();

            // Resume blinking the time text if needed
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // Covers a service left paused on this playlist by an earlier instance of the
                // screen, so the blinking time shows the pause at once.
                startTitleBlink();
            }

            // Copy in our playlist if we need one
            if ((playlist != null) && (audioService != null)) {
                // Reads the service's playlist to decide which playlist object both sides will
                // share.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's object lets index moves made by the player show
                        // up in this list without copying.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has nothing to play, so it takes this screen's playlist with
                    // auto-play off, which starts nothing by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playing?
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

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the player service: the cache service is taken from the
            // binder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The cache file is selected and this screen's own cache file is merged into it before
            // the sweep starts, so the sweep reads the merged entries.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio470643_cache.dat");
            // A sweep runs on each cache connection, so cache states are checked against files on
            // disk every time the screen starts.
            startMetadataTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A lost connection clears the service reference, so later menu actions fall back to
            // sending intents to AudioCacheService.
            cacheConnectionHolder = null;
            audioCacheService = null;
        }
    };

    // Blinks the current time text while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks are skipped until the time view has been looked up; stopTitleBlink later
            // restores VISIBLE, so the view is not left hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once per second to move the seek bar and time text. It re-posts itself
     * only while the service reports playing, so a pause or stop ends the loop and a new play must
     * post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none to report; the time text then shows
                // 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // The repeat is posted on the seek bar, so it runs on the main thread together
                // with the other UI updates.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470643_activity_title);
    }

    private static boolean defaultFlag = true;

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop become intents sent
     * with startService, so the player runs as a started service and not only while bound.
     * Previous and next go to the service only when it holds this playlist; otherwise they just
     * move the local selection and redraw the list, which starts nothing.
     */
    @Override
    public void onClick(View view) {
        int viewId;

        // Null views are ignored.
        if (view == null) {
            return;
        }

        viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service first, so pressing play
                // takes the player over from another playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at the playlist's current index, or 0 when there is no playlist; for
                // example, after the next button moved the selection to 3, play begins at track 3.
                intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // The service moves its own index, and the UI follows through its broadcasts.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            // Without a playing service, only the highlighted row moves and the list is redrawn.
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
        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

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
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each change shows a toast saying
            // which one is now active.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF :
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK :
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS :
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Row taps play that track. Negative positions, such as a row that is no longer bound, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action and the item id
     * carries the row position, which is how onContextItemSelected recovers both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        // Invalid positions or no playlist produce no entries.
        if ((playlist == null) || (! playlist.isValidIndex(position))) {
            return;
        }

        item = playlist.getItem(position);
        // Track info (group 6) is offered only when the row has an item; its title becomes the
        // menu header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            // The ringtone entry also needs canSetRingtone, so it is left out on devices that
            // report no phone radio.
            if (canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text of the form title (artist, album, year), including only the non-empty
     * parts. For example, title "Song", no artist, album "A" and year "1999" give "Song (A,
     * 1999)". Remote items get their URI appended. With no title the URI alone is used, and with
     * neither the inner text is empty; the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        String title;
        String artist;
        String year;
        String album;
        String line;

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            title = item.title;
            artist = item.artist;
            album = item.album;
            year = item.year;

            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);

            // The bracket is added only when at least one of artist, album or year is present;
            // otherwise the line is the bare title.
            if (haveArtist || haveAlbum || haveYear) {
                line = title + " (";
                if (haveArtist) {
                    line += artist;
                    if (haveAlbum) {
                        line += ", " + album;
                    }
                    if (haveYear) {
                        line += ", " + year;
                    }
                }
                else {
                    if (haveAlbum) {
                        line += album;
                        if (haveYear) {
                            line += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        line += year;
                    }
                }
                line += ")";
            }
            else {
                line = title;
            }

            // Remote tracks add their URI so the recipient can open the stream or file.
            if (item.isRemote()) {
                if (line.length() > 0) {
                    line += " ";
                }
                line += item.uri;
            }

            result = line;
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            result = item.uri;
        }

        // The format string is applied even to an empty description.
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs the action picked from a track's menu, using the group id as the action and the item id
     * as the track index. Actions that are handled return true, including early exits for an
     * unusable item, so the event does not reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        Intent intent = null;
        String message;
        AudioItem audioItem;
        Intent cacheTrackIntent;

        // An item id of -1 means the item does not carry a track index, so it goes to the
        // superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 share one flow: write-settings access first, then storage permission. The
        // number passed along is the sound kind and later also the permission request code.
        switch (item.getGroupId()) {

            // set as ringtone
            case 1 :
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            // set as notification sound
            case 2 :
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            // set as alarm sound
            case 3 :
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // share
            case 4 :
                if (shareMenuEnabled) {
                    // Sharing sends plain text through ACTION_SEND; a missing playlist or item
                    // shows an error toast instead.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            message = describeItem(audioItem);
                            // Fallback share text built from the app label, used if the
                            // description comes out empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppLabels.getLabel(Audio470643.this, sourceId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Audio470643.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(Audio470643.this, message, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // show track info
            case 6 :
                // The track is parked in pendingTrackItem, and showing the progress dialog
                // triggers onPrepareDialog, which starts the fetch.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // cache, then play
            case 11 :
                // Downloads the track and plays it when done. A PendingIntent for the player's
                // PLAY action goes to the cache service, which can fire it when the download
                // finishes. The intent carries the track index, the playlist id, the manager's
                // action prefix and a nested PendingIntent that loads the saved playlist file, so
                // the player can rebuild the playlist.
                if (playlist == null) {
                    return true;
                }
                audioItem = playlist.getItem(trackIndex);
                // Live streams and items that are not downloadable cannot be cached; the event
                // still counts as handled.
                if ((audioItem == null) || (! audioItem.isDownloadable()) || (audioItem.trackType.isLiveStream())) {
                    return true;
                }
                // Create a pending intent that will auto-play the track when it is downloaded
                int requestCode = IdGenerator.next();
                // Request codes come from IdGenerator.next(). PendingIntents that match on intent
                // and request code are reused, so fresh codes keep each download's autoplay intent
                // separate.
                Playlist currentPlaylist = playlist;
                String desc = audioItem.title;
                cacheTrackIntent = new Intent("com.dev.app.cheb.azzdin.audio.action.PLAY", null, this, AudioService.class);
                cacheTrackIntent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", trackIndex);
                cacheTrackIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    cacheTrackIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                cacheTrackIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_MANAGER_PREFIX", Audio470643_PlaylistManager.getActionPrefix());
                if ((desc != null) && (! desc.isEmpty())) {
                    cacheTrackIntent.putExtra("com.dev.app.cheb.azzdin.extra.TITLE", desc);
                }
                // Pending playlist load action, so the player starts with this activity's playlist
                Intent playlistIntent = Audio470643_PlaylistManager.createLoadIntent(this, "Audio470643_playlist.json");
                // Wraps the playlist-load request as a service PendingIntent so the player can run
                // it later.
                PendingIntent playlistAction = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                cacheTrackIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_LOAD_INTENT", playlistAction);
                // The autoplay intent the cache service will fire for this download.
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, cacheTrackIntent, 0);
                if (pendingIntent != null) {
                    // A bound cache service is called directly. Otherwise a DOWNLOAD intent with
                    // the same autoplay PendingIntent starts the service, so the request works
                    // while the binding is still missing.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                    }
                    else {
                        Intent i = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
                        i.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", true);
                        i.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(i);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // download
            case 12 :
                if (playlist == null) {
                    return true;
                }
                audioItem = playlist.getItem(trackIndex);
                // Plain download, no autoplay; the same item checks apply as above.
                if ((audioItem == null) || (! audioItem.isDownloadable()) || (audioItem.trackType.isLiveStream())) {
                    return true;
                }
                // Bound service first, with a DOWNLOAD intent with AUTOPLAY false as the fallback.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri);
                }
                else {
                    Intent downloadIntent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;

            // cancel download
            case 13 :
                // Cancelling needs the bound service; there is no intent fallback, so the request
                // does nothing while the service is unbound.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // play, play cached
            case 14 :
            case 15 :
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // pause
            case 16 :
                // Pause and stop act only when the chosen row is the current track of the
                // service's playlist, and the service's start index and auto-play are cleared
                // before the command is sent.
                if (audioService == null || playlist == null) {
                    break;
                }
                // matches compares with the service's playlist; isCurrentIndex checks that the
                // chosen row is the current track.
                boolean isAudioActive = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                if (isAudioActive) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            // stop
            case 17 :
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isPlaying = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                if (isPlaying) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // rewind
            case 18 :
                // Rewind seeks the player to 0 when the row is the playing track, and in every
                // case where the cache service is bound it also resets the stored progress for
                // that URI. A track that is not current gets only its saved progress reset.
                if (audioService == null || playlist == null) {
                    break;
                }
                // Same current-track test as pause and stop.
                boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                boolean rewound = false;
                if (isCurrentTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    }
                    rewound = true;
                }
                else if (audioCacheService != null) {
                    // A track that is not playing can still be rewound through its stored cache
                    // progress.
                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    rewound = true;
                }
                // Redraw so progress shown in the rows reflects the reset.
                if (rewound) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;

            // delete cached file
            case 19 :
                // Deleting a cached file uses the bound service, or a DELETE intent to start it.
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(audioItem.uri);
                }
                else {
                    Intent i = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
                    startService(i);
                }
                break;

            default :
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Fills the dialog fields from stream status and file tags. With real stream status, the title
     * becomes the item title, two line breaks and the song now on air, and a status block lists
     * online state, listener counts and bitrate on separate lines. Without it, the title is the
     * item title and the status block is empty, which hides that section. Null tags empty the
     * artist, album and year fields.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info, TrackInfo tags) {
        String s;

        // The value returned by ShoutcastInfo.empty() is treated like null.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String cr = System.getProperty("line.separator");

            // A stream with no current song title keeps the bare item title.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + cr + cr + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online.
            if (info.status != 0) {
                s = getString(R.string.metadata_status_online);
            }
            else {
                s = getString(R.string.metadata_status_offline);
            }
            s += cr + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            s += cr + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            s += cr + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            s += cr + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            s = "";
        }
        // All five fields are overwritten on each call, so nothing from the previous track
        // remains.
        trackInfoShoutcast = s;
        // Null tags, as for streams or failed reads, give empty strings, which hide those
        // sections.
        trackInfoArtist = (tags != null) ? tags.artist : "";
        trackInfoAlbum = (tags != null) ? tags.album : "";
        trackInfoYear = (tags != null) ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Switches from the progress dialog to the filled info dialog. It can be called from fetch
     * callbacks, so the dialog work is posted to the handler and runs on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
        // Cleared before posting, so saved state taken from now on no longer records a fetch in
        // progress.
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog instead of dismissing it means its next
                    // showDialog runs onCreateDialog again with a fresh cancel handler.
                    removeDialog(3);
                    fillTrackInfo(item, info, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Makes a track current and asks the service to play it. The local index is set first, so the
     * row is highlighted even when no service is ready yet. Playback needs both an adapter item at
     * that index and a service reference.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is looked up through the adapter, so an index beyond the adapter's data plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        // The service is given this screen's playlist before each play so the index refers to the
        // same list.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force the title view to be looked up again
            titleView = null;

            // When the connection is not established, the same play intent is used to bind. The
            // connection callback then refreshes the UI, so no refresh is done here.
            if (! serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Background sweep that brings cache records in line with the files on disk and with player
     * state. For each playlist item that has a cache entry, downloaded flags are checked against
     * file existence, queued items may start downloading, and playing or streaming marks on tracks
     * that are not current are stopped. The service's current track gets its live state. The
     * result is true when anything changed, so the list is redrawn.
     */
    final class PlaylistMetadataTask extends AsyncTask {
        
        /**
         * Must be set before execute; startMetadataTask does this.
         */
        Audio470643 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // Snapshots of the activity's fields taken when the task starts; later changes are not
            // seen by this run.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService audioCacheService = activity.audioCacheService;

            // Without a cache service there is nothing to check and the result stays false.
            if ((playlist != null) && (audioCacheService != null)) {
                boolean trackExists;
                boolean isCurrentTrack;
                boolean isCurrentCache;
                CacheItem cacheItem;
                String uriString;
                AudioItem audioItem;
                AudioItem currentItem;
                int itemCount;
                CacheItem.CacheState cacheState;
                // With caching disabled, every cached file is treated as missing, so every
                // downloaded flag gets cleared.
                boolean keepCache = CachePreferences.isCacheEnabled();
                // Auto-download lets queued entries start during the sweep.
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service holds another playlist, currentItem becomes
                    // AudioItem.empty(), so no row is treated as the current track.
                    isCurrentTrack = playlist.matches(audioService.getPlaylist());
                    currentItem = isCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    itemCount = playlist.size();
                    // The cancel check on each item lets onStop's cancel(true) end a long sweep
                    // early.
                    for (int i = 0; ((i < itemCount) && (! isCancelled())); i++) {
                        audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        uriString = audioItem.uri;
                        // isCurrentCache marks the row that the service is playing.
                        isCurrentCache = audioItem.isSameAs(currentItem);
                        trackExists = audioCacheService.containsEntry(uriString);
                        if (trackExists) {
                            cacheItem = audioCacheService.getCacheItem(uriString);
                            // A record marked downloaded whose file is gone, or with caching
                            // disabled, loses the downloaded flag.
                            if (cacheItem.downloaded) {
                                boolean cacheExists = (keepCache && activity.isCachedFile(cacheItem.path));
                                if (! cacheExists) {
                                    audioCacheService.setDownloaded(uriString, false);
                                    result = true;
                                }
                            }
                            else {
                                // Check for bad data
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the flag is made
                                    // consistent either way: the flag is set if the file exists,
                                    // otherwise the state returns to NONE.
                                    boolean cacheExists = (keepCache && activity.isCachedFile(cacheItem.path));
                                    if (cacheExists) {
                                        audioCacheService.setDownloaded(uriString, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                            // The state is read from the record fetched before any setStatus calls
                            // in this iteration.
                            cacheState = cacheItem.state;
                            // Check if we can start a download
                            if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                boolean canCache = audioItem.isDownloadable();
                                boolean isStream = audioItem.trackType.isLiveStream();
                                if (canCache && (! isStream)) {
                                    audioCacheService.startDownload(audioItem.uri);
                                }
                            }
                            // Check for active state that should be stopped
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A playing or streaming mark stays only on the service's current
                                // track.
                                if (! (isCurrentTrack && isCurrentCache)) {
                                    audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // Check for current track status
                        if (isCurrentTrack && isCurrentCache) {
                            CacheItem.CacheState status;
                            // The current row gets STREAMING or PLAYING while audio runs,
                            // depending on the service's isStreaming.
                            if (audioService.isPlaying()) {
                                status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else {
                                // Neither playing nor paused, for example stopped: the record is
                                // left as it is and nothing counts as changed.
                                if (! audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setStatus(uriString, status);
                            result = true;
                        }
                    }
                }
                else {
                    // Without the player service, only file existence is checked; no playback
                    // states change.
                    itemCount = playlist.size();
                    for (int i = 0; ((i < itemCount) && (! isCancelled())); i++) {
                        audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        uriString = audioItem.uri;
                        trackExists = audioCacheService.containsEntry(uriString);
                        if (trackExists) {
                            cacheItem = audioCacheService.getCacheItem(uriString);
                            if (cacheItem.downloaded) {
                                boolean cacheExists = (keepCache && activity.isCachedFile(cacheItem.path));
                                if (! cacheExists) {
                                    audioCacheService.setDownloaded(uriString, false);
                                    result = true;
                                }
                            }
                            else {
                                // Check for bad data
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = (keepCache && activity.isCachedFile(cacheItem.path));
                                    if (cacheExists) {
                                        audioCacheService.setDownloaded(uriString, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The sweep's result arrives here as a Boolean on the main thread.
            Boolean boolResult = (Boolean) o;
            // A cancelled sweep does not touch the UI.
            if (isCancelled()) {
                return;
            }
            // The list is redrawn only when a record changed and the list view exists.
            if (boolResult && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Starts a new sweep with the activity attached. It is called when the cache service connects
     * and after a new playlist arrives.
     */
    private void startMetadataTask() {
        metadataTask = new PlaylistMetadataTask();
        metadataTask.activity = this;
        metadataTask.execute();
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; other values throw
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION :
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM :
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    
    /**
     * Final step of setting a sound. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and that the device can
     * take a ringtone. It then hands the item, the playlist folder and the type to
     * SetRingtoneService. Each failure shows a toast naming the sound kind.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        AudioItem item = null;

        // Checked first because the service works on external storage; without it no sound kind
        // can be set.
        String storageCheck = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(storageCheck)) {
            String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index leaves item null and leads to the could-not-get-item toast.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    return;
                }
                // The phone-radio check blocks only ringtones; notification and alarm sounds still
                // go ahead.
                if (! canSetRingtone()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String error = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The item is passed as an intent extra, so the service gets its own copy of the
                // track data.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            }
            else {
                String error = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String error = getString(R.string.error_no_playlist);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Records the pending action and asks the user to grant write-settings access. OK opens the
     * system screen for this app with request code 50, which onActivityResult handles. Cancel or
     * dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        // Stored before the dialog, since the user's answer comes back through separate callbacks.
        pendingPermissionRequest = ringtoneType;
        pendingPermissionResult = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        // The system screen is scoped to this app through its package URI.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.cheb.azzdin"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE :
                    default:
                        // Any button other than OK ends the flow.
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        break;
                }
            }
        }, 
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        });
    }

    /**
     * Second permission gate. It needs external-storage write permission: if granted, the sound is
     * set at once and the pending state cleared. If not, the permission is requested with the
     * sound kind (1 to 3) as request code, so onRequestPermissionsResult can map the answer back,
     * and a rationale dialog comes first when the system asks for one.
     */
    private void setAsSoundWithPermission(final int ringtoneType, final int trackIndex) {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Saved again because this method is re-entered from onActivityResult after the settings
        // screen.
        pendingPermissionRequest = ringtoneType;
        pendingPermissionResult = trackIndex;
        // On devices that grant at install time this check passes and the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK sends the request with pendingPermissionRequest as the
            // code, which equals the sound kind stored above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                ActivityCompat.requestPermissions(Audio470643.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                }, 
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
            }
            else {
                // Direct request; the sound kind doubles as request code.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else {
            // Maps the menu group to a RingtoneManager type; for example, group 2 sets the
            // notification sound.
            switch (ringtoneType) {
                case 1 :
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Done with the action, so nothing stays pending.
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound kinds from setAsSoundWithPermission; the track index
     * comes from pendingPermissionResult. Other codes go to the superclass. The pending state is
     * reset whatever the outcome, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1 :
                // An interrupted request delivers empty result arrays, which count as not granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset here too, so a denied request leaves no action pending.
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Shows a two-button confirmation dialog. The same click listener receives both buttons, and
     * cancel, such as tapping outside or back, goes to cancelListener.
     */
    private void showConfirmDialog(String prompt, 
            DialogInterface.OnClickListener positiveListener, 
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio470643.this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, positiveListener) 
                .setNegativeButton(android.R.string.cancel, positiveListener) 
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request code 50 is the return from the write-settings screen. Access now granted re-enters
     * setAsSoundWithPermission, which moves on to the storage check; refused access drops the
     * pending action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both halves must still be set, since a cancelled dialog resets them to -1.
                if ((pendingPermissionRequest != -1) && (pendingPermissionResult != -1)) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionResult);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }

        // Every result, including 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After the base class's delayed ad load, a content ad is loaded into the layout's ad
     * container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Parent reachability is judged by the shared helper for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives toolbar colors. A swatch index of -1 means none, which leaves the control bar
     * background alone. The alternate color is passed on as the accent, where -1 selects the
     * theme's foreground color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int alternateColor) {
        // The swatch value itself is used as the background color of the controls layout.
        if (swatchIndex != -1) {
            toolbarColor = swatchIndex;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Called on every swatch result so that the control tints follow the toolbar.
        applyThemeColors(alternateColor);
    }

    /**
     * Chooses the accent and secondary colors and tints every control. Transport buttons, title
     * and times get the accent and the two mode indicators get the secondary color.
     * updateShuffleIndicator and updateRepeatIndicator later switch an active mode to the accent,
     * so this call sets only the inactive look.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 asks for the foreground color of the toolbar theme; an attribute that does not
        // resolve keeps the earlier accent.
        if (primaryColor == -1) {
            int ref = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (ref != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, ref));
            }
        }
        else {
            accentColor = primaryColor;
        }
        // Secondary starts equal to the accent so it has a value even when the theme attribute is
        // missing.
        secondaryColor = accentColor;
        // When the toolbar theme resolves, secondary is derived from the accent through
        // ThemeUtils.getSecondaryColor.
        int ref = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (ref != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, ref), accentColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode indicators get the inactive color here; their active look is applied by the
        // indicator update methods.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The list position is saved each time the screen leaves the foreground, so a later
     * refreshPlaylistAdapter can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saved after super.onPause, while the list and playlist fields are still set.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row under "listIndex", or 0 when no row is fully visible.
     * With a playlist it also stores the playback state name and current index. Everything goes
     * into this activity's private preferences, which refreshPlaylistAdapter reads back for
     * listIndex.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }

        // A row cut off at the top is not counted, so the restore lands on a row that was fully
        // visible.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        // getPreferences uses a file private to this activity class, separate from the shared mode
        // preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", position);
            if (playlist != null) {
                // The state name and index are written only when a playlist exists; the scroll
                // index is written in every case.
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are stored before the activity stops.
            editor.commit();
        }
    }

    /**
     * Prepares the two dialogs each time they are shown. Dialog 3 (progress) starts the track-info
     * fetch for pendingTrackItem. Dialog 2 (info) copies the trackInfo fields into trackInfoView,
     * showing or hiding each section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String label;

        super.onPrepareDialog(id, dialog);

        // Only dialog ids 2 and 3 are handled; other ids are left to the superclass.
        switch (id) {
            case 3 :
            {
                // Captured as final because the callbacks below use it after this method returns.
                final AudioItem item = pendingTrackItem;
                // A progress dialog restored with nothing left to fetch is removed. The removal is
                // posted, so it runs after this prepare call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams read a status page instead of file tags.
                if (item.trackType.isLiveStream()) {
                    // A stream whose status fetch failed before is not fetched again.
                    if (isDifferentHtml(item.uri)) {
                        pendingTrackItem = item;
                        HtmlFetchTask.ResultListener streamListener = new HtmlFetchTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Records the failing URI for isDifferentHtml.
                                lastBadHtml = item.uri;
                            }
                        };
                        HtmlFetchTask streamTask = new HtmlFetchTask(streamListener);
                        pendingTrackTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    // Known bad stream: the dialog opens without status data.
                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                    return;
                }

                // Files read tags through a task that matches where the file lives: packaged
                // assets or a URL.
                pendingTrackItem = item;
                // Shared by both file tasks; the tags go to showTrackInfo without stream status.
                TrackInfoCallback fileListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(item, ShoutcastInfo.empty(), info);
                    }
                };
                // Assets are opened here on the main thread and handed to the task as a file
                // descriptor.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    pendingTrackTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The asset path is relative to the playlist folder.
                        String folder = (playlist != null) ? playlist.folder : null;
                        // For example, folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd can throw IOException, which is caught below.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTrackTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Anything that is neither a stream nor an asset is read from its URI.
                UrlMetadataTask urlTask = new UrlMetadataTask(fileListener);
                pendingTrackTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            case 2 :
            {
                View heading, line;
                TextView text;

                // Filling is skipped unless the info dialog is meant to be showing and its view
                // exists.
                if ((! showingTrackInfo) || (trackInfoView == null)) {
                    return;
                }

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        label = trackInfoTitle;
                    }
                    else {
                        label = getString(R.string.track_has_no_title);
                    }
                    text.setText(label);
                }

                // Each section is a heading, a separator line and a text view, all made VISIBLE
                // when the value is non-empty and GONE otherwise. The same pattern repeats for
                // album, year, stream status and description.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // The stream status block from fillTrackInfo; empty for files, so files never show
                // this section.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // The description comes last because it is the section whose scroll position is
                // restored.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the filled text has been laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;

            default :
            {
            }
            break;
        }
    }

    /**
     * Creates dialog 3 as an indeterminate progress dialog whose cancel stops the fetch, and
     * dialog 2 as an alert around an inflated track-info layout. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 3 :
                // Indeterminate because the fetch tasks report no progress.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With a running task, cancel stops it, clears the pending state and
                        // removes the dialog so its next showing is built fresh.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case 2 :
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later prepare or
                            // save knows the dialog is closed.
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
                return dialog;

            default :
                dialog = super.onCreateDialog(id);
                return dialog;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the options menu. Items that leave result false also go to the superclass; for
     * example, the shuffle items change the mode and still pass on. Repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean result = false;
        switch (item.getItemId()) {

            // Stop goes to the service as an intent.
            case R.id.stop :
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Menu mode changes pass no toast message, since the checked submenu item shows the
            // mode.
            case R.id.shuffle_mode_off :
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on :
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Repeat items need a playlist, so without one they change nothing and pass on.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    result = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    result = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    result = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;

            // Builds share text, preferring what the service is playing, then the local current
            // track, then the app label.
            case R.id.share :
                result = true;

                text = "";
                // A prepared service supplies its now-playing text; an empty text or the no-track
                // placeholder counts as none.
                if ((audioService != null) && audioService.isPrepared()) {
                    text = audioService.getNowPlayingText();
                    if ((text == null) || (text.length() == 0) || text.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    else {
                        text = getString(R.string.listening_to, text);
                    }
                    // A remote current item adds its URI, with a space after any text before it.
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if ((playlist == null) || (playlist.getCurrentIndex() == -1)) {
                    text = "";
                }
                else {
                    // With no prepared service, the local current item is described the same way
                    // as in the context-menu share.
                    text = describeItem(playlist.getCurrentItem());
                }

                // The last fallback shares the app label in the listening_to format.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, sourceId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;

            // Jump-to-current has no jump; it only shows the no-current-track toast.
            case R.id.goto_current_track :
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the scroll position, then rebuilds the playlist through the manager,
            // which starts the spinner.
            case R.id.refresh :
                result = true;

                savePlaylistPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
        }

        // Unhandled items go to the superclass, which may still claim them.
        if (! result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // A fetch in progress is saved as its track, which tells onCreate to treat the dialog as
        // resuming.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last known value is not saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated too, so the fresh value is the one used if this instance
                // prepares the dialog again.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        int checkedId;

        // Shuffle defaults to "on" and switches to "off" only for SEQUENTIAL.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                checkedId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // OFF is the default checked entry; ONE_TRACK and ALL_TRACKS switch it.
                checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK :
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share becomes an always-shown action with its icon when enabled
     * and is removed otherwise. The refresh item is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays in the menu only while sharing is enabled.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // With the item present, a spinner requested before the menu existed (progressWhenReady)
        // starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Shows the spinner in the refresh item. Without the item, progressWhenReady is set instead,
     * so onCreateOptionsMenu starts the spinner when the item appears.
     */
    private void startRefreshAnimation() {
        boolean flag = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            flag = false;
        }
        progressWhenReady = flag;
    }


    /**
     * Removes the spinner, if any, and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Binds the player and cache services and registers the three broadcast receivers; onStop
     * undoes each step. The null checks and flags keep a second onStart without an onStop from
     * binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type can change while the screen is stopped, so it is read again on each
        // start.
        playerType = PodcastPreferences.getPlayerType(this);

        // No new bind is made while one is connected or still pending.
        if ((! serviceBound) && (! serviceBindingStarted)) {
            serviceBindingStarted = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent audioIntent = new Intent("com.dev.app.cheb.azzdin.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            // Stores bindService's result, so a refused bind is not unbound later.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and errors.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist manager broadcasts report load, save and expand results and errors, and are how
        // an asynchronously built playlist reaches this screen.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from the current service reference, which is still set after an
        // earlier binding.
        refreshPlaybackUi();
    }

    /**
     * Attaches the current playlist to the list, restores the scroll position
     * and starts any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        // Nothing is done before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, which keeps the list
        // from being rebuilt.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470643));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist.
        // Playing audio is not interrupted, and a pause on this playlist is not resumed. For
        // example, a requested track 2 with the service playing another playlist is skipped but
        // still cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // isCurrent is the matches test between this playlist and the service's playlist.
                boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no track and no pending request, nothing plays, and autoPlayPending stays
                // false.
                if (! autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
                if (startPlaying) {
                    playTrack(0);
                }
            }
            // Cleared whether or not playback started, so the request applies only once.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to write the playlist to the JSON file. The playlist is passed
     * through the manager's static holder, which must be set before the service runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.action.SAVE", null, this, Audio470643_PlaylistManager.class);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470643_playlist.json");
        // Set before startService, so the manager finds this playlist when it handles SAVE.
        Audio470643_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is not older than maxAgeMilliSeconds.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.action.LOAD", null, this, Audio470643_PlaylistManager.class);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470643_playlist.json");
        // onCreate and onRestart pass 86400000 ms, one day; onCreate passes 0 when a track-info
        // dialog is being restored.
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * For expandable playlists, a restart checks the manager's status and ads are refreshed. An
     * EXPANDED status expands again, and a SAVED status loads the saved file with a one-day limit.
     * Playlists built from resources need nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // The status comes from the manager's persisted record, not from this activity's
            // fields.
            PlaylistStatus status = Audio470643_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Loading after a save is cheaper than expanding again.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A playlist with the
     * folder, current modes and this class's name as id goes into the manager's holder, and the
     * array ids go in the intent. The manager expands and saves, and PLAYLIST_EXPANDED later stops
     * the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470643_PlaylistManager.class);

        // The class name as id is what lets later matching recognise playlists built for this
        // screen.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio470643/playlist_899867_532887_470643";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Set before startService, so the manager expands this playlist.
        Audio470643_PlaylistManager.setCurrentPlaylist(builder.build());

        // The track data travels as resource ids, so the manager reads the arrays itself.
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470643_track_files);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470643_track_titles);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470643_track_descriptions);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470643_track_types);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470643_playlist.json");
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    /**
     * Starts blinking the current-time text, used while playback is paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping also makes the time visible again, since a blink could have left it hidden. The
     * blinker is stopped only when the time view has been looked up.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            // Visible after stopping, whatever the blink phase was.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and time text, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both mode indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Brings the controls in line with the service. When the service holds this playlist, the bar
     * is enabled and, once the service is prepared, it gets the duration, position, title and
     * times, and progress polling starts while playing. Otherwise everything shows the no-track
     * state and the list is redrawn. Nothing happens if the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        final String NO_TRACK = getString(R.string.no_track);

        // Looked up every time, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are read only from a prepared service; before that the bar
                // stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status is known
                    // or it reads as no-track, so error texts and stream titles shown earlier are
                    // kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(NO_TRACK)) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows as 0:00 with the bar at 0.
                    int currentPosition = audioService.getPosition();
                    String time;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    // Starts the once-a-second polling while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; it reads the current fields when called.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code does not call seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                // A drag while the service plays another playlist moves only the
                                // time text.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Shows pause while playing, play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without this playlist in the service, the bar is disabled and reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // Set the time and title UI
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(NO_TRACK);
                stopTitleBlink();

                // Update the playlist UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn so no row stays marked as playing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause, when both exist. Pause shows only while audio plays and
     * the service holds this playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean audioIsPlaying) {
        // Audio from another playlist counts as not playing here.
        boolean isPlaying = (audioIsPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Undoes onStart: saves an expandable playlist, cancels the sweep, unbinds both services,
     * unregisters the receivers and drops cached views. The blink and the spinner stop as well.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only playlists managed by the playlist manager are saved here.
        if (playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so writes do not
            // overlap.
            if (! Audio470643_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sweep is cancelled, so it does not keep working after the services are unbound.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds on a pending bind as well as a connected one, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindingStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        // Unbinds only if the earlier bindService returned true.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and found again by the lazy setters after a restart.
        titleView = null;

        // Stops the blink after the seek bar is cleared; the time view stays cached, so the blink
        // can be stopped.
        seekBar = null;
        stopTitleBlink();

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in order: inflate the control bar, wire the buttons and list, restore
     * dialog and menu state, read the auto-play extra on a fresh start, then obtain the playlist.
     * An idle manager either loads an expandable playlist or builds one at once from resources; a
     * busy manager will broadcast its result, which the receivers registered in onStart pick up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470643_activity_title);

        // The controls live in a ViewStub that is inflated with the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            // If inflation returned nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the list; later code uses recyclerView without checks in several
        // places.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Default label for share fallbacks.
        if (sourceId == -1) {
            sourceId = AppLabels.getDefaultLabelId(this);
        }

        // True when track info was being shown or fetched before the restart
        boolean resumingShowDialog;

        // resumingShowDialog is true when the info dialog was shown, or a fetch was pending,
        // before recreation.
        if (savedInstanceState != null) {
            resumingShowDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = resumingShowDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled track means a fetch was in progress; it is restarted the next time the
            // progress dialog is prepared.
            if (pendingTrackItem != null) {
                resumingShowDialog = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            resumingShowDialog = false;
        }

        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not replay it.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // A fresh start does not auto-play track 0 by itself.
        autoPlayPending = false;

        // While the manager is idle this screen starts the load or builds the playlist itself;
        // otherwise it waits for the manager's broadcast.
        if (! Audio470643_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio470643_track_types, R.array.Audio470643_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // With a dialog to restore, a zero max age is passed; otherwise saved playlists up
                // to one day old are accepted.
                loadPlaylist((! showingTrackInfo && ! resumingShowDialog) ? 86400000L : 0L);
            }
            else {
                // Playlists that need no expansion are built directly from the four resource
                // arrays, using the stored modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio470643/playlist_899867_532887_470643";
                // withResources builds from the track file, title, description and type arrays.
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, 
                        R.array.Audio470643_track_files, 
                        R.array.Audio470643_track_titles, 
                        R.array.Audio470643_track_descriptions, 
                        R.array.Audio470643_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start recomputes the flags; after recreation the saved values from the
            // bundle stand.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio470643_track_types, R.array.Audio470643_track_files);
            }
            // A manager that is already expanding gets the spinner at once, or as soon as the menu
            // exists.
            if (Audio470643_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded when it can be read.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's foreground color as the accent until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * From API 23 (M), changing system settings needs the user's explicit grant; earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports whether a ringtone can be set. Only a phone type of PHONE_TYPE_NONE returns false; a
     * missing telephony service counts as able.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager;
        int phoneType;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        // Reached with any phone type other than NONE, or without a TelephonyManager.
        return true;
    }

    /**
     * Preference file that holds the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getPreferences3() {
        return this.getSharedPreferences("com.dev.app.cheb.azzdin.AudioActivity", 0);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. The playlist, the service and
     * SEQUENTIAL are tried as fallbacks, in that order, only when no preferences object is
     * returned. Enum valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferences3();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            // The default name gives SEQUENTIAL before anything has been stored.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        // With preferences available the mode is already set, so these fallbacks apply only
        // without them.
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
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferences3();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Applies a shuffle mode to both this playlist and the service's, redraws the indicator,
     * stores the mode and optionally shows a toast. Turning shuffle on reorders this playlist
     * first. The service's playlist is reshuffled only when there is no local playlist or its
     * order differs from the local one's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String optionalToastMessage) {
        // The mode is stored even without a playlist, so a playlist built later takes it up
        // through getShuffleMode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist can be a separate object from this one and needs the mode set
        // too.
        Playlist playlistFromService = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service shares this object, it already has the new order, so it is not
                // shuffled a second time.
                if ((playlist == null) || (! playlistFromService.hasSameOrder(playlist))) {
                    playlistFromService.shuffle();
                }
            }
        }

        // The indicator is updated before storing, which happens with or without a playlist.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null and show no toast.
        if ((optionalToastMessage != null) && (optionalToastMessage.length() > 0)) {
            showToast(optionalToastMessage);
        }
    }

    /**
     * SHUFFLE tints the icon with the accent; other modes get the shuffle icon in the secondary
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // The switch dereferences the mode, so a null mode throws.
            switch (shuffleMode) {
                case SEQUENTIAL :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE :
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode through the service's setter and to this playlist, redraws the
     * indicator and stores the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String optionalToastMessage) {
        // The service gets the mode even when it holds another playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE", where getRepeatMode reads it.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((optionalToastMessage != null) && (optionalToastMessage.length() > 0)) {
            showToast(optionalToastMessage);
        }
    }

    /**
     * OFF uses the repeat icon in the secondary color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the accent, which is the filter applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // The switch dereferences the mode, so a null mode throws.
            switch (repeatMode) {
                case OFF :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the text as statusText and shows it when the title view can be found. Because
     * statusText is recorded first, the text survives in saved state even when the view is
     * missing.
     */
    private void setTrackTitle(String text) {
        boolean updateView = false;

        statusText = text;
        // The view is looked up lazily; playTrack and onStop set it to null to force a fresh
        // lookup.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
            if (titleView != null) {
                updateView = true;
            }
        }
        else {
            updateView = true;
        }
        if (updateView) {
            titleView.setText(text);
        }
    }
    
    /**
     * Sets the current-time text, finding and caching the view on first use; without the view the
     * text is dropped.
     */
    private void setCurrentTimeText(String text) {
        boolean updateView = false;

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
            if (currentTimeView != null) {
                updateView = true;
            }
        }
        else {
            updateView = true;
        }
        if (updateView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total-time view.
     */
    private void setTotalTimeText(String text) {
        boolean updateView = false;

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
            if (totalTimeView != null) {
                updateView = true;
            }
        }
        else {
            updateView = true;
        }
        if (updateView) {
            totalTimeView.setText(text);
        }
    }    
    
    /**
     * True when the service holds a playlist that matches this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Hands a newly loaded playlist to the service. If the service holds a different object that
     * still matches, the new playlist takes over the service's current index and playback state.
     * The index comes from the service's playlist when its item there is the service's current
     * item, and otherwise from a lookup by item and then by URI. A service playlist that does not
     * match is left in place.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                int newCurrentIndex;
                // Makes sure Playlist's shared state is initialised before the comparisons below.
                Playlist.ensureInitialized();

                // Comparing with the field, not the parameter: callers pass the field itself, so
                // this asks whether the service's playlist is another object.
                if (! servicePlaylist.sameAs((Object) this.playlist)) {
                    // A non-matching service playlist belongs to someone else, so the method
                    // returns without handing over this one.
                    if (! servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item there is the item being
                    // played.
                    newCurrentIndex = servicePlaylist.getCurrentIndex();
                    // A lookup is needed when the index is -1 or points at another item, for
                    // example after the service's list was reordered.
                    boolean needLookup = ((newCurrentIndex == -1) || (! AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())));
                    if (needLookup) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Exact item match first; if that fails, the URI is tried, so a track
                            // whose other details changed is still found.
                            newCurrentIndex = playlist.indexOf(item);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            newCurrentIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the current index
                    // unchanged.
                    if (playlist.isValidIndex(newCurrentIndex)) {
                        playlist.setCurrentIndex(newCurrentIndex);
                    }
                }

                // The service's playback state is copied whenever the service has a playlist.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // The service ends up holding this playlist with start index 0.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Shows the message on the one reused toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once with empty text; later calls only change the text.
            if (toast == null) {
                toast = Toast.makeText(Audio470643.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Receives player broadcasts and updates the controls. Every broadcast is ignored while the
     * service holds another playlist, so this screen never shows state for another playlist. State
     * changes drive buttons, blinking and the list, while position, now-playing text and errors
     * update the bar and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;

            if (! isPlayingCurrentPlaylist()) {
                // only report status for this activity's own playlist
                return;
            }

            if ("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED".equals(action)) {

                status = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.STATE");
                intent.getIntExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with valueOf, so a missing or unknown name throws.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    case Preparing :
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and a zeroed time, so the controls react
                        // before audio starts.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped :
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stop blanks the title, unless it already shows the no-track text.
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing :
                    {
                        // Playing runs a full refresh, which sets duration, title and times and
                        // starts the polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    }
                    break;
                    case Paused :
                    {
                        // Paused shows play and blinks the time.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                    }
                    break;
                    default :
                        break;
                }

                // After any state change the list is redrawn so the row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time text without asking the service.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dev.app.cheb.azzdin.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }
            }
            else if ("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track text; text arriving after a stop blanks the title
                // instead, unless the title already reads no-track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (! statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dev.app.cheb.azzdin.broadcast.ERROR".equals(action)) {
                // Error text from the player is shown in the title field.
                String message = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * playlist, reapply the stored modes, sync it with the service, reattach the adapter, redraw
     * the indicators and, while the cache is bound, sweep the cache. LOADED also saves the
     * playlist and refreshes the controls. NOT_LOADED falls back to expansion, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;

            if ("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or one matching the old playlist, so the service can be moved to the
                // new object afterwards.
                playing = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                // Ensure that the repeat modes are set on our new playlist object
                repeatMode = getRepeatMode();
                // Stored modes win over whatever the loaded file contained.
                shuffleMode = getShuffleMode();
                // The manager passes the result through its static holder; a null result leaves
                // the screen unchanged.
                Playlist loadedPlaylist = Audio470643_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing carries the service's position into the new playlist before the list
                    // shows it.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (cacheServiceBound) {
                        startMetadataTask();
                    }

                    // Saves straight after the load, using the modes just applied.
                    savePlaylist();

                    // The service follows the new object only if it played nothing or the old
                    // version of this playlist.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Resume blinking the time text if needed
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Same test as for LOADED, made before the replacement.
                playing = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                // Ensure that the repeat modes are set on our new playlist object
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio470643_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (cacheServiceBound) {
                        startMetadataTask();
                    }

                    // Moves the service to the new object, as for LOADED; expanded playlists are
                    // not saved again here, since the expand request asked the manager to save.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Stopped even when the result was null, so the spinner does not keep running.
                stopRefreshAnimation();
            }
            else if ("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING :
                            break;
                        case ERROR_LOADING :
                            break;
                        case ERROR_EXPANDING :
                            // A failed expansion ends the spinner started by expandPlaylist.
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

    }

    /**
     * Cancels any track-info fetch so its callback cannot show a dialog for a destroyed screen,
     * and drops the service reference. Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        // Cleared so later callbacks on this instance see no service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns false for a null URI or one equal to the last stream URI whose fetch failed, and
     * true otherwise.
     */
    private boolean isDifferentHtml(String html) {
        if (html == null) {
            return false;
        }
        if (html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Reports whether a cache entry's file exists, mapping the stored path through the cache
     * service. It returns false without a cache service or with a null or empty path. The
     * background sweep calls it.
     */
    private boolean isCachedFile(String fullFilePath) {
        AudioCacheService cacheService = audioCacheService;
        if ((cacheService == null) || (fullFilePath == null) || (fullFilePath.length() == 0)) {
            return false;
        }
        // The path stored in the cache record is mapped through getCachePath before the existence
        // check.
        return new File(cacheService.getCachePath(fullFilePath)).exists();
    }

}
