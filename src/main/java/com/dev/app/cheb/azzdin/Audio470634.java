/*
 * Runs the screen for one audio playlist: it builds the playlist from resource arrays, or loads
 * and expands it through Audio470634_PlaylistManager, shows it in a RecyclerView and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloads. onStart
 * binds both services and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them, so service callbacks and broadcasts arrive only between those two calls.
 * Player broadcasts update the seek bar, play/pause buttons, title and list rows, and
 * playlist-manager broadcasts replace the local playlist and hand it to the service. CacheSyncTask
 * brings cache entry states in line with playback and files on disk off the main thread.
 * Context-menu actions set ringtones after a two-step permission flow, share, download, and open a
 * track info dialog filled by background metadata tasks, while shuffle and repeat modes persist in
 * a named SharedPreferences file.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity passes itself to PlaylistAdapter for row clicks and context menus, and to each
 * transport button in onCreate, so one onClick handles all of them by view ID.
 */
public class Audio470634 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {
    /**
     * Shared by every instance of this screen; isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();
    private static boolean defaultEnabled = true;
    /**
     * Latest cache reconciliation task. onStop cancels and clears it, so a run still in progress
     * does not redraw the list after the activity stops.
     */
    private Audio470634.CacheSyncTask cacheSyncTask;
    /**
     * Set at the start of onCreate. onStart registers against it and onStop unregisters from it,
     * so both depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * This and the next two receiver fields are non-null exactly while registered: onStart creates
     * and registers them only when null, and onStop nulls each after unregistering, which prevents
     * double registration across repeated starts.
     */
    private Audio470634.AudioServiceReceiver audioServiceReceiver;
    private Audio470634.SetRingtoneReceiver setRingtoneReceiver;
    private Audio470634.PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only in
     * that case, and the value survives recreation under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Means "show the spinner once the refresh menu item exists". updateRefreshMenu sets it when
     * the item is not available yet, and onCreateOptionsMenu consumes it.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * Mirrors the last text given to setTrackTitle. Several paths compare it with the no_track
     * string to decide whether to overwrite or blank the title, and it is saved as "StatusText".
     */
    private String statusText;
    /**
     * The activity's own playlist. onServiceConnected can replace it with the service's instance
     * when the two match, and playlist-manager broadcasts replace it with the loaded or expanded
     * one.
     */
    private Playlist playlist;
    /**
     * When true, refreshList and onServiceConnected start index 0 and then clear it. onCreate sets
     * it to false.
     */
    private boolean autoPlayFirst;
    /**
     * -1 means no label chosen yet; onCreate fills in the default label ID, and share text falls
     * back to this label.
     */
    int appLabelIndex;
    private boolean retainedInstance;
    /**
     * This field and pendingPermissionType both hold -1 while no ringtone permission flow is in
     * progress. Every exit from that flow resets both.
     */
    private int pendingRequestCode;
    private int pendingPermissionType;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType;
    private int barColor;
    /**
     * accentColor tints the transport controls and active mode indicators, and toolbarIconColor
     * tints inactive shuffle and repeat indicators. Both start at a fixed value that
     * applyThemeColor replaces in onCreate.
     */
    private int accentColor;
    private int toolbarIconColor;
    /**
     * A single Toast is reused, so rapid mode toggles replace the message instead of queueing a
     * new toast for each tap.
     */
    private Toast toast;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set as soon as bindService is
     * called, so onStop also releases a bind whose connection has not arrived yet.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareInMenu;
    /**
     * True while the track info dialog (id 2) is meant to be visible. onPrepareDialog fills the
     * dialog only when it is set, and it is saved so the dialog reappears after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi preloadTask;
    /**
     * The visibility the blink runnable applies on its next tick. It flips after each tick, so the
     * label alternates between VISIBLE and INVISIBLE.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. The
     * track-info callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler;
    /**
     * Views from here down to pauseButton are looked up lazily and cached. onStop nulls seekBar
     * and titleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation;
    /**
     * Row index taken from the launching Intent's "AutoPlayTrack" extra on a fresh start. -1 means
     * none, and the first path that plays it resets it to -1 so it is used once.
     */
    private int autoPlayTrack;
    /**
     * The trackInfo fields hold the contents of the track info dialog. They are saved in the
     * instance state, so the dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The metadata fetch in progress. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", and onCreate treats
     * its presence as a dialog being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last live stream whose status fetch reported an error; hasNewHtml then skips
     * fetching that URI again. Declared volatile so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Obtained from the binder in onServiceConnected and nulled only in onDestroy, so it can
     * outlive a disconnect.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Taken from the return value of bindService, so it can be true before onServiceConnected has
     * set audioCacheService.
     */
    private boolean cacheBound;
    private BlinkTimer blinkController;
    /**
     * Reschedules itself every second while the service reports it is playing.
     */
    private Runnable progressUpdater;

    /**
     * Before API 23 no runtime grant is needed to write system settings, so the method returns
     * true. From 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        // The "phone" service is TELEPHONY_SERVICE. A phone type of 0 is PHONE_TYPE_NONE (no voice
        // radio), and a missing TelephonyManager counts as having a phone.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Builds the text shared for a row. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", and a remote item gets " " plus its URI appended. With no title the
     * URI alone is used, a null item gives an empty string, and the result is always wrapped in
     * the listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        String s = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            // Each flag is 1 when its field is non-empty and 0 otherwise, so the branches below
            // can join only the parts that are present.
            int hasArtist = artist == null || artist.length() <= 0 ? 0 : 1;
            int hasAlbum = album == null || album.length() <= 0 ? 0 : 1;
            int hasYear = year == null || year.length() <= 0 ? 0 : 1;
            // The parenthesised group is added only when at least one of artist, album and year is
            // present. Commas go only between present parts, so album plus year gives "(Album,
            // 1999)" with no leading comma.
            if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                title += " (";
                if (hasArtist != 0) {
                    title += artist;
                    if (hasAlbum != 0) {
                        title += ", " + album;
                    }
                    if (hasYear != 0) {
                        title += ", " + year;
                    }
                } else if (hasAlbum != 0) {
                    title += album;
                    if (hasYear != 0) {
                        title += ", " + year;
                    }
                } else if (hasYear != 0) {
                    title += year;
                }
                title += ")";
            }
            // Only remote items get their URI appended, so the shared text carries the stream or
            // file address.
            if (audioItem.isRemote()) {
                if (title.length() > 0)
                    title += " ";
                title += audioItem.uri;
            }
            s = title;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
            s = audioItem.uri;
        return this.getString(R.string.listening_to, s);
    }

    /**
     * actionCode is the action code (1 ringtone, 2 notification sound, 3 alarm). It doubles as the
     * permission request code, so onRequestPermissionsResult can map it back. trackIndex is the
     * playlist index of the track. Both are kept in the pending fields until the flow ends, and
     * every ending path resets them to -1.
     */
    private void checkPermissionAndSet(int actionCode, int trackIndex) {
        this.pendingRequestCode = actionCode;
        this.pendingPermissionType = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means storage access must be requested first.
        // The pending fields set above let onRequestPermissionsResult resume the action.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // If the system says a rationale should be shown, a dialog explains the request first.
            // Otherwise the permission is requested directly with actionCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // -2 is BUTTON_NEGATIVE and clears the pending pair. -1 is BUTTON_POSITIVE
                        // and requests the permission using the stored code, so the result can be
                        // mapped back to the action.
                        switch (i) {
                            case -2:
                                Audio470634.this.pendingRequestCode = -1;
                                Audio470634.this.pendingPermissionType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio470634.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio470634.this.pendingRequestCode);
                                break;
                            default:
                                Audio470634.this.pendingRequestCode = -1;
                                Audio470634.this.pendingPermissionType = -1;
                                break;
                        }
                    }
                }, (new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio470634.this.pendingRequestCode = -1;
                        Audio470634.this.pendingPermissionType = -1;
                    }
                }));
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionCode);
        } else {
            // Permission is already granted, so the action runs now. Action 3 becomes ringtone
            // type 4 because ringtoneTypeName accepts only 1, 2 and 4; the pending pair is then
            // cleared since no callback will follow.
            switch (actionCode) {
                case 1:
                    this.setAsRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtoneOrSound(trackIndex, 4);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * trackIndex is the playlist index and ringtoneType the ringtone type (1, 2 or 4). Checks run
     * in order: external storage mounted, playlist present, index valid, not a live stream, phone
     * present for type 1. Only then is the work handed to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED. Without mounted external storage the method only
        // shows a toast naming the ringtone type.
        if ("mounted".equals(Environment.getExternalStorageState()))
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex))
                    audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Live-stream items are rejected with a toast that names the requested type.
                    // Setting a phone ringtone (type 1) on a device without telephony is rejected
                    // with its own message.
                    if (audioItem.trackType.isLiveStream())
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!this.hasPhone() && ringtoneType == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The item, the playlist folder and the type are handed to
                        // SetRingtoneService, which does the work; its results come back as
                        // broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps type 1 to the ringtone label, 2 to the notification sound label and 4 to the alarm
     * sound label. Any other value throws; for example 3 gives IllegalArgumentException("Invalid
     * type: 3").
     */
    private String ringtoneTypeName(int i) {
        switch (i) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Invalid type: ").append(i);
                throw new IllegalArgumentException(stringBuilder.toString());
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value. Back or
     * touching outside goes to the cancel listener, so callers must clear their pending state in
     * both listeners.
     */
    private void showPermissionDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog.Builder messageBuilder = builder.setMessage(string);
        messageBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        messageBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        messageBuilder.setOnCancelListener(onCancelListener);
        messageBuilder.create().show();
    }

    /**
     * Null or empty text is ignored. The first call creates the Toast, and later calls change its
     * text and show it again.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

    /**
     * Shows pause only when the flag is true and the service is playing this screen's playlist;
     * otherwise it shows play. Exactly one of the two buttons is visible whenever both are found.
     */
    private void updatePlayPauseButtons(boolean bool) {
        boolean showPause;
        if (bool && this.isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color. Every other mode
     * resets the icon and uses toolbarIconColor, so the indicator looks inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * statusText is recorded even when the title view is missing, so it can still be saved and
     * compared by other paths.
     */
    private void setTrackTitle(String string) {
        this.statusText = string;
        if (this.titleView == null)
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(string);
    }

    /**
     * ONE_TRACK uses its own "repeat one" icon. The active modes are tinted with the accent color,
     * and OFF or any other value uses toolbarIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    private void setTotalTime(String string) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(string);
    }

    /**
     * The stored "REPEAT_MODE" name defaults to OFF. Enum.valueOf throws IllegalArgumentException
     * for an unknown stored name, so a read from preferences never yields null; the fallbacks
     * (playlist, then service, then OFF) apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (this.playlist != null)
                return this.playlist.repeatMode;
            if (this.audioService != null)
                return this.audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     * An unknown stored name throws from valueOf instead of falling back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (this.playlist != null)
                return this.playlist.shuffleMode;
            if (this.audioService != null)
                return this.audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Used when system-settings writes are not allowed yet. The pending pair is stored, OK opens
     * the system write-settings screen for this package, and onActivityResult resumes with
     * checkPermissionAndSet; Cancel, Back or any other button clears the pair.
     */
    private void requestWriteSettingsPermission(int actionCode, int trackIndex) {
        this.pendingRequestCode = actionCode;
        this.pendingPermissionType = trackIndex;
        showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        Audio470634.this.pendingRequestCode = -1;
                        Audio470634.this.pendingPermissionType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.cheb.azzdin"));
                        // The request code 50 must match the check in onActivityResult, or the
                        // ringtone flow is never resumed.
                        Audio470634.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio470634.this.pendingRequestCode = -1;
                        Audio470634.this.pendingPermissionType = -1;
                        break;
                }
            }
        }, (new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio470634.this.pendingRequestCode = -1;
                Audio470634.this.pendingPermissionType = -1;
            }
        }));
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, saves it in
     * preferences and shows the message if one is given. Menu callers pass null, so they get no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String string) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        if (this.audioService != null)
            playlist = this.audioService.getPlaylist();
        // The service's playlist is reshuffled only when hasSameOrder says it differs from the
        // local one, so a list already shuffled above is not shuffled again.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist)))
                playlist.shuffle();
        }
        // commit() writes synchronously, so getShuffleMode sees the new value as soon as this
        // method returns.
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0)
            this.showToast(string);
    }

    /**
     * Pushes the mode to the service and the local playlist, then updates the indicator, persists
     * the mode under "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0)
            this.showToast(string);
    }

    /**
     * Rebuilds the transport UI from the service. When this screen's playlist is playing it
     * enables the seek bar and, if the player is prepared, sets max, progress and both time
     * labels; otherwise it resets everything to "0:00" and no_track. The seek bar is looked up
     * again on every call.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status exists, or the status is no_track. This keeps a title
                    // already set by a broadcast.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    String string;
                    int i = this.audioService.getPosition();
                    // A position of -1 means the service has none, so the bar shows 0 and the
                    // label "0:00". Any other value goes through TimeFormatter.format for the
                    // label.
                    if (i != -1) {
                        this.seekBar.setProgress(i);
                        string = TimeFormatter.format(i);
                    } else {
                        this.seekBar.setProgress(0);
                        string = "0:00";
                    }
                    this.setCurrentTime(string);
                    int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1)
                        totalTime = TimeFormatter.format(duration);
                    else
                        totalTime = "0:00";
                    this.setTotalTime(totalTime);
                    // Starts the one-second progress loop only while playing. progressUpdater
                    // keeps posting itself until playback stops.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                } else
                    this.seekBar.setProgress(0);
                // The listener is attached again on each refresh. Only user drags (fromUser true)
                // move playback, and only when this screen's playlist is playing; the time label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener((new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean bool) {
                        if (bool && Audio470634.this.audioService != null) {
                            if (Audio470634.this.isPlayingThisPlaylist())
                                Audio470634.this.audioService.seekTo(i);
                            Audio470634.this.setCurrentTime(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Nothing of this screen is playing, so the bar is disabled and the position,
                // times and title are reset.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // recyclerView is set in onCreate, which runs before any path that reaches this
                // method. The list is redrawn so rows bind against the stopped state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Acts only when both the timer and the label exist. The label is forced VISIBLE because the
     * last blink tick may have left it INVISIBLE.
     */
    private void stopBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. It then restores the
     * scroll position saved under "listIndex" and, once the service is bound, decides whether to
     * auto-play.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null)
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio470634));
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(this.playlist);
            }
            // getPreferences(0) is this activity's private preferences file, separate from the
            // shared file used by getPrefs.
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                int i = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null)
                    this.layoutManager.scrollToPosition(i);
            }
            // Auto-play needs both a playlist and a bound service. If the service is not connected
            // yet, onServiceConnected runs the same auto-play step instead.
            if (this.playlist != null && this.audioService != null) {
                // A requested track plays when the service is stopped, or paused on a different
                // playlist. The request is consumed either way, so it fires at most once.
                if (this.autoPlayTrack >= 0) {
                    boolean b = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || ((this.audioService.isPaused()) && !b))
                        this.playTrack(this.autoPlayTrack);
                    this.autoPlayTrack = -1;
                } else {
                    // Returning here leaves autoPlayFirst unchanged. The flag is cleared only
                    // after one of the two auto-play checks has run.
                    if (!this.autoPlayFirst)
                        return;
                    boolean bool = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || ((this.audioService.isPaused()) && !bool))
                        this.playTrack(0);
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Returns "audio_event": the literal "Audio" lowercased plus the "_event" suffix.
     */
    private static String analyticsEventName() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Audio".toLowerCase()).append("_event");
        return stringBuilder.toString();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to "Audio470634_playlist.json" afterwards. The manager answers with PLAYLIST_EXPANDED or
     * ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio470634_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio470634/playlist_899867_532887_470634";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        // The expander configuration is passed through the manager's static current-playlist slot
        // before the service starts, because only resource IDs and flags travel in the Intent.
        Audio470634_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470634_track_files);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470634_track_titles);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470634_track_descriptions);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470634_track_types);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470634_playlist.json");
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenu();
    }

    /**
     * Removes the spinner and clears the deferred flag, so a rebuilt options menu does not start
     * the spinner again.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        this.refreshInProgress = false;
    }

    /**
     * If the refresh item exists the spinner appears now and the deferred flag is cleared.
     * Otherwise the flag is set, and onCreateOptionsMenu shows the spinner when it captures the
     * item.
     */
    private void updateRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        } else
            this.refreshInProgress = true;
    }

    /**
     * Sends a LOAD request with the given maximum age in milliseconds. PlaylistManagerReceiver
     * handles PLAYLIST_LOADED, and it answers PLAYLIST_NOT_LOADED by expanding the playlist.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.action.LOAD", null, this, Audio470634_PlaylistManager.class);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470634_playlist.json");
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        this.startService(intent);
    }

    /**
     * Sends a SAVE request for the playlist JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.action.SAVE", null, this, Audio470634_PlaylistManager.class);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470634_playlist.json");
        // The playlist to save is passed through the manager's static slot, so it must be set
        // before startService is called.
        Audio470634_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state name and current index
     * in this activity's preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no row is fully
            // visible, for example when the list is empty, so 0 is stored instead.
            if (i == -1)
                i = 0;
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. Being named, it is separate
     * from the per-activity file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dev.app.cheb.azzdin.AudioActivity", 0);
    }

    /**
     * True only when the service is bound, a local playlist exists, and the local playlist matches
     * the service's. Most UI updates and every AudioServiceReceiver broadcast are gated on this
     * check.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Lazily finds and caches the current-time label. onStop does not clear this cache.
     */
    private void setCurrentTime(String string) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(string);
    }

    /**
     * Marks the row as current, gives the local playlist to the service and sends a PLAY Intent
     * with TRACK_INDEX. It does nothing when the adapter has no item at that index or the service
     * is not bound.
     */
    private void playTrack(int i) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(i);
        // recyclerView must already be set; onCreate sets it before any path reaches this line.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null)
            audioItem = (AudioItem) playlistAdapter.getItem(i);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The Intent goes through startService first, so the service keeps running as a
            // started service after onStop unbinds.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", i);
            this.startService(intent);
            // Clearing the cached title view makes the next title update look it up again.
            this.titleView = null;
            // This branch covers the case where the service was not bound; the same Intent doubles
            // as the bind Intent. Once bound, the controls refresh immediately.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else
                this.updateControls();
        }
    }

    // Brings the service's playlist in line with a freshly loaded one and hands it to the service.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing is handed over until both the service and the loaded playlist exist. If the
        // service has no playlist yet, the loaded one is handed over as it is.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service holds a different object than the local playlist and that
                // object does not match the loaded one, the method returns early. The service
                // keeps playing its own playlist.
                if (!current.sameAs((Object) this.playlist)) {
                    if (!current.matches(loaded))
                        return;
                    int i = current.getCurrentIndex();
                    // The current index is carried across to the loaded list. Example: the service
                    // plays an item at index 3 of the old list, but the loaded list has it at
                    // index 5. The old index no longer agrees, so indexOf (or indexOfUri as a
                    // fallback) finds 5 and the loaded list's current index becomes 5.
                    if (i == -1 || !AudioItem.areSame(current.getItem(i), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            i = loaded.indexOf(audioItem);
                            if (i == -1)
                                i = loaded.indexOfUri(audioItem.uri);
                        } else
                            i = -1;
                    }
                    if (loaded.isValidIndex(i))
                        loaded.setCurrentIndex(i);
                }
                // The loaded list takes over the service's playback state, so the rows show what
                // is actually playing.
                loaded.playbackState = this.audioService.getPlaybackState();
            }
            // After this the service plays from the loaded instance, and startIndex is reset to 0.
            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A new task is created for each call, because an AsyncTask can execute only once. Its
     * activity field must be set before execute, since doInBackground reads the playlist and
     * services through it.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new Audio470634.CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * whether a file exists at the service's cache path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Sets the -1 sentinels, the defaults and the feature flags. The service connections are built
     * here once per instance, because unbindService must receive the same ServiceConnection object
     * that bindService was given.
     */
    public Audio470634() {
        this.appLabelIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingPermissionType = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.toolbarIconColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareInMenu = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, the controls are refreshed and a paused playback starts the blink. Then the
        // playlists are reconciled, pending auto-play runs, and the mode indicators are redrawn.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service, which the activity reads with
                // get().
                Audio470634.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                Audio470634.this.serviceBound = true;
                Audio470634.this.updateControls();
                if (Audio470634.this.audioService != null && Audio470634.this.isPlayingThisPlaylist() && Audio470634.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio470634.this.blinkController != null)
                    Audio470634.this.blinkController.start();
                if (Audio470634.this.playlist != null && Audio470634.this.audioService != null) {
                    Playlist playlist = Audio470634.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // When the service already holds a non-empty playlist that matches, the
                        // activity adopts the service's instance, so index and state changes made
                        // by the service show up in the rows.
                        if (Audio470634.this.playlist.matches(playlist)) {
                            Audio470634.this.playlist = playlist;
                            Audio470634.this.audioService.startIndex = 0;
                            Audio470634.this.audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio470634.this.recyclerView.getAdapter();
                            if (playlistAdapter != null)
                                playlistAdapter.setPlaylist(playlist);
                        }
                    } else {
                        // When the service has no playlist or an empty one, it is given the local
                        // playlist with auto-play off. Playback starts only through an explicit
                        // play request.
                        Audio470634.this.audioService.setPlaylist(Audio470634.this.playlist);
                        Audio470634.this.audioService.startIndex = 0;
                        Audio470634.this.audioService.setAutoPlay(false);
                    }
                    // An explicit row request wins over auto-playing the first track. Both flags
                    // are cleared so neither fires again when the service reconnects.
                    if (Audio470634.this.autoPlayTrack >= 0) {
                        Audio470634.this.playTrack(Audio470634.this.autoPlayTrack);
                        Audio470634.this.autoPlayTrack = -1;
                        Audio470634.this.autoPlayFirst = false;
                    } else if (Audio470634.this.autoPlayFirst) {
                        Audio470634.this.playTrack(0);
                        Audio470634.this.autoPlayFirst = false;
                    }
                }
                Audio470634.this.updateShuffleIndicator(Audio470634.this.getShuffleMode());
                Audio470634.this.updateRepeatIndicator(Audio470634.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared. audioService keeps the old reference until
                // onDestroy, so calls made after a disconnect still go to that object.
                Audio470634.this.serviceBound = false;
            }
        };
        // On connect, the cache service gets the "audio_cache.dat" and "Audio470634_cache.dat"
        // file names through changeFile and mergeCache. A sync then starts against the cache as
        // those two calls leave it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio470634.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                Audio470634.this.cacheBound = true;
                Audio470634.this.audioCacheService.changeFile("audio_cache.dat");
                Audio470634.this.audioCacheService.mergeCache("Audio470634_cache.dat");
                Audio470634.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Clears every cache-related reference, so download actions fall back to sending
                // Intents to the service.
                Audio470634.this.cacheBound = false;
                Audio470634.this.preloadTask = null;
                Audio470634.this.audioCacheService = null;
            }
        };
        // Toggles the current-time label between VISIBLE and INVISIBLE, which keeps its
        // layout space, so the paused display blinks without shifting the controls.
        this.blinkController = (new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio470634.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (Audio470634.this.blinkVisible) {
                        textView = Audio470634.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        textView = Audio470634.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Audio470634.this.blinkVisible = !Audio470634.this.blinkVisible;
                }
            }
        })
        );
        // Each tick copies the service's position to the seek bar and time label. It stops
        // rescheduling once the service is not playing or onStop has nulled seekBar, which ends
        // the loop.
        this.progressUpdater = (new Runnable() {
            @Override
            public final void run() {
                if (Audio470634.this.audioService != null) {
                    if (Audio470634.this.seekBar != null) {
                        String string;
                        int i = Audio470634.this.audioService.getPosition();
                        if (i != -1) {
                            Audio470634.this.seekBar.setProgress(i);
                            string = TimeFormatter.format(i);
                        } else {
                            Audio470634.this.seekBar.setProgress(i);
                            string = "0:00";
                        }
                        Audio470634.this.setCurrentTime(string);
                        if (Audio470634.this.audioService.isPlaying())
                            Audio470634.this.seekBar.postDelayed(Audio470634.this.progressUpdater, 1000L);
                    }
                }
            }
        });
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results that SetRingtoneService
     * broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET".equals(action))) {
                "com.dev.app.cheb.azzdin.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: loaded, not loaded, expanded, saved and error.
     * Loaded and expanded playlists replace the local one and are pushed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. It is true when the service has
                // no playlist, or when the service's playlist matches the old local one, meaning
                // the service was on this screen's list and should get the new one.
                boolean b = Audio470634.this.audioService != null && (Audio470634.this.audioService.getPlaylist() == null || Audio470634.this.audioService.getPlaylist().matches(Audio470634.this.playlist));
                // The saved preferences override the loaded playlist's own shuffle and repeat
                // modes.
                Playlist.RepeatMode repeatMode = Audio470634.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio470634.this.getShuffleMode();
                // The manager leaves its result in a static slot; a null value skips all the
                // updates below.
                Playlist playlist = Audio470634_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio470634.this.playlist = playlist;
                    Audio470634.this.playlist.repeatMode = repeatMode;
                    Audio470634.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced before refreshList, so the auto-play checks in
                    // refreshList see the service's updated playlist.
                    Audio470634.this.syncServicePlaylist(Audio470634.this.playlist);
                    Audio470634.this.refreshList();
                    if (Audio470634.this.cacheBound)
                        Audio470634.this.startCacheSync();
                    Audio470634.this.updateShuffleIndicator(Audio470634.this.getShuffleMode());
                    Audio470634.this.updateRepeatIndicator(Audio470634.this.getRepeatMode());
                    // The freshly loaded playlist is saved again. The expanded path below does not
                    // save here, because expandPlaylist already asked the manager to save after
                    // expanding.
                    Audio470634.this.savePlaylist();
                    // Runs after syncServicePlaylist. It hands the new playlist to the service
                    // even when syncServicePlaylist returned early, as long as the service was on
                    // this screen's list before.
                    if (b) {
                        Audio470634.this.audioService.setPlaylist(Audio470634.this.playlist);
                        Audio470634.this.audioService.startIndex = 0;
                    }
                    Audio470634.this.updateControls();
                    if (Audio470634.this.audioService != null && Audio470634.this.isPlayingThisPlaylist() && Audio470634.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio470634.this.blinkController != null)
                        Audio470634.this.blinkController.start();
                }
            } else if ("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                Audio470634.this.expandPlaylist();
            else if ("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover test as the loaded case, also computed before the local playlist
                // is replaced.
                boolean bool = Audio470634.this.audioService != null && (Audio470634.this.audioService.getPlaylist() == null || Audio470634.this.audioService.getPlaylist().matches(Audio470634.this.playlist));
                Playlist.RepeatMode repeatMode = Audio470634.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio470634.this.getShuffleMode();
                Playlist playlist = Audio470634_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio470634.this.playlist = playlist;
                    Audio470634.this.playlist.repeatMode = repeatMode;
                    Audio470634.this.playlist.shuffleMode = shuffleMode;
                    Audio470634.this.syncServicePlaylist(Audio470634.this.playlist);
                    Audio470634.this.refreshList();
                    if (Audio470634.this.cacheBound)
                        Audio470634.this.startCacheSync();
                    Audio470634.this.updateShuffleIndicator(Audio470634.this.getShuffleMode());
                    Audio470634.this.updateRepeatIndicator(Audio470634.this.getRepeatMode());
                    if (bool) {
                        Audio470634.this.audioService.setPlaylist(Audio470634.this.playlist);
                        Audio470634.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                Audio470634.this.hideRefreshMenu();
            } else if (!"com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING changes the UI, by
                // stopping the refresh spinner, and an unknown name makes valueOf throw.
                String string = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS");
                if (string != null) {
                    switch (PlaylistStatus.valueOf(string)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio470634.this.hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts: state, position, now-playing text, track change and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // playback started from another screen does not change this UI.
            if (!(Audio470634.this.isPlayingThisPlaylist()))
                return;
            if ("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.STATE");
                intent.getIntExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState. If it is missing, Enum.valueOf(null)
                // throws NullPointerException.
                switch (AudioService.PlaybackState.valueOf(string)) {
                    // Preparing shows the pause button before playback actually starts, takes the
                    // title from the service and resets the position display.
                    case Preparing:
                        if (Audio470634.this.audioService != null)
                            Audio470634.this.setTrackTitle(Audio470634.this.audioService.getNowPlayingText());
                        Audio470634.this.updatePlayPauseButtons(true);
                        Audio470634.this.stopBlink();
                        if (Audio470634.this.seekBar != null)
                            Audio470634.this.seekBar.setProgress(0);
                        Audio470634.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and the labels. A title other than no_track is
                    // blanked rather than kept, so a stopped track's name does not linger.
                    case Stopped:
                        if (Audio470634.this.seekBar == null) {
                            Audio470634.this.seekBar = (SeekBar) Audio470634.this.findViewById(R.id.seekbar);
                        }

                        if (Audio470634.this.seekBar != null) {
                            Audio470634.this.seekBar.setProgress(0);
                        }

                        Audio470634.this.setCurrentTime("0:00");
                        Audio470634.this.updatePlayPauseButtons(false);
                        Audio470634.this.stopBlink();
                        if (Audio470634.this.statusText != null && !Audio470634.this.statusText.equals(Audio470634.this.getString(R.string.no_track))) {
                            Audio470634.this.setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        Audio470634.this.updateControls();
                        Audio470634.this.updatePlayPauseButtons(true);
                        Audio470634.this.stopBlink();
                        break;
                    // Paused shows the play button and blinks the time label until playback
                    // resumes or stops.
                    case Paused:
                        Audio470634.this.updatePlayPauseButtons(false);
                        if (Audio470634.this.blinkController != null)
                            Audio470634.this.blinkController.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the row for the current track reflects
                // the new state.
                RecyclerView.Adapter adapter = Audio470634.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the seek bar is cached. A missing SEEK_POSITION
                // extra moves the bar to 0.
                if (Audio470634.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dev.app.cheb.azzdin.extra.SEEK_POSITION", 0);
                    Audio470634.this.seekBar.setProgress(seekPosition);
                    Audio470634.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Text that arrives while stopped blanks a
                // title that isn't no_track, matching what the Stopped case does.
                if (string != null && string.length() != 0) {
                    if (Audio470634.this.audioService != null && Audio470634.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio470634.this.statusText != null && !Audio470634.this.statusText.equals(Audio470634.this.getString(R.string.no_track)))
                        string = "";
                } else
                    string = Audio470634.this.getString(R.string.no_track);
                Audio470634.this.setTrackTitle(string);
            } else if (!("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED".equals(action)) && "com.dev.app.cheb.azzdin.broadcast.ERROR".equals(action)) {
                // The error message is shown in the title slot; TRACK_CHANGED broadcasts are
                // ignored.
                String string = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE");
                if (string != null)
                    Audio470634.this.setTrackTitle(string);
            }
        }
    }

    /**
     * Brings cache entries in line with the files on disk and the player's state, then redraws the
     * list if anything changed. It reads the activity's fields on the worker thread, so the
     * playlist and services are captured once at the start of doInBackground.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute.
         */
        Audio470634 activity;

        @Override
        protected final Object doInBackground(Object[] arrObj) {
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            AudioCacheService audioCacheService = this.activity.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // With caching disabled, every downloaded flag below is cleared even if the file
                // still exists.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // isCurrent matters only when playingThis is true. Both tests that use it also
                    // depend on playingThis, so the placeholder item from AudioItem.empty() never
                    // changes a state on its own.
                    boolean playingThis = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(currentItem);
                            if (audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // Example: an entry flagged downloaded whose file is gone, or with
                                // caching off, is unflagged. An entry in state DOWNLOADED but not
                                // flagged is flagged if its file exists, or reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.path))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams. Other
                                // rows left in PLAYING or STREAMING are moved to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                                        audioCacheService.startDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    // Clears a playing mark left on a row that is no longer
                                    // current, or on a playlist the service is not playing.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status is written even if it has no cache entry
                            // yet. STREAMING or PLAYING depends on isStreaming, and a paused
                            // player gives PAUSED.
                            if (playingThis && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled, and playing
                    // states are left alone.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // Consistent entries skip to the next item with continue, so
                                // changed is set only when an entry was actually updated.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.path)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the rows only when the task wasn't cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio470634_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reachability of the parent screen is looked up through the shared helper with the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbarColor of -1 means no swatch color, so the controls bar keeps its background.
     * contentColor is always passed on, and -1 there makes applyThemeColor use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.barColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.barColor);
        }
        this.applyThemeColor(contentColor);
    }

    /**
     * Resolves the accent and indicator colors and tints the controls with them. Mode indicators
     * get toolbarIconColor here, and the update*Indicator methods later re-tint active modes with
     * the accent.
     */
    private void applyThemeColor(int swatchColor) {
        // -1 means no swatch, so the accent comes from the foreground color of the toolbar_theme
        // attribute, if that attribute resolves to a theme.
        if (swatchColor == -1) {
            int accentThemeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
            if (accentThemeId != 0)
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, accentThemeId));
        } else
            this.accentColor = swatchColor;
        // The indicator color starts equal to the accent. When a toolbar theme exists it becomes
        // that theme's secondary color, with the accent as the fallback argument.
        this.toolbarIconColor = this.accentColor;
        int iconThemeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
        if (iconThemeId != 0)
            this.toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, iconThemeId), this.accentColor);
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.accentColor);
        TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(this.accentColor);
        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(this.accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now exists and a pending pair is intact, the
     * flow continues with the storage permission check; otherwise the pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionType != -1)
                    this.checkPermissionAndSet(this.pendingRequestCode, this.pendingPermissionType);
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the action codes used by checkPermissionAndSet. A first grant
     * result of 0 (PERMISSION_GRANTED) runs the action, with code 3 mapped to type 4. The pending
     * pair is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] is) {
        switch (i) {
            case 1:
                if (is.length > 0 && is[0] == 0)
                    this.setAsRingtoneOrSound(this.pendingPermissionType, 1);
                break;
            case 2:
                if (is.length > 0 && is[0] == 0)
                    this.setAsRingtoneOrSound(this.pendingPermissionType, 2);
                break;
            case 3:
                if (is.length > 0 && is[0] == 0)
                    this.setAsRingtoneOrSound(this.pendingPermissionType, 4);
                break;
            default:
                super.onRequestPermissionsResult(i, strings, is);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionType = -1;
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (i >= 0) {
            this.playTrack(i);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The group ID encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item ID carries the row index. onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem audioItem = this.playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone option appears only on devices with telephony, matching the check in
            // setAsRingtoneOrSound.
            if (this.ringtoneEnabled && this.hasPhone())
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int i = menuItem.getItemId();
        // Item ID -1 goes straight to super and is never treated as a row index.
        if (i == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(i);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // The item is remembered and the progress dialog is shown;
                        // onPrepareDialog(3) starts the fetch for this item.
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            // Ringtone, notification and alarm first need system-settings write access. If it is
            // already granted, the storage permission check follows; otherwise the settings flow
            // stores the pending pair and resumes in onActivityResult.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings())
                        this.checkPermissionAndSet(1, i);
                    else
                        this.requestWriteSettingsPermission(1, i);
                }
                return true;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings())
                        this.checkPermissionAndSet(2, i);
                    else
                        this.requestWriteSettingsPermission(2, i);
                }
                return true;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings())
                        this.checkPermissionAndSet(3, i);
                    else
                        this.requestWriteSettingsPermission(3, i);
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    String string = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(i);
                        if (audioItem != null) {
                            // The share text comes from describeItem. A missing playlist or row
                            // produces an error toast and no chooser.
                            string = this.describeItem(audioItem);
                            if (string.length() == 0)
                                string = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelIndex));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        this.startActivity(intent);
                }
                return true;
            // Download-then-play. A PendingIntent for AudioService PLAY carries the row, playlist
            // ID, manager prefix and title, plus a nested PendingIntent that reloads the playlist
            // JSON. The cache service fires it when the download completes.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(i);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // requests for different rows are not matched to one existing
                        // PendingIntent.
                        int playRequestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String string = audioItem.title;
                        Intent intent = new Intent("com.dev.app.cheb.azzdin.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", i);
                        intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_MANAGER_PREFIX", Audio470634_PlaylistManager.getPackagePrefix());
                        if (string != null && !string.isEmpty())
                            intent.putExtra("com.dev.app.cheb.azzdin.extra.TITLE", string);
                        Intent loadIntent = Audio470634_PlaylistManager.createLoadIntent(this, "Audio470634_playlist.json");
                        intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the call directly. Otherwise a DOWNLOAD
                        // Intent with AUTOPLAY set to true starts the service with the same
                        // PendingIntent.
                        if (this.audioCacheService != null)
                            this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        else {
                            Intent downloadIntent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(downloadIntent);
                        }
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Plain download with no autoplay, for downloadable items that are not live streams.
            // The request goes through the bound service or, failing that, a DOWNLOAD Intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(i);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (this.audioCacheService != null)
                            this.audioCacheService.startDownload(audioItem.uri);
                        else {
                            Intent downloadIntent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one the request is dropped.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(i);
                    if (audioItem != null)
                        this.audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            // Deletes the cached copy, through the bound service if present or otherwise a DELETE
            // Intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(i);
                    if (audioItem != null) {
                        if (this.audioCacheService != null)
                            this.audioCacheService.deleteCache(audioItem.uri);
                        else {
                            Intent deleteIntent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            // Both groups play the row the same way a tap on it does.
            case 14:
            case 15:
                this.playTrack(i);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop (group 17) act only on the row that is current in the service's
            // matching playlist. Other rows are ignored.
            case 16:
                if (this.audioService != null
                        && this.playlist != null
                        && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist
                                .isCurrentIndex(i))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null
                        && this.playlist != null
                        && (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist
                                .isCurrentIndex(i))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            // Resets a row's saved progress to 0. For the current row it also seeks the player to
            // 0, and the list is redrawn only if something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean bool = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(i)) {
                        bool = true;
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress2(this.playlist.getUri(i), 0);
                    } else if (this.audioCacheService != null) {
                        // A row that isn't current can only be reset through the cache service, so
                        // nothing happens without one.
                        bool = true;
                        this.audioCacheService.setProgress2(this.playlist.getUri(i), 0);
                    }
                    if (bool) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Share is pinned to the action bar with an icon when shareInMenu is set, or removed
     * otherwise. Refresh is kept only when refreshNeeded, and the captured item shows the deferred
     * spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress)
                this.updateRefreshMenu();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls AndromoActivity's three-argument overload with the inflater used above.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // true means this method handled the item. Items that set it to false also go to super.
        boolean bool = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // The repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    bool = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    bool = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    bool = false;
                break;
            // The share text comes from the first available source. The service's now-playing
            // text, if prepared and not no_track, comes first, with the URI appended for remote
            // items. Next is the local playlist's current item, and last the app label.
            case R.id.share:
                String string = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track)))
                        string = this.getString(R.string.listening_to, nowPlayingText);
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (string.length() > 0)
                            string += " ";
                        string += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    string = this.describeItem(this.playlist.getCurrentItem());
                if (string.length() == 0)
                    string = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelIndex));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                break;
            // Shuffle items change the mode, then still fall through to super because bool is set
            // to false.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bool = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bool = false;
                break;
            case R.id.stop:
                if (this.audioService != null)
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            default:
                bool = false;
                break;
        }
        if (bool)
            return bool;
        return (super.onOptionsItemSelected(menuItem) ? true : false);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog, and cancelling it cancels the fetch and
     * removes the dialog, so it is built fresh next time. Dialog 2 inflates the info layout into
     * trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio470634.this.trackInfoTask != null) {
                            Audio470634.this.trackInfoTask.cancel(true);
                            Audio470634.this.trackInfoTask = null;
                            Audio470634.this.pendingTrackInfoItem = null;
                            Audio470634.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog.Builder viewBuilder = builder.setCancelable(true).setView(this.trackInfoView);
                AlertDialog.Builder listenerBuilder = viewBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear the flag, so onSaveInstanceState stops
                        // restoring the dialog.
                        Audio470634.this.showingTrackInfo = false;
                    }
                });
                return listenerBuilder.setOnCancelListener((new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio470634.this.showingTrackInfo = false;
                    }
                })).create();
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the sections, and for dialog
     * 3 it starts the metadata fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Each section's heading, divider and text are hidden together when the value is null
            // or empty. Example: a live stream has artist, album and year blanked by
            // fillTrackInfo, so only title, status and description show.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                } else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog has been laid
                        // out; an earlier scrollTo would be clamped to the empty content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio470634.this.trackInfoScrollY);
                                }
                            });
                    }
                }
            }
        } else if (dialogId == 3) {
            // With no pending item, for example after a restore where nothing was being fetched,
            // only the progress dialog is removed.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch status through HtmlFetchTask unless the URI matches the last
                // failed one. In that case the dialog opens at once with empty stream info.
                if (audioItem.trackType.isLiveStream()) {
                    if (this.hasNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
                            @Override
                            public final void onResult(ShoutcastInfo shoutcastInfo) {
                                Audio470634.this.showTrackInfo(audioItem, shoutcastInfo);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Recording the URI makes the next info request for this stream
                                // skip the fetch.
                                Audio470634.this.lastBadHtml = audioItem.uri;
                            }
                        });
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {audioItem.uri});
                    } else
                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    // One callback serves both asset and URL metadata tasks. A non-null result is
                    // moved onto the handler, which swaps the progress dialog for the info dialog.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // A null result falls back to title and description only, using the
                            // same path as live streams.
                            if (info == null) {
                                Audio470634.this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                                return;
                            }
                            Audio470634.this.trackInfoTask = null;
                            Audio470634.this.pendingTrackInfoItem = null;
                            if (Audio470634.this.handler != null)
                                Audio470634.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio470634.this.removeDialog(3);
                                        // An empty or missing metadata title falls back to the
                                        // playlist title. The stream section is blanked and the
                                        // description always comes from the playlist item.
                                        Audio470634.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                        Audio470634.this.trackInfoAlbum = info.album;
                                        Audio470634.this.trackInfoArtist = info.artist;
                                        Audio470634.this.trackInfoYear = info.year;
                                        Audio470634.this.trackInfoShoutcast = "";
                                        Audio470634.this.trackInfoDescription = audioItem.description;
                                        Audio470634.this.trackInfoScrollY = 0;
                                        Audio470634.this.showingTrackInfo = true;
                                        Audio470634.this.showDialog(2);
                                    }
                                });
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String string = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "Audio470634/playlist_899867_532887_470634" and URI
                            // "track.mp3" give
                            // "Audio470634/playlist_899867_532887_470634/track.mp3". A null or
                            // empty folder leaves the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + string : string;
                            assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null)
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio470634.this.removeDialog(3);
                                        Audio470634.this.fillTrackInfo(audioItem, ShoutcastInfo.empty());
                                        Audio470634.this.trackInfoScrollY = 0;
                                        Audio470634.this.showingTrackInfo = true;
                                        Audio470634.this.showDialog(2);
                                    }
                                });
                        }
                    } else {
                        UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else if (this.handler != null)
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio470634.this.removeDialog(3);
                    }
                });
        }
    }

    /**
     * True for a non-null URI that differs from the last failed stream. A null URI returns false.
     */
    private boolean hasNewHtml(String string) {
        return (string != null && !(string.equals(this.lastBadHtml)));
    }

    /**
     * Fills the dialog fields from a stream status. Only a real result, not the empty() instance
     * compared by reference, adds the song title and a status block: online or offline, current
     * and unique listeners, peak, max and bitrate, one per line. Artist, album and year are always
     * blanked.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String s;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title goes below the playlist title after a blank line, made of two
            // platform line separators.
            if (shoutcastInfo.getSongTitle().length() > 0)
                this.trackInfoTitle = (audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle());
            else
                this.trackInfoTitle = audioItem.title;
            // A status of 0 selects the offline label, and any other value the online label.
            int statusRes = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            StringBuilder builder = new StringBuilder();
            builder.append(this.getString(statusRes)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)));
            s = builder.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            s = "";
        }
        this.trackInfoShoutcast = s;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * The task fields are cleared at once so a cancel no longer targets a finished task. The
     * dialog swap is posted to the handler because callers include background task callbacks.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null)
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio470634.this.removeDialog(3);
                    Audio470634.this.fillTrackInfo(audioItem, shoutcastInfo);
                    Audio470634.this.trackInfoScrollY = 0;
                    Audio470634.this.showingTrackInfo = true;
                    Audio470634.this.showDialog(2);
                    Audio470634.this.hasNewHtml(audioItem.uri);
                }
            });
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts its current index, or 0 when
            // there is no playlist. If the service is not bound the tap does nothing.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int i = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", i);
                    intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // If this playlist is playing, the service is asked to move. Otherwise only the
                // local current index moves and the rows redraw, so the next play starts from
                // there.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and a toast states
                // the new mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks the radio items that match the saved modes each time the menu opens, so the menu
     * stays in step with changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedShuffleItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null)
                    checkedShuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Starts at "off" and switches only for ALL_TRACKS or ONE_TRACK.
                int i = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkedRepeatItem = subMenu.findItem(i);
                if (checkedRepeatItem != null)
                    checkedRepeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause, so refreshList can restore
        // the scroll when the playlist comes back.
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager reports it is already saving
        // or expanding, so a second save isn't queued over one in progress.
        if (this.playlistExpandable && !Audio470634_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still in flight is unbound too, and both flags are cleared so onStart binds
        // again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached seek bar also ends the progress loop on its next tick, and clearing
        // the title view forces a fresh lookup after restart.
        this.titleView = null;
        this.seekBar = null;
        this.stopBlink();
        this.hideRefreshMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks a configuration-change handover. onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // An item still being fetched is saved, so onCreate treats the restart as restoring the
        // info dialog.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read from the dialog only while it is showing. Otherwise the
        // last stored offset is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // The deferred spinner, the refresh-menu flag and the expandable flag are restored by
        // onCreate from these keys.
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * The metadata task is cancelled so its callbacks don't post dialog work for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist re-expands it when the manager's status is EXPANDED,
        // or reloads it with a maximum age of 86400000 ms (24 hours) when the status is SAVED.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio470634_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Binds the player with a START Intent and binds the cache service, registers the three
     * receivers if absent, then syncs the controls right away. The UI is correct before the
     * connection callbacks arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind already pending is not repeated.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dev.app.cheb.azzdin.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The bound flag is the result of bindService, so a failed bind leaves it false and the
        // next start tries again.
        if (!this.cacheBound)
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter;
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.ERROR");
            // Each filter adds the DEFAULT category; broadcasts without categories still match it.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio470634.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }


        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio470634.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470634.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio470634.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        this.updateControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart, which registers receivers with this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio470634_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own root ID instead of taking
            // one from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton v = (ImageButton) this.findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) this.findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only fills the label when no earlier code has chosen one.
        if (this.appLabelIndex == -1) {
            this.appLabelIndex = AppLabels.getDefaultLabelId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track info state, status text and refresh flags saved by
        // onSaveInstanceState. A pending fetch item counts as restoring the dialog even if it was
        // not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The auto-play request is read only on a fresh start, so recreation does not play the row
        // again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // While the manager is not loading, an expandable playlist is requested through the
        // manager and a fixed one is built directly from the resource arrays and shown.
        if (!Audio470634_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio470634_track_types, R.array.Audio470634_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A fresh open accepts a saved playlist up to 86400000 ms (24 hours) old.
                // Restoring a track info dialog passes 0 instead.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander a = new Playlist.PlaylistExpander(this);
                a.folder = "Audio470634/playlist_899867_532887_470634";
                Playlist.PlaylistExpander expander = a.withResources(this, R.array.Audio470634_track_files, R.array.Audio470634_track_titles, R.array.Audio470634_track_descriptions, R.array.Audio470634_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // A load is already running, for example after recreation. Only a fresh start
            // recomputes the flags, and the spinner shows if the manager is expanding; the result
            // arrives through the receiver registered in onStart.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio470634_track_types, R.array.Audio470634_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio470634_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the current rotation is captured once here.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme colors are applied before any toolbar swatch is known; onToolbarSwatchReady can
        // replace them later.
        this.applyThemeColor(-1);
    }
}
