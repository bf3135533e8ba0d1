/*
 * Drives a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and forwards playback commands to a bound AudioService while mirroring that
 * service's state in the seek bar, time labels, title and play/pause buttons. Loading, expanding
 * and saving the playlist are delegated to Audio470653_PlaylistManager through intents, and the
 * results come back as local broadcasts handled by PlaylistManagerReceiver; playback events arrive
 * the same way through AudioServiceReceiver. A second bound service, AudioCacheService, tracks
 * downloads, and CacheSyncTask reconciles its entries with the files on disk and with the playing
 * track. Services and receivers are bound and registered in onStart and released in onStop, so
 * code that depends on a service must cope with audioService or cacheService being null. Per-track
 * context actions cover tones, sharing, downloads and a track-info dialog filled by background
 * metadata tasks.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for the control buttons and as the PlaylistAdapter listener, so row
 * taps land in onItemClick and row context menus are built in onCreateItemContextMenu.
 */
public class Audio470653 
extends
AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemContextMenuListener,
PlaylistAdapter.ItemClickListener
{

private static boolean enabledByDefault = true;
private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

/**
 * Ids for the managed dialogs passed to showDialog; onCreateDialog builds each dialog once and
 * onPrepareDialog fills it in each time it is shown.
 */
private static final int DIALOG_TRACK_INFO = 2;
private static final int DIALOG_GETTING_TRACK_INFO = 3;

/**
 * Context menu group ids: onCreateItemContextMenu adds each action with one of these as its group
 * and the playlist position as its item id, and onContextItemSelected switches on the group. The
 * first three also serve as the permission request codes that onRequestPermissionsResult matches.
 */
private static final int MENU_RINGTONE = 1;
private static final int MENU_NOTIFICATION_SOUND = 2;
private static final int MENU_ALARM_SOUND = 3;
private static final int MENU_SHARE_URL = 4;
private static final int MENU_TRACK_INFO = 6;
private static final int MENU_PLAY = 11;
private static final int MENU_DOWNLOAD = 12;
private static final int MENU_CANCEL = 13;
private static final int MENU_START_PLAY = 14;
private static final int MENU_RESUME_PLAY = 15;
private static final int MENU_PAUSE_PLAY = 16;
private static final int MENU_STOP = 17;
private static final int MENU_CHANGE_PROGRESS = 18;
private static final int MENU_DELETE_CACHED = 19;

/**
 * Request code for the system write-settings screen; onActivityResult matches it to resume a
 * pending tone request.
 */
static final int REQUEST_SETTINGS = 50;

@Override
protected boolean isParentReachable() {
return helper.isReachable(this, "material");
}

@Override
public String[] getParentClassNamesArray() {
return getResources().getStringArray(R.array.activity_000_classes);
}

private int toolbarColor;
private String statusText;

/**
 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still point
 * at the service after unbinding; serviceBound is the connection flag.
 */
private AudioService audioService;
private AudioServiceReceiver audioReceiver;

// cache service connection state
private boolean cacheBound;
/**
 * Assigned in onServiceConnected and nulled on disconnect; cacheBound can be true before this is
 * set, because onStart sets the flag from bindService's return value.
 */
private AudioCacheService cacheService;

private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
private LocalBroadcastManager broadcastManager;
/**
 * The cache reconciliation task in flight; startCacheSync replaces the reference with a new task
 * each time, and onStop cancels it.
 */
private CacheSyncTask cacheTask;

private View trackInfoView;
/**
 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied after
 * layout in onPrepareDialog; reset to 0 whenever fresh info is shown.
 */
int trackInfoScrollY;
/**
 * These track fields hold what the info dialog displays; setTrackInfo or the metadata callback
 * fill them, and they are saved to and restored from the instance state so a recreated dialog
 * shows the same text.
 */
String trackTitle;
String trackAlbum;
String trackArtist;
String trackYear;
String trackShoutcast;
String trackDescription;
/**
 * Track whose info is being fetched; saved as a Parcelable so the progress dialog can start the
 * fetch again after recreation.
 */
AudioItem pendingItem;
/**
 * Background metadata task in flight, cancelled when the progress dialog is cancelled or the
 * activity is destroyed.
 */
TrackInfoTask currentTask;
/**
 * Uri of the last live stream whose status page fetch failed; isNewHtml compares against it to
 * skip a repeat fetch.
 */
volatile String lastBadHtml;

/**
 * True when the track resources need expanding by the playlist manager; the playlist is then
 * loaded from or saved to a file instead of being built in onCreate.
 */
private boolean playlistExpandable;
/**
 * When true, refreshAdapter or onServiceConnected plays track 0 and clears it.
 */
private boolean autoPlayPending;
private boolean resumedFromRetain;

protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

private MenuItem refreshMenuItem;
/**
 * Records a spinner request made while the refresh menu item did not exist yet;
 * onCreateOptionsMenu applies it once the item is inflated.
 */
private boolean refreshSpinning;
/**
 * Whether the options menu keeps the refresh item; set for expandable playlists and kept across
 * recreation.
 */
private boolean needRefreshAction;
/**
 * True while the track-info dialog is on screen; onPrepareDialog fills the dialog only when set,
 * and onCreate uses it to choose loadPlaylist's max age.
 */
boolean showingTrackInfo;

/**
 * The playlist shown in the list; onServiceConnected can replace it with the service's own
 * instance when the two match, so both then share one object.
 */
private Playlist playlist;
private AudioCacheApi cacheObserver;

private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView titleView;
private ImageButton playButton;
private ImageButton pauseButton;

/**
 * -1 until AppLabels.getDefaultLabelId fills it in onCreate.
 */
int defaultColor = -1;

/**
 * Holds the menu group (MENU_RINGTONE, MENU_NOTIFICATION_SOUND or MENU_ALARM_SOUND) of a tone
 * request waiting on a permission, or -1; reset to -1 once the request finishes or is declined.
 */
private int pendingRequestCode = -1;
/**
 * Holds the playlist position of that pending tone request, or -1.
 */
private int pendingPermissionCode = -1;

private PlayerType playerType = PlayerType.STREAM;

private Toast toast = null;

/**
 * Both colors are overwritten by applyColors, which onCreate calls with -1 and
 * onToolbarSwatchReady calls again with the title color.
 */
private int accentColor = -536870913;
private int tintColor = -536870913;

/**
 * True only between onServiceConnected and the next disconnect or unbind.
 */
private boolean serviceBound = false;
/**
 * Set when bindService is called and cleared only in onStop, so onStart does not issue a second
 * bind while the first connection callback is still pending.
 */
private boolean serviceBindPending = false;

private boolean ringtoneEnabled = true;
private boolean notificationEnabled = true;
private boolean alarmEnabled = true;
private boolean shareEnabled = true;
private boolean showShareAction = true;

/**
 * Next visibility for the current-time label; the blink runnable flips it on each tick.
 */
private boolean timeTextVisible = false;
private final Handler handler = new Handler();

private int rotation = -1;

// track to start playing once the service is connected, -1 for none
private int autoPlayTrack = -1;

@Override
protected boolean getHandleCustomWindowColor() {
return false;
}

@Override
protected boolean isToolbarEnabled() { return true; }
@Override
protected boolean isDetailActivity() { return false; }
@Override
protected String getActivityTypeForAnalytics() { return "Audio"; }
@Override
protected String getActivityTitleForAnalytics() {
return getString(R.string.Audio470653_activity_title);
}

/**
 * Reconciles the activity's playlist with the service's on every connect: a non-empty matching
 * service playlist is adopted by the activity, a missing or empty one is replaced by the
 * activity's playlist, and a non-empty non-matching one is left alone. Pending autoplay requests
 * run afterwards.
 */
private ServiceConnection playerConnection = new ServiceConnection() {
@Override
public void onServiceConnected(ComponentName name, IBinder service) {
audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
serviceBound = true;
updateControls();

// A service paused on this playlist restarts the blinking time label, the same cue
// AudioServiceReceiver gives on a Paused broadcast.
if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
if (blinkTask != null) blinkTask.start();
}

if (playlist != null && audioService != null) {
Playlist libraryPlaylist = audioService.getPlaylist();

// Adopting the service's matching instance keeps its current index and playback state; the adapter
// is switched to the same object so the rows reflect it.
if (libraryPlaylist != null && libraryPlaylist.size() != 0) {
// service has non empty playlist
if (playlist.matches(libraryPlaylist)) {
// replace library playlist with the loaded service playlist
playlist = libraryPlaylist;
audioService.startIndex = 0;
audioService.setAutoPlay(false);

PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
if (adapter != null) {
adapter.setPlaylist(libraryPlaylist);
}
}
}
else {
// service has no playlist or empty playlist
// replace it with the current library playlist
audioService.setPlaylist(playlist);
audioService.startIndex = 0;
audioService.setAutoPlay(false);
}

// An explicit AutoPlayTrack index from the launching intent wins over autoPlayPending; both are
// cleared so a later reconnect does not start playback again.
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

// Icons are redrawn from the stored preferences, which can differ from what the service playlist
// carried.
updateShuffleIcon(getShuffleMode());
updateRepeatIcon(getRepeatMode());
}

@Override
public void onServiceDisconnected(ComponentName name) {
// Only the flag is cleared; audioService keeps its reference, so code that checks audioService !=
// null can still reach the service.
serviceBound = false;
}
};

private ServiceConnection cacheConnection = new ServiceConnection() {
@Override
public void onServiceConnected(ComponentName name, IBinder service) {
cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
cacheBound = true;
cacheService.changeFile("audio_cache.dat");
cacheService.mergeCache("Audio470653_cache.dat");
// Cache reconciliation starts here, once cacheService is set; startCacheSync also requires
// cacheBound.
startCacheSync();
}

@Override
public void onServiceDisconnected(ComponentName name) {
// With cacheService null, the context actions fall back to sending intents to AudioCacheService.
cacheBound = false;
cacheObserver = null;
cacheService = null;
}
};

/**
 * Toggles the current-time label on each tick to signal a paused track; stopBlink halts it and
 * forces the label visible again.
 */
private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
@Override
public void run() {
if (currentTimeView != null) {
currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
timeTextVisible = !timeTextVisible;
}
}
});

/**
 * Copies the service position into the seek bar and reposts itself every 1000 ms while the service
 * is playing; once playback stops the loop ends until updateControls starts it again.
 */
private Runnable progressUpdater = new Runnable() {
@Override
public void run() {
if (audioService != null) {
// update track progress
if (seekBar != null) {
int position = audioService.getPosition();
// The service reports -1 when it has no position; the label then shows 0:00.
if (position != -1) {
seekBar.setProgress(position);
setCurrentTime(TimeFormatter.format(position));
}
else {
seekBar.setProgress(position);
setCurrentTime("0:00");
}
if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
return;
}
}
}
};

/**
 * Maps a RingtoneManager type to its display name for toasts; only the three tone types are
 * accepted, and any other value throws IllegalArgumentException.
 */
private String getTypeLabel(int type) {
switch (type) {
case RingtoneManager.TYPE_RINGTONE:
return getString(R.string.ringtone);
case RingtoneManager.TYPE_NOTIFICATION:
return getString(R.string.notification_sound);
case RingtoneManager.TYPE_ALARM:
return getString(R.string.alarm_sound);
}

throw new IllegalArgumentException("Invalid type: " + type);
}

/**
 * Reconciles the AudioCacheService entry of every playlist track with the cache settings, the
 * files on disk and the service's current playback, then redraws the list if anything changed. It
 * reads the activity's fields off the main thread through the activity reference that
 * startCacheSync sets.
 */
final class CacheSyncTask
extends
AsyncTask<Void, Void, Boolean>
{
Audio470653 activity;

/**
 * Runs in the background and returns true when any cache entry was updated, so onPostExecute knows
 * to redraw rows; it returns false when the playlist or cacheService is missing.
 */
@Override
protected final Boolean doInBackground(Void... params) {
boolean changed = false;
Playlist playlist = activity.playlist;
AudioService audioService = activity.audioService;
AudioCacheService cacheService = activity.cacheService;

if (playlist != null && cacheService != null) {
// synchronize with cacheService
boolean cacheEnabled = CachePreferences.isCacheEnabled();
boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

if (audioService != null) {
// we have AudioService running
boolean audioServicePlaylist = playlist.matches(audioService.getPlaylist());
// The service's current item matters only when the service plays this very playlist; otherwise
// AudioItem.empty() is used, and current is only read together with audioServicePlaylist.
AudioItem currentItem = audioServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
String uri;
int size = playlist.size();

// isCancelled is checked on each item so the cancel issued by onStop ends the pass early.
for (int i = 0; i < size && !isCancelled(); i++) {
AudioItem audioItem = playlist.getItem(i);

if (audioItem != null) {
uri = audioItem.uri;
boolean current = audioItem.isSameAs(currentItem);

if (cacheService.containsEntry(uri)) {
// cache item exists
CacheItem cacheItem = cacheService.getCacheItem(uri);

// A locked (downloaded) entry is unlocked when caching is disabled or its file is missing.
if (cacheItem.downloaded) {
// cache item is locked
if (!(cacheEnabled && activity.cacheFileExists(cacheItem.path))) {
// device cache is not enabled or disk cache file does not exist
cacheService.setDownloaded(uri, false);
changed = true;
}
}
else {
// An entry whose state says DOWNLOADED but is not locked gets locked when its file exists with
// caching enabled, or reset to NONE otherwise; either way the list needs redrawing.
if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
// cache item is marked as downloaded
if (cacheEnabled && activity.cacheFileExists(cacheItem.path)) {
// lock cache item in cache
cacheService.setDownloaded(uri, true);
}
else {
// mark as not downloaded
cacheService.setStatus(uri, CacheItem.CacheState.NONE);
}

changed = true;
}
}

CacheItem.CacheState state = cacheItem.state;

// Queued entries start downloading only when auto-download is on and the item is downloadable and
// not a live stream; entries still marked PLAYING or STREAMING that are not the service's current
// track are set to STOPPED.
if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
cacheService.startDownload(audioItem.uri);
}
else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!audioServicePlaylist || !current)) {
// item is marked as playing but is not the current service track
cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
changed = true;
}
}

// The service's current track then gets STREAMING, PLAYING or PAUSED from the live service state,
// overriding anything set above; a stopped service leaves its state as it is.
if (audioServicePlaylist && current) {
if (audioService.isPlaying()) {
if (audioService.isStreaming()) {
// current is streaming
cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
}
else {
// current is playing
cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
}
changed = true;
}
else if (audioService.isPaused()) {
// current is paused
cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
changed = true;
}
}
}
}
}
else {
// no AudioService
String uri;
int size = playlist.size();

// Without a service only the disk reconciliation runs: locked entries lose the lock when the file
// is gone or caching is off, and DOWNLOADED entries are locked or reset to NONE.
for (int i = 0; i < size && !isCancelled(); i++) {
AudioItem audioItem = playlist.getItem(i);

if (audioItem != null) {
uri = audioItem.uri;

if (cacheService.containsEntry(uri)) {
// cache item exists
CacheItem cacheItem = cacheService.getCacheItem(uri);

if (cacheItem.downloaded) {
if (!(cacheEnabled && activity.cacheFileExists(cacheItem.path))) {
cacheService.setDownloaded(uri, false);
changed = true;
}
}
else {
if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
if (cacheEnabled && activity.cacheFileExists(cacheItem.path)) {
cacheService.setDownloaded(uri, true);
}
else {
cacheService.setStatus(uri, CacheItem.CacheState.NONE);
}

changed = true;
}
}
}
}
}
}
}
else if (activity.playlist != null) {
AudioCacheService service = activity.cacheService;
}

return changed;
}

/**
 * Redraws the rows only when the pass changed something and was not cancelled, which onStop does.
 */
@Override
protected final void onPostExecute(Boolean changed) {
if (!isCancelled()) {
if (changed) {
if (activity.recyclerView != null) {
RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
if (adapter != null) adapter.notifyDataSetChanged();
}
}
}
}

@Override
protected final void onCancelled() {
}
}

/**
 * Starts a new reconciliation pass only while the cache binding is active; called when the cache
 * service connects and after each playlist load or expansion.
 */
private void startCacheSync() {
if (cacheBound) {
cacheTask = new CacheSyncTask();
cacheTask.activity = this;
cacheTask.execute();
}
}

/**
 * Checks an entry's file through the cache service's path resolution; a null service or a null or
 * empty name counts as missing.
 */
private boolean cacheFileExists(String fileName) {
return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
}

private static String getEventName() {
// lowercase friendly name with underscores
return "Audio".toLowerCase() + "_event";
}

/**
 * Builds the share text for a track: the title followed by the non-empty album, artist and year in
 * parentheses, then the uri for remote items, all passed into the listening_to string. Example:
 * title Song, empty album, artist Band and year 1999 give "Song (Band, 1999)". Without a title the
 * uri alone is used.
 */
private String getTrackLabel(AudioItem item) {
String label = "";

if (item != null) {
String title = item.title;

if (title != null && title.length() > 0) {
String album, artist, shoutcast;
boolean hasAlbum, hasArtist, hasShoutcast;

album = item.album;
artist = item.artist;
// The third part of the parenthesised list comes from the item's year.
shoutcast = item.year;

hasAlbum = (album != null && album.length() > 0);
hasArtist = (artist != null && artist.length() > 0);
hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

if (hasAlbum || hasArtist || hasShoutcast) {
label = title;
label += " (";

if (hasAlbum) {
label += album;
if (hasArtist) label += ", " + artist;
if (hasShoutcast) label += ", " + shoutcast;
}
else if (hasArtist) {
label += artist;
if (hasShoutcast) label += ", " + shoutcast;
}
else if (hasShoutcast) {
label += shoutcast;
}

label += ")";
}
else {
label = title;
}

// Remote items append their uri after a space, so the shared text carries the address.
if (item.isRemote()) {
if (label.length() > 0) label += " ";
label += item.uri;
}
}
else {
String uri = item.uri;
if (uri != null && uri.length() > 0) label = item.uri;
}
}

return getString(R.string.listening_to, label);
}

/**
 * Records the tone request, then asks the user to open the system write-settings screen for this
 * package; onActivityResult continues with REQUEST_SETTINGS, and declining or cancelling clears
 * the pending request.
 */
private void requestWriteSettings(int type, int position) {
pendingRequestCode = type;
pendingPermissionCode = position;

showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
switch (which) {
case DialogInterface.BUTTON_POSITIVE:
Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
intent.setData(Uri.parse("package:com.dev.app.cheb.azzdin"));
startActivityForResult(intent, REQUEST_SETTINGS);
break;
case DialogInterface.BUTTON_NEGATIVE:
default:
pendingRequestCode = -1;
pendingPermissionCode = -1;
break;
}
}
}, new DialogInterface.OnCancelListener() {
@Override
public void onCancel(DialogInterface dialog) {
pendingRequestCode = -1;
pendingPermissionCode = -1;
}
});
}

/**
 * Write-settings access only has to be granted from Android M; older versions always allow it.
 */
private boolean canWriteSettings() {
return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
}

/**
 * Sets a tone only once WRITE_EXTERNAL_STORAGE is granted. Without it the request is kept pending
 * and the permission is asked for, with an explanatory dialog first when the platform says a
 * rationale should be shown; the answer arrives in onRequestPermissionsResult. With the permission
 * held, setAsTone runs at once and the pending state is cleared.
 */
private void requestSetTone(int type, int position) {
pendingRequestCode = type;
pendingPermissionCode = position;

if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
switch (which) {
case DialogInterface.BUTTON_POSITIVE:
// pendingRequestCode equals the type here, so the request code is the menu group that
// onRequestPermissionsResult switches on.
ActivityCompat.requestPermissions(Audio470653.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
break;
case DialogInterface.BUTTON_NEGATIVE:
default:
pendingRequestCode = -1;
pendingPermissionCode = -1;
break;
}
}
}, new DialogInterface.OnCancelListener() {
@Override
public void onCancel(DialogInterface dialog) {
pendingRequestCode = -1;
pendingPermissionCode = -1;
}
});
return;
}

// The request code is the menu group (1, 2 or 3), which is how onRequestPermissionsResult knows
// which tone type to set.
ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
return;
}

// Translates the menu group into the RingtoneManager type that setAsTone expects.
switch (type) {
case MENU_RINGTONE:
setAsTone(position, RingtoneManager.TYPE_RINGTONE);
break;
case MENU_NOTIFICATION_SOUND:
setAsTone(position, RingtoneManager.TYPE_NOTIFICATION);
break;
case MENU_ALARM_SOUND:
setAsTone(position, RingtoneManager.TYPE_ALARM);
break;
default:
break;
}

pendingRequestCode = -1;
pendingPermissionCode = -1;
}

/**
 * Matches the request code against the three tone groups and, if granted, sets the tone for the
 * saved position; the pending state is cleared whatever the outcome, and other codes go to the
 * base class.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
switch (requestCode) {
case MENU_RINGTONE:
if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
// permission was granted, proceed with setting ringtone
setAsTone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
}

break;
case MENU_NOTIFICATION_SOUND:
if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
// permission was granted, proceed with setting notification tone
setAsTone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
}

break;

case MENU_ALARM_SOUND:
if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
// permission was granted, proceed with setting alarm sound
setAsTone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
}

break;

default:
super.onRequestPermissionsResult(requestCode, permissions, grantResults);
break;
}

pendingRequestCode = -1;
pendingPermissionCode = -1;
}

/**
 * Reuses one Toast instance, updating its text for each message; null or empty text shows nothing.
 */
private void showToast(String text) {
if (text != null && text.length() > 0) {
if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
if (toast != null) {
toast.setText(text);
toast.show();
}
}
}

@Override
public void onBackPressed() {
super.onBackPressed();
}

/**
 * Inflates the list menu, keeps the share action as an always-visible icon when enabled, and keeps
 * the refresh item only when the playlist is expandable. The refresh item is stored so
 * showRefreshProgress and hideRefreshProgress can swap its action view.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
MenuInflater inflater = getMenuInflater();
inflater.inflate(R.menu.audio_list_options_menu, menu);

if (showShareAction) {
MenuItem shareItem = menu.findItem(R.id.share);

if (shareItem != null) {
shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

if (shareItem != null) {
shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
shareItem.setIcon(R.drawable.ic_share_black_24dp);
}
}
}
else {
menu.removeItem(R.id.share);
}

if (needRefreshAction) {
refreshMenuItem = menu.findItem(R.id.refresh);

// A spinner requested before the menu existed is applied now; showRefreshProgress then clears
// refreshSpinning.
if (refreshSpinning) showRefreshProgress();
}
else {
refreshMenuItem = null;
menu.removeItem(R.id.refresh);
}

return super.onCreateOptionsMenu(inflater, menu, false);
}

/**
 * Returns true for handled items; anything unhandled falls through to the base class.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
boolean used;

switch (item.getItemId()) {
case R.id.goto_current_track:
Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
used = true;
break;
case R.id.refresh:
// Refresh saves the scroll position first, so refreshAdapter can restore it when the expanded
// playlist arrives through PlaylistManagerReceiver.
savePosition();
expandPlaylist();

getEventName();
getActivityTitleForAnalytics();

used = true;
break;
case R.id.repeat_mode_all:
if (playlist != null) {
setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
used = true;
break;
}
used = false;
break;
case R.id.repeat_mode_off:
if (playlist != null) {
setRepeatMode(Playlist.RepeatMode.OFF, null);
used = true;
break;
}
used = false;
break;
case R.id.repeat_mode_single:
if (playlist != null) {
setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
used = true;
break;
}
used = false;
break;
case R.id.share:
String label = "";

// A prepared service supplies the now-playing text, ignored when it equals the no-track text, plus
// the uri of a remote current item; otherwise the local current track is labelled by
// getTrackLabel, and the app label is the last resort.
if (audioService != null && audioService.isPrepared()) {
String audioServiceLabel = audioService.getNowPlayingText();

if (audioServiceLabel != null && audioServiceLabel.length() > 0 && !audioServiceLabel.equals(getString(R.string.no_track))) {
label = getString(R.string.listening_to, audioServiceLabel);
}

AudioItem currentItem = audioService.getCurrentItem();
if (currentItem != null && currentItem.isRemote()) {
if (label.length() > 0) label += " ";
label += currentItem.uri;
}
}
else if (playlist != null && playlist.getCurrentIndex() != -1) {
label = getTrackLabel(playlist.getCurrentItem());
}

if (label.length() == 0) label = getString(R.string.listening_to, AppLabels.getLabel(this, defaultColor));

Intent sendIntent = new Intent(Intent.ACTION_SEND);
sendIntent.setType("text/plain");
sendIntent.putExtra(Intent.EXTRA_TEXT, label);

startActivity(sendIntent);
used = true;
break;
case R.id.shuffle_mode_off:
setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
used = false;
break;
case R.id.shuffle_mode_on:
setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
used = false;
break;
case R.id.stop:
// Stop is sent to the service as an intent carrying its stop action rather than as a direct call.
if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
used = true;
break;
default:
used = false;
break;
}

return used ? used : super.onOptionsItemSelected(item);
}

/**
 * Checks the submenu entries that match the shuffle and repeat modes stored in preferences, so the
 * menu reflects the current modes each time it opens.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
MenuItem item;
SubMenu submenu;

// shuffle mode submenu
item = menu.findItem(R.id.shuffle_mode);

if (item != null) {
submenu = item.getSubMenu();

if (submenu != null) {
int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
MenuItem itemToCheck = submenu.findItem(id);
if (itemToCheck != null) itemToCheck.setChecked(true);
}
}

// repeat mode submenu
item = menu.findItem(R.id.repeat_mode);

if (item != null) {
submenu = item.getSubMenu();

if (submenu != null) {
Playlist.RepeatMode repeatMode = getRepeatMode();
int id = R.id.repeat_mode_off;

switch (repeatMode) {
case ONE_TRACK:
id = R.id.repeat_mode_single;
break;
case ALL_TRACKS:
id = R.id.repeat_mode_all;
break;
default:
break;
}

MenuItem itemToCheck = submenu.findItem(id);
if (itemToCheck != null) itemToCheck.setChecked(true);
}
}

return super.onPrepareOptionsMenu(menu);
}

/**
 * Item ids carry the playlist position and group ids the action. Track info (group
 * MENU_TRACK_INFO) opens the progress dialog whose preparation fetches metadata; the other groups
 * are dispatched below. Disabled actions break out of the switch and still end with true from the
 * outer return.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
int itemId = item.getItemId();
// An item id of -1 has no position, so it goes straight to the base class.
if (itemId != -1) {
int groupId = item.getGroupId();

if (groupId != MENU_TRACK_INFO) {
switch (groupId) {
case MENU_RINGTONE:
if (ringtoneEnabled) {
// Each tone action first checks write-settings access; without it the settings screen is requested
// and requestSetTone runs later from onActivityResult.
if (canWriteSettings()) {
requestSetTone(MENU_RINGTONE, itemId);
return true;
}

requestWriteSettings(MENU_RINGTONE, itemId);
return true;
}
break;

case MENU_NOTIFICATION_SOUND:
if (notificationEnabled) {
if (canWriteSettings()) {
requestSetTone(MENU_NOTIFICATION_SOUND, itemId);
return true;
}

requestWriteSettings(MENU_NOTIFICATION_SOUND, itemId);
return true;
}
break;

case MENU_ALARM_SOUND:
if (alarmEnabled) {
if (canWriteSettings()) {
requestSetTone(MENU_ALARM_SOUND, itemId);
return true;
}

requestWriteSettings(MENU_ALARM_SOUND, itemId);
return true;
}
break;

case MENU_SHARE_URL:
if (shareEnabled) {
Intent shareIntent = null;

// Builds a text share from the track label; a missing playlist or item only shows a toast.
if (playlist != null) {
AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null) {
String label = getTrackLabel(audioItem);
if (label.length() == 0) label = getString(R.string.listening_to, AppLabels.getLabel(this, defaultColor));

shareIntent = new Intent(Intent.ACTION_SEND);
shareIntent.setType("text/plain");
shareIntent.putExtra(Intent.EXTRA_TEXT, label);
}
else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
}
else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

if (shareIntent != null) {
startActivity(shareIntent);
return true;
}
}
break;

// Downloads the track and starts playback when the download completes: a PLAY intent for
// AudioService is wrapped in a PendingIntent and handed to the cache service, or sent along with a
// DOWNLOAD intent when the cache service is not bound. Live streams and non-downloadable items do
// nothing here.
case MENU_PLAY:
if (playlist != null) {
AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
// Fresh request codes from IdGenerator keep each PendingIntent distinct; the system treats
// PendingIntents with the same request code whose intents differ only in extras as the same one.
int requestCode = IdGenerator.next();
Playlist alarmPlaylist = playlist;
String title = audioItem.title;

Intent playIntent = new Intent("com.dev.app.cheb.azzdin.audio.action.PLAY", null, this, AudioService.class);
playIntent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", itemId);
playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);

if (alarmPlaylist != null) {
playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_ID", alarmPlaylist.id);
}

playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_MANAGER_PREFIX", Audio470653_PlaylistManager.getActionPrefix());

if (title != null && !title.isEmpty()) playIntent.putExtra("com.dev.app.cheb.azzdin.extra.TITLE", title);

Intent loadIntent = Audio470653_PlaylistManager.createLoadIntent(this, "Audio470653_playlist.json");
// The PLAY intent also carries a PendingIntent that sends the playlist manager a load request for
// the saved playlist file.
playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

if (pendingIntent != null) {
// download the file and play it once it is cached
if (cacheService != null) cacheService.download(audioItem.uri, false, true, pendingIntent);
else {
Intent intent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
intent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", true);
intent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT", pendingIntent);
startService(intent);
}

getEventName();
getActivityTitleForAnalytics();
return true;
}

// Reached only when PendingIntent.getService returned null.
Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
return true;
}
}
break;

// Queues a download without playback, through the bound cache service when available and otherwise
// as an intent with AUTOPLAY false.
case MENU_DOWNLOAD:
if (playlist != null) {
AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
if (cacheService != null) {
cacheService.startDownload(audioItem.uri);
return true;
}

Intent intent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
intent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
startService(intent);
return true;
}
}
break;

case MENU_CANCEL:
// Cancelling needs the bound cache service; without it the action is ignored.
if (playlist != null && cacheService != null) {
AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null) {
cacheService.cancelDownload(audioItem.uri);
return true;
}
}
break;

case MENU_START_PLAY:
case MENU_RESUME_PLAY:
playTrack(itemId);

getEventName();
getActivityTitleForAnalytics();
return true;

case MENU_PAUSE_PLAY:
// Pause and stop act only when the chosen row is the current track of the playlist the service is
// playing; for any other row they do nothing.
if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
audioService.startIndex = 0;
audioService.setAutoPlay(false);
startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
return true;
}
break;

case MENU_STOP:
if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
audioService.startIndex = 0;
audioService.setAutoPlay(false);
startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
return true;
}
break;

// Resets the stored progress of the chosen track to 0; when it is the service's current track the
// player also seeks to 0. The list is redrawn so the row shows the cleared progress.
case MENU_CHANGE_PROGRESS:
if (audioService != null && playlist != null) {
boolean handled = false;

if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
audioService.startIndex = 0;
audioService.setAutoPlay(false);
audioService.seekTo(0);
if (cacheService != null) cacheService.setProgress2(playlist.getUri(itemId), 0);
handled = true;
}
else if (cacheService != null) {
cacheService.setProgress2(playlist.getUri(itemId), 0);
handled = true;
}

if (handled) {
RecyclerView.Adapter adapter = recyclerView.getAdapter();
if (adapter != null) {
adapter.notifyDataSetChanged();
return true;
}
}
}
break;

// Deletes the cached file through the bound cache service or, without it, by a DELETE intent.
case MENU_DELETE_CACHED:
if (playlist != null) {
AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null) {
if (cacheService != null) {
cacheService.deleteCache(audioItem.uri);
return true;
}

Intent intent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
startService(intent);
return true;
}
}
break;

default:
return super.onContextItemSelected(item);
}
}
else if (playlist != null) {
AudioItem audioItem = playlist.getItem(itemId);
if (audioItem != null) {
audioItem.trackType.isLiveStream();
// The fetch itself starts in onPrepareDialog, which reads pendingItem when the progress dialog is
// shown.
pendingItem = audioItem;
showDialog(DIALOG_GETTING_TRACK_INFO);
}
}

return true;
}

return super.onContextItemSelected(item);
}

@Override
protected void setContentView() {
setContentView(R.layout.audio_main);
}

/**
 * Paints the controls bar with the toolbar color when one was extracted (-1 means none), then
 * retints the controls from the title color.
 */
@Override
protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
if (toolbarColor != -1) {
this.toolbarColor = toolbarColor;

LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
if (controlsLayout != null) controlsLayout.setBackgroundColor(this.toolbarColor);
}

applyColors(titleColor);
}

/**
 * Routes control button taps. Prev and next go to the service only when it is playing this
 * playlist; otherwise they move the local playlist index and redraw the list, so the choice
 * carries into the next play.
 */
@Override
public void onClick(View v) {
if (v != null) {
int id = v.getId();

if (id == R.id.play) {
if (audioService != null) {
// Play always hands the activity's playlist to the service, replacing whatever it held.
audioService.setPlaylist(playlist);
audioService.startIndex = 0;

Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
// The start index is the local current index, so a row chosen with prev or next while stopped is
// what plays; 0 without a playlist.
intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);

startService(intent);

getEventName();
getActivityTitleForAnalytics();
}
}
else if (id == R.id.pause) {
if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
}
else if (id == R.id.stop) {
if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
}
else if (id == R.id.prev) {
// isPlaylistPlaying also ensures audioService is non-null before it is dereferenced.
if (isPlaylistPlaying()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
else if (playlist != null) {
playlist.previous();

RecyclerView.Adapter adapter = recyclerView.getAdapter();
if (adapter != null) adapter.notifyDataSetChanged();
}
else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
}
else if (id == R.id.next) {
if (isPlaylistPlaying()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
else if (playlist != null) {
playlist.advance(Playlist.AdvanceReason.MANUAL);

RecyclerView.Adapter adapter = recyclerView.getAdapter();
if (adapter != null) adapter.notifyDataSetChanged();
}
else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
}
else if (id == R.id.indicator_shuffle) {
// Shuffle toggles between its two modes; repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
// OFF, each with a toast.
Playlist.ShuffleMode shuffleMode = getShuffleMode();

if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
}
else { // SHUFFLE
setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
}
}
else if (id == R.id.indicator_repeat) {
Playlist.RepeatMode repeatMode = getRepeatMode();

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
}

/**
 * Inflates the controls, wires the listeners and the list, restores the saved UI and dialog state,
 * then obtains the playlist: expandable playlists go through the playlist manager and arrive later
 * via PlaylistManagerReceiver, while others are built synchronously from resource arrays. Services
 * are not touched here; onStart binds them.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);

broadcastManager = LocalBroadcastManager.getInstance(this);

setToolbarTitle(R.string.Audio470653_activity_title);

ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

if (viewStub != null) {
viewStub.setLayoutResource(R.layout.music_controls);
// NO_ID leaves the inflated root with the id from its own layout, which onToolbarSwatchReady looks
// up as music_controls.
viewStub.setInflatedId(View.NO_ID);

View inflated = viewStub.inflate();
if (inflated == null) viewStub.setVisibility(View.GONE);
}

if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
if (playButton != null) playButton.setOnClickListener(this);
if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
if (pauseButton != null) pauseButton.setOnClickListener(this);

ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
if (prevButton != null) prevButton.setOnClickListener(this);

ImageButton nextButton = (ImageButton)findViewById(R.id.next);
if (nextButton != null) nextButton.setOnClickListener(this);

ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

recyclerView = (RecyclerView)findViewById(R.id.recycler);
recyclerView.setHasFixedSize(true);

layoutManager = new LinearLayoutManager(this);
recyclerView.setLayoutManager(layoutManager);

// AppLabels fills it once per instance; it provides the fallback share label.
if (defaultColor == -1) defaultColor = AppLabels.getDefaultLabelId(this);

boolean gettingTrackInfo = false;

// Restores what onSaveInstanceState wrote; a non-null pendingItem means a track-info fetch was in
// progress and will start again when the progress dialog is recreated.
if (savedInstanceState != null) {
showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
lastBadHtml = savedInstanceState.getString("LastBad7Html");

pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
gettingTrackInfo = (pendingItem != null);

trackTitle = savedInstanceState.getString("TrackInfoTitle");
trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
trackArtist = savedInstanceState.getString("TrackInfoArtist");
trackYear = savedInstanceState.getString("TrackInfoYear");
trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
trackDescription = savedInstanceState.getString("TrackInfoDescription");
trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
statusText = savedInstanceState.getString("StatusText");

// Goes through setTrackTitle so statusText and the title view agree.
if (statusText != null) setTrackTitle(statusText);

refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
}

Intent intent = getIntent();

// The autoplay index is read only on a fresh launch, so recreation does not restart the track.
if (intent != null && savedInstanceState == null) {
// autoPlayTrack can be -1 (default), or 0+
autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
intent.getBooleanExtra("fromNotification", false);
}

autoPlayPending = false;

// When the manager is already working on this playlist no second request is sent; its broadcast
// arrives either way.
if (!Audio470653_PlaylistManager.isLoading(this)) {
playlistExpandable = Playlist.isExpandable(this, R.array.Audio470653_track_types, R.array.Audio470653_track_files);

if (playlistExpandable) {
needRefreshAction = true;
// While a track-info dialog is shown or being fetched, max age 0 is passed instead of 86400000 ms.
loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
}
else {
// Non-expandable playlists are built from the resource arrays here, with the stored shuffle and
// repeat modes and the class name as id, and shown at once.
Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
expander.folder = "Audio470653/playlist_899867_532887_470653";
Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Audio470653_track_files, R.array.Audio470653_track_titles, R.array.Audio470653_track_descriptions, R.array.Audio470653_track_types);
filled.loadMode = Playlist.LoadMode.AUTOMATIC;
filled.shuffleMode = getShuffleMode();
filled.repeatMode = getRepeatMode();
filled.id = getClass().getName();
playlist = filled.build();

refreshAdapter();
}
}
else {
// the playlist manager is already loading a playlist

if (savedInstanceState == null) {
playlistExpandable = Playlist.isExpandable(this, R.array.Audio470653_track_types, R.array.Audio470653_track_files);
needRefreshAction = playlistExpandable;
}

// The spinner reflects an expansion that an earlier instance started.
if (Audio470653_PlaylistManager.isExpanding(this)) showRefreshProgress();
}

setVolumeControlStream(AudioManager.STREAM_MUSIC);
AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
if (display != null) rotation = display.getRotation();

// -1 derives the accent color from the toolbar theme until onToolbarSwatchReady supplies one.
applyColors(-1);
}

/**
 * The info dialog is built once and refilled in onPrepareDialog through trackInfoView; the
 * progress dialog's fetch starts in onPrepareDialog.
 */
@Override
protected Dialog onCreateDialog(int id) {
switch (id) {
case DIALOG_TRACK_INFO:
// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
showingTrackInfo = false;
}
}).setOnCancelListener(new DialogInterface.OnCancelListener() {
@Override
public void onCancel(DialogInterface dialog) {
showingTrackInfo = false;
}
}).create();
case DIALOG_GETTING_TRACK_INFO:
ProgressDialog progressDialog = new ProgressDialog(this);
progressDialog.setMessage(getString(R.string.getting_track_info));
progressDialog.setIndeterminate(true);
// Cancelling the progress dialog cancels the running fetch and removes the dialog so it is rebuilt
// for the next track.
progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
@Override
public void onCancel(DialogInterface dialog) {
if (currentTask != null) {
currentTask.cancel(true);
currentTask = null;
pendingItem = null;
removeDialog(DIALOG_GETTING_TRACK_INFO);
}
}
});
return progressDialog;
default:
return super.onCreateDialog(id);
}
}

/**
 * Applies playlist manager results. A loaded or expanded playlist replaces the local one, takes
 * the modes from preferences, is synchronised with the service, shown and reconciled with the
 * cache; a missing saved playlist triggers an expansion. Of the error statuses, only an expansion
 * error stops the spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
@Override
public void onReceive(Context context, Intent intent) {
boolean needSync;

String action = intent.getAction();

if ("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
// hand the loaded playlist to the service only if it has none or the same one
needSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
Playlist.RepeatMode repeatMode = getRepeatMode();
Playlist.ShuffleMode shuffleMode = getShuffleMode();
// needSync above was computed before the local playlist is replaced, so it compares the service's
// playlist with the old one.
Playlist loadedPlaylist = Audio470653_PlaylistManager.getCurrentPlaylist();

if (loadedPlaylist != null) {
playlist = loadedPlaylist;
// The modes from preferences override whatever the loaded file carried.
playlist.repeatMode = repeatMode;
playlist.shuffleMode = shuffleMode;

syncServicePlaylist(playlist);

refreshAdapter();
startCacheSync();

// update shuffle and repeat in case they loaded from persisted playlist
updateShuffleIcon(getShuffleMode());
updateRepeatIcon(getRepeatMode());

// The loaded playlist, now carrying the preference modes, is saved back through the manager.
savePlaylist();

// Only a service with no playlist, or one matching the old local playlist, is given the new
// instance.
if (needSync) {
audioService.setPlaylist(playlist);
audioService.startIndex = 0;
}

// refresh service to activity connection
updateControls();

// Resumes the blinking time label when the service is paused on this playlist.
if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
if (blinkTask != null) blinkTask.start();
}
}
return;
}

if ("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
// Playlist is not persisted, build and save it
expandPlaylist();
return;
}

if ("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
// Same handling as PLAYLIST_LOADED, except saving is left to the manager's SAVE_AFTER_EXPANDING
// request and the spinner stops whether or not a playlist arrived.
needSync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
Playlist.RepeatMode repeatMode = getRepeatMode();
Playlist.ShuffleMode shuffleMode = getShuffleMode();
Playlist loadedPlaylist = Audio470653_PlaylistManager.getCurrentPlaylist();

if (loadedPlaylist != null) {
playlist = loadedPlaylist;
playlist.repeatMode = repeatMode;
playlist.shuffleMode = shuffleMode;

syncServicePlaylist(playlist);

refreshAdapter();
startCacheSync();

updateShuffleIcon(getShuffleMode());
updateRepeatIcon(getRepeatMode());

if (needSync) {
audioService.setPlaylist(playlist);
audioService.startIndex = 0;
}
}

hideRefreshProgress();
return;
}

// Only the ERROR action passes this test; PLAYLIST_SAVED and anything else end here.
if (!"com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
&& "com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.broadcast.ERROR".equals(action)) {
// there was an error saving, loading or expanding the playlist
String stringStatus = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS");

if (stringStatus != null) {
// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not one of its
// constants.
PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

switch (status) {
case ERROR_SAVING:
case ERROR_LOADING:
break;
case ERROR_EXPANDING:
hideRefreshProgress();
return;
default:
return;
}
}
}
}
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
@Override
public void onReceive(Context context, Intent intent) {
}
}

/**
 * Mirrors AudioService broadcasts into the controls, but only while the service plays this
 * playlist; events about another playlist are dropped by the first check.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();

if (!isPlaylistPlaying()) return;

if ("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED".equals(action)) {
String stateName = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.STATE");
intent.getIntExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);

// The state arrives as a PlaybackState name, which valueOf must match exactly.
switch (AudioService.PlaybackState.valueOf(stateName)) {
// Preparing shows the pause button early and resets the position so the previous track's time is
// not left showing.
case Preparing:
// playback is pending
if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
updatePlayPauseButtons(true);
stopBlink();
if (seekBar != null) seekBar.setProgress(0);
setCurrentTime("0:00");
break;

// Stopped looks the seek bar up again, since onStop drops it, and clears the title unless it
// already shows the no-track text.
case Stopped:
if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
if (seekBar != null) seekBar.setProgress(0);
setCurrentTime("0:00");
updatePlayPauseButtons(false);
stopBlink();
if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
setTrackTitle("");
}
break;

// Playing refreshes the whole control set, which also restarts the progress polling.
case Playing:
updateControls();
updatePlayPauseButtons(true);
stopBlink();
break;

// Paused blinks the time label until playback resumes or stops.
case Paused:
updatePlayPauseButtons(false);
if (blinkTask != null) blinkTask.start();
break;

default:
break;
}

// Redraws the rows after every state change.
RecyclerView.Adapter adapter = recyclerView.getAdapter();
if (adapter != null) adapter.notifyDataSetChanged();
return;
}

// Seek broadcasts move the bar and the label; while the seek bar has not been looked up, the event
// is dropped.
if ("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED".equals(action)) {
if (seekBar != null) {
int position = intent.getIntExtra("com.dev.app.cheb.azzdin.extra.SEEK_POSITION", 0);
seekBar.setProgress(position);
setCurrentTime(TimeFormatter.format(position));
}

return;
}

// Empty text becomes the no-track string; non-empty text is blanked instead when the service is
// already stopped and the title shows something other than the no-track text.
if ("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
String nowPlayingText = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.NOW_PLAYING_TEXT");

if (nowPlayingText != null && nowPlayingText.length() != 0) {
// clear the text once playback has stopped
if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
nowPlayingText = "";
}
}
else {
nowPlayingText = getString(R.string.no_track);
}

setTrackTitle(nowPlayingText);

return;
}

// Only ERROR is handled, showing its message in the title; TRACK_CHANGED ends here without effect.
if (!"com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED".equals(action)
&& "com.dev.app.cheb.azzdin.broadcast.ERROR".equals(action)) {
String errorMessage = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE");
if (errorMessage != null) {
setTrackTitle(errorMessage);
}
}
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

/**
 * Hands a new playlist to the service while keeping the service's current track. When the service
 * already holds a matching but different playlist, the service's current item is located in the
 * new playlist, by its old index if that still holds it, else by item and then by uri, and becomes
 * current there; the service's playback state is copied too. The service then receives the new
 * playlist.
 */
private void syncServicePlaylist(Playlist newPlaylist) {
if (audioService != null && newPlaylist != null) {
Playlist libraryPlaylist = audioService.getPlaylist();

if (libraryPlaylist != null) {
// service has a playlist, synchronize the current track position
Playlist.ensureInitialized();

// Callers pass the playlist field itself, so this compares the service's playlist with the new
// one; when they are already the same, only the playback state is copied.
if (!libraryPlaylist.sameAs((Object) playlist)) {
// A non-matching service playlist is left in place and the service keeps it.
if (!libraryPlaylist.matches(newPlaylist)) return;

int serviceIndex = libraryPlaylist.getCurrentIndex();

// Example: if index 3 of the service playlist still holds the service's current item, 3 is used;
// if index 3 now holds another item, that current item is searched for in the new playlist
// instead, and -1 results when nothing matches.
if (serviceIndex == -1 || !AudioItem.areSame(libraryPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
AudioItem serviceCurrent = audioService.getCurrentItem();
if (serviceCurrent != null) {
serviceIndex = newPlaylist.indexOf(serviceCurrent);

if (serviceIndex == -1) {
serviceIndex = newPlaylist.indexOfUri(serviceCurrent.uri);
}
}
else {
serviceIndex = -1;
}
}

// An index of -1 or out of range leaves the new playlist's own current index unchanged.
if (newPlaylist.isValidIndex(serviceIndex)) newPlaylist.setCurrentIndex(serviceIndex);
}

newPlaylist.playbackState = audioService.getPlaybackState();
}

audioService.setPlaylist(newPlaylist);
audioService.startIndex = 0;
}
}

/**
 * Shuffle on keeps the existing image tinted with the accent color; other modes reset the image
 * and use the tint color.
 */
private void updateShuffleIcon(Playlist.ShuffleMode mode) {
ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

if (imageButton != null) {
int filterId;

switch (mode) {
case SEQUENTIAL:
imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
filterId = tintColor;
break;

case SHUFFLE:
filterId = accentColor;
break;

default:
imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
filterId = tintColor;
break;
}

imageButton.setColorFilter(filterId, PorterDuff.Mode.SRC_IN);
}
}

/**
 * Applies the mode to the local and service playlists, stores it as PLAYLIST_MODE so
 * getShuffleMode returns it, and updates the icon.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
if (playlist != null) {
playlist.shuffleMode = mode;

if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
}

Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

if (audioServicePlaylist != null) {
audioServicePlaylist.shuffleMode = mode;

// The service playlist is reshuffled only when hasSameOrder reports an order different from the
// freshly shuffled local playlist.
if (mode == Playlist.ShuffleMode.SHUFFLE) {
boolean needScrambling = true;

if (playlist != null) {
needScrambling = !audioServicePlaylist.hasSameOrder(playlist);
}

if (needScrambling) audioServicePlaylist.shuffle();
}
}

updateShuffleIcon(mode);

SharedPreferences prefs = getPrefs();
if (prefs != null) {
SharedPreferences.Editor editor = prefs.edit();

if (editor != null) {
editor.putString("PLAYLIST_MODE", mode.name());
editor.commit();
}
}

if (toastText != null && toastText.length() > 0) showToast(toastText);
}

/**
 * ONE_TRACK shows the repeat-one image and ALL_TRACKS and OFF the plain repeat image; ONE_TRACK
 * and ALL_TRACKS are tinted with the accent, OFF and unexpected modes with the tint color.
 */
private void updateRepeatIcon(Playlist.RepeatMode mode) {
ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

if (imageView != null) {
Drawable d = null;
int filterId = tintColor;

switch (mode) {
case OFF:
d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
filterId = tintColor;
break;

case ONE_TRACK:
d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
filterId = accentColor;
break;

case ALL_TRACKS:
d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
imageView.setImageDrawable(d);
imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
filterId = accentColor;
break;

default:
d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
break;
}

imageView.setImageDrawable(d);
imageView.setColorFilter(filterId, PorterDuff.Mode.SRC_IN);
}
}

/**
 * Applies the repeat mode to the service and the local playlist, stores it as REPEAT_MODE so
 * getRepeatMode returns it, and updates the icon.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
if (audioService != null) audioService.setRepeatMode(mode);
if (playlist != null) playlist.repeatMode = mode;

updateRepeatIcon(mode);

SharedPreferences prefs = getPrefs();
if (prefs != null) {
SharedPreferences.Editor editor = prefs.edit();

if (editor != null) {
editor.putString("REPEAT_MODE", mode.name());
editor.commit();
}
}

if (toastText != null && toastText.length() > 0) showToast(toastText);
}

/**
 * Both buttons share one listener, which tells them apart by its which argument.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
}

/**
 * Text views are looked up lazily and cached; onStop drops titleView and seekBar so they are found
 * again later.
 */
private void setTotalTime(String text) {
if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
if (totalTimeView != null) totalTimeView.setText(text);
}

private void setCurrentTime(String text) {
if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
if (currentTimeView != null) currentTimeView.setText(text);
}

/**
 * Blinking can leave the label hidden, so stopping forces it visible; nothing happens before the
 * label has been looked up.
 */
private void stopBlink() {
if (blinkTask != null && currentTimeView != null) {
blinkTask.stop();
currentTimeView.setVisibility(View.VISIBLE);
}
}

/**
 * statusText is the record of the shown title: it is saved in the instance state and compared with
 * the no-track text elsewhere.
 */
private void setTrackTitle(String text) {
statusText = text;

if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
if (titleView != null) titleView.setText(text);
}

// seek bar is looked up again because views may have been recreated
private void updateControls() {
seekBar = (SeekBar)findViewById(R.id.seekbar);

if (seekBar != null) {
// The seek bar is active only when the service holds this playlist; otherwise every control is
// reset to the no-track state.
if (audioService != null && isPlaylistPlaying()) {
// service and playlist exist
seekBar.setEnabled(true);

if (audioService.isPrepared()) {
// service is prepared to play a track
seekBar.setMax(audioService.getDuration());

// The title is taken from the service only when none is shown or it shows the no-track text, so a
// title set by a broadcast is kept.
if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
setTrackTitle(audioService.getNowPlayingText());
}

// -1 from getPosition means no position and shows 0:00.
int seekPosition = audioService.getPosition();

if (seekPosition != -1) {
seekBar.setProgress(seekPosition);
setCurrentTime(TimeFormatter.format(seekPosition));
}
else {
seekBar.setProgress(0);
setCurrentTime("0:00");
}

int duration = audioService.getDuration();
String durationText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
setTotalTime(durationText);

// Polling starts only while playing; progressUpdater reposts itself until playback stops.
if (audioService.isPlaying()) {
seekBar.postDelayed(progressUpdater, 1000L);
}
}
else {
// not prepared to play a track
seekBar.setProgress(0);
}

// The listener is replaced on every call; a drag by the user seeks only while this playlist is
// playing but always updates the time label.
seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
@Override
public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
if (fromUser && audioService != null) {
if (isPlaylistPlaying()) audioService.seekTo(progress);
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

// The buttons follow isPlaying, narrowed in updatePlayPauseButtons to this playlist.
updatePlayPauseButtons(audioService.isPlaying());
return;
}

// service is not ready
seekBar.setEnabled(false);

seekBar.setProgress(0);
updatePlayPauseButtons(false);
setCurrentTime("0:00");
setTotalTime("0:00");
setTrackTitle(getString(R.string.no_track));

stopBlink();

// Reached when the seek bar exists but the service is missing or holds another playlist.
RecyclerView.Adapter adapter = recyclerView.getAdapter();
if (adapter != null) adapter.notifyDataSetChanged();
}
}

// returns true if the given page differs from the last one that could not be parsed
private boolean isNewHtml(String html) {
return html != null && !html.equals(lastBadHtml);
}

private void updatePlayPauseButtons(boolean isPlaying) {
// Pause is shown only when playing and the service holds this playlist; otherwise play is shown.
isPlaying = isPlaying && isPlaylistPlaying();

if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
}

/**
 * Negative positions are ignored; any other position starts playback through playTrack.
 */
@Override
public void onItemClick(int position) {
if (position < 0) return;
playTrack(position);
getEventName();
getActivityTitleForAnalytics();
}

/**
 * Builds a row menu headed by the track title, offering track info only when the row has an item;
 * the ringtone entry also needs telephony. Item ids carry the position for onContextItemSelected.
 */
@Override
public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
if (playlist != null && playlist.isValidIndex(itemPosition)) {
AudioItem item = playlist.getItem(itemPosition);

if (item != null) {
menu.setHeaderTitle(item.title);
menu.add(MENU_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
}
else {
menu.setHeaderTitle(R.string.audio_context_menu_title);
}

if (ringtoneEnabled && hasTelephony()) menu.add(MENU_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
if (notificationEnabled) menu.add(MENU_NOTIFICATION_SOUND, itemPosition, 0, R.string.audio_context_menu_notification_sound);
if (alarmEnabled) menu.add(MENU_ALARM_SOUND, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
if (shareEnabled) menu.add(MENU_SHARE_URL, itemPosition, 0, R.string.audio_context_menu_share);
}
}

@Override
public void onDelayedAdLoad() {
super.onDelayedAdLoad();
AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}

@Override
protected void onUserLeaveHint() {
}

/**
 * Sets accentColor from the given color or, for -1, from the toolbar theme's foreground color,
 * keeping the previous value when no toolbar theme resolves; tintColor is derived as the theme's
 * secondary color. Shuffle and repeat get the tint, every other control the accent.
 */
private void applyColors(int accentColor) {
// color overrides default theme
if (accentColor == -1) {
int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);

if (toolbarTheme != 0) {
Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
int colorPrimary = ThemeUtils.getForegroundColor(toolbarContext);
this.accentColor = colorPrimary;
}
}
else {
this.accentColor = accentColor;
}

// tintColor equals the accent unless a toolbar theme supplies a secondary color.
tintColor = this.accentColor;
int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);

if (toolbarTheme != 0) {
Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
tintColor = ThemeUtils.getSecondaryColor(toolbarContext, this.accentColor);
}

ImageView playButton = (ImageView)findViewById(R.id.play);
if (playButton != null) playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

ImageView pauseButton = (ImageView)findViewById(R.id.pause);
if (pauseButton != null) pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

TextView titleView = (TextView)findViewById(R.id.track_title);
if (titleView != null) titleView.setTextColor(this.accentColor);

TextView timeView = (TextView)findViewById(R.id.time_current);
if (timeView != null) timeView.setTextColor(this.accentColor);

ImageView prevButton = (ImageView)findViewById(R.id.prev);
if (prevButton != null) prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

ImageView nextButton = (ImageView)findViewById(R.id.next);
if (nextButton != null) nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
if (shuffleButton != null) shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
if (repeatButton != null) repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

TextView totalTimeView = (TextView)findViewById(R.id.time_total);
if (totalTimeView != null) totalTimeView.setTextColor(this.accentColor);
}

/**
 * Sets a track as ringtone, notification or alarm through SetRingtoneService, after checking that
 * external storage is mounted, the position is valid, the track is not a live stream and, for
 * ringtones, the device has telephony. Each failed check shows a toast instead.
 */
private void setAsTone(int position, int type) {
if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
if (playlist != null) {
AudioItem item = null;
if (playlist.isValidIndex(position)) item = playlist.getItem(position);
if (item != null) {
if (item.trackType.isLiveStream()) {
Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
}
else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
}
else {
Intent intent = new Intent(this, SetRingtoneService.class);
intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_ITEM", item);
intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_TYPE", type);
startService(intent);
}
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
Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
}
}

/**
 * Makes index current, hands the playlist to the service and sends a PLAY intent for that index.
 * Nothing is sent when the adapter has no item there or the service is not connected, though the
 * local index still changes.
 */
private void playTrack(int index) {
if (playlist != null) playlist.setCurrentIndex(index);

PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

if (item != null && audioService != null) {
audioService.setPlaylist(playlist);
audioService.startIndex = 0;
audioService.setAutoPlay(false);

Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", index);
startService(intent);
// Forces setTrackTitle to look the title view up again.
titleView = null;

// While the connection is unconfirmed the same PLAY intent is used to bind; otherwise the controls
// are refreshed at once.
if (!serviceBound) {
serviceBindPending = true;
bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
}
else {
updateControls();
}
}
}

/**
 * Decides whether service state belongs to this screen: the service must hold a playlist matching
 * the local one.
 */
private boolean isPlaylistPlaying() {
return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
}

/**
 * Asks the playlist manager to load the saved playlist file; maxAge is passed in milliseconds, and
 * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
 */
private void loadPlaylist(long maxAge) {
Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.action.LOAD", null, this, Audio470653_PlaylistManager.class);
intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470653_playlist.json");
intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
startService(intent);
}

/**
 * Has the manager rebuild the playlist from the track resource arrays and save it afterwards;
 * completion arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
 */
private void expandPlaylist() {
Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470653_PlaylistManager.class);
Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
expander.folder = "Audio470653/playlist_899867_532887_470653";
expander.loadMode = Playlist.LoadMode.AUTOMATIC;
expander.shuffleMode = getShuffleMode();
expander.repeatMode = getRepeatMode();
expander.id = getClass().getName();

// The manager receives a skeleton playlist carrying folder, modes and id before the EXPAND
// request.
Audio470653_PlaylistManager.setCurrentPlaylist(expander.build());

intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470653_track_files);
intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470653_track_titles);
intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470653_track_descriptions);
intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470653_track_types);
intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470653_playlist.json");
// The manager saves the expanded result, which onRestart then reloads when the stored status is
// SAVED.
intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
startService(intent);

showRefreshProgress();
}

/**
 * The manager saves whichever playlist is set as current, so the local one is set before the SAVE
 * intent.
 */
private void savePlaylist() {
Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.action.SAVE", null, this, Audio470653_PlaylistManager.class);
intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470653_playlist.json");
Audio470653_PlaylistManager.setCurrentPlaylist(playlist);
startService(intent);
}

/**
 * Shuffle and repeat modes live in this named preferences file, while the scroll position uses
 * getPreferences for this activity only.
 */
private SharedPreferences getPrefs() {
return getSharedPreferences("com.dev.app.cheb.azzdin.AudioActivity", Context.MODE_PRIVATE);
}

/**
 * Preferences win, defaulting to SEQUENTIAL when nothing is stored; the playlist or service
 * fallback applies only when no preferences object is returned, since Enum.valueOf never returns
 * null.
 */
private Playlist.ShuffleMode getShuffleMode() {
SharedPreferences prefs = getPrefs();

Playlist.ShuffleMode mode = null;

if (prefs != null) {
mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
}

if (mode == null) {
if (playlist != null) mode = playlist.shuffleMode;
else if (audioService != null) mode = audioService.getShuffleMode();
else mode = Playlist.ShuffleMode.SEQUENTIAL;
}

return mode;
}

/**
 * Same lookup as getShuffleMode, defaulting to OFF.
 */
private Playlist.RepeatMode getRepeatMode() {
SharedPreferences prefs = getPrefs();

Playlist.RepeatMode mode = null;

if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

if (mode == null) {
if (playlist != null) mode = playlist.repeatMode;
else if (audioService != null) mode = audioService.getRepeatMode();
else mode = Playlist.RepeatMode.OFF;
}

return mode;
}

/**
 * Attaches the playlist to the list, creating the adapter on first use, and restores the saved
 * scroll position. With both playlist and service present it runs pending autoplay; without the
 * service the request waits for onServiceConnected.
 */
private void refreshAdapter() {
if (recyclerView == null) return;

if (recyclerView.getAdapter() == null) {
recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470653));
}
else {
PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
if (adapter != null) adapter.setPlaylist(playlist);
}

SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

if (prefs != null) {
// The position saved by savePosition, or 0 on first use.
int prefsIndex = prefs.getInt("listIndex", 0);

if (layoutManager != null) layoutManager.scrollToPosition(prefsIndex);
}

if (playlist != null && audioService != null) {
if (autoPlayTrack >= 0) {
boolean playing = playlist.matches(audioService.getPlaylist());
// Autoplay does not interrupt: it starts only when the service is stopped, or paused on another
// playlist. autoPlayTrack is cleared either way.
if (audioService.isStopped() || (audioService.isPaused() && !playing)) playTrack(autoPlayTrack);
autoPlayTrack = -1;
}
else {
// Without a pending autoplay nothing more is done.
if (!autoPlayPending) return;

boolean playing = playlist.matches(audioService.getPlaylist());
if (audioService.isStopped() || (audioService.isPaused() && !playing)) playTrack(0);
}

autoPlayPending = false;
}
}

/**
 * Stores the first fully visible row for refreshAdapter, plus the playback state and current index
 * when a playlist exists.
 */
private void savePosition() {
if (layoutManager == null) return;

// NO_POSITION, returned for an empty or not yet laid out list, is stored as 0.
int position = layoutManager.findFirstCompletelyVisibleItemPosition();
if (position == RecyclerView.NO_POSITION) position = 0;

SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

if (prefs != null) {
SharedPreferences.Editor editor = prefs.edit();

if (editor != null) {
editor.putInt("listIndex", position);

if (playlist != null) {
editor.putString("playerState", playlist.playbackState.name());
editor.putInt("currentTrack", playlist.getCurrentIndex());
}

editor.commit();
}
}
}

/**
 * Back from the write-settings screen: with access now granted the pending tone request continues,
 * which may still ask for the storage permission; otherwise it is dropped.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
if (requestCode == REQUEST_SETTINGS) {
if (canWriteSettings()) {
if (pendingRequestCode != -1 && pendingPermissionCode != -1) requestSetTone(pendingRequestCode, pendingPermissionCode);
}
else {
pendingRequestCode = -1;
pendingPermissionCode = -1;
}
}

super.onActivityResult(requestCode, resultCode, intent);
}

/**
 * Binds both services and registers the local receivers each time the activity becomes visible,
 * mirroring onStop, then refreshes the controls.
 */
@Override
protected void onStart() {
super.onStart();

playerType = PodcastPreferences.getPlayerType(this);

// serviceBindPending stops a second bind while the first is still connecting.
if (!serviceBound && !serviceBindPending) {
serviceBindPending = true;
Intent intent = new Intent("com.dev.app.cheb.azzdin.audio.action.START", null, this, AudioService.class);
intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
}

// cacheBound takes bindService's result, so it turns true before onServiceConnected sets
// cacheService.
if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

// Receivers are registered with LocalBroadcastManager, so they only see broadcasts sent through it
// within this app.
if (audioReceiver == null) {
IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED");
filter.addAction("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED");
filter.addAction("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED");
filter.addAction("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED");
filter.addAction("com.dev.app.cheb.azzdin.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
audioReceiver = new AudioServiceReceiver();
if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
}

if (ringtoneReceiver == null) {
IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET");
filter.addAction("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
ringtoneReceiver = new SetRingtoneReceiver();
if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
}

if (playlistReceiver == null) {
IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.broadcast.PLAYLIST_LOADED");
filter.addAction("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
filter.addAction("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.broadcast.PLAYLIST_SAVED");
filter.addAction("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
filter.addAction("com.dev.app.cheb.azzdin.Audio470653.PlaylistManager.broadcast.ERROR");
filter.addCategory(Intent.CATEGORY_DEFAULT);
playlistReceiver = new PlaylistManagerReceiver();
if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
}

// Brings the controls in line with whatever service state is known; onServiceConnected repeats
// this once the service arrives.
updateControls();
}

/**
 * On returning to an expandable playlist, repeats the manager's last finished step: an expanded
 * playlist is expanded again, a saved one is reloaded with max age 86400000 ms.
 */
@Override
protected void onRestart() {
super.onRestart();

if (playlistExpandable) {
AdManager.refresh();

PlaylistStatus status = Audio470653_PlaylistManager.readStatus(this);

if (status == PlaylistStatus.EXPANDED) {
expandPlaylist();
return;
}

if (status == PlaylistStatus.SAVED) {
loadPlaylist(86400000L);
}
}
}

@Override
protected void onResume() {
super.onResume();
}

/**
 * Saves the scroll position each time the activity leaves the foreground.
 */
@Override
protected void onPause() {
super.onPause();
savePosition();
resumedFromRetain = false;
}

/**
 * Undoes onStart: saves an expandable playlist unless the manager is already saving or expanding,
 * cancels cache reconciliation, unbinds both services, unregisters the receivers, drops cached
 * views and stops the blink and the spinner.
 */
@Override
protected void onStop() {
super.onStop();

// save playlist position to file
if (playlistExpandable && !Audio470653_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

if (cacheTask != null) {
cacheTask.cancel(true);
cacheTask = null;
}

// Unbinds even while the bind is still pending, so the connection is released either way.
if (serviceBound || serviceBindPending) {
unbindService(playerConnection);
serviceBound = false;
serviceBindPending = false;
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

// Views are dropped so the next lookup after a restart finds the current ones.
titleView = null;
seekBar = null;
stopBlink();
hideRefreshProgress();
}

/**
 * Reports telephony when no TelephonyManager is returned or its phone type is not NONE.
 */
private boolean hasTelephony() {
TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

/**
 * Shows the spinner on the refresh item when it exists; otherwise refreshSpinning stays true so
 * onCreateOptionsMenu can show it later.
 */
private void showRefreshProgress() {
refreshSpinning = true;

if (refreshMenuItem != null) {
android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
// Once the spinner is applied the request flag is cleared; hideRefreshProgress clears it too.
refreshSpinning = false;
}
}

private void hideRefreshProgress() {
if (refreshMenuItem != null) {
android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
}

refreshSpinning = false;
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Saves what onCreate restores, including the pending fetch item and the track-info fields.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
super.onSaveInstanceState(outState);

if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

outState.putString("LastBad7Html", lastBadHtml);
outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

// The scroll offset is only read while the dialog is showing; otherwise the key is omitted and
// onCreate restores 0.
if (showingTrackInfo && trackInfoView != null) {
View scrollView = trackInfoView.findViewById(R.id.scrollview);
if (scrollView != null) {
trackInfoScrollY = scrollView.getScrollY();
outState.putInt("TrackInfoScrollY", trackInfoScrollY);
}
}

outState.putString("TrackInfoTitle", trackTitle);
outState.putString("TrackInfoAlbum", trackAlbum);
outState.putString("TrackInfoArtist", trackArtist);
outState.putString("TrackInfoYear", trackYear);
outState.putString("TrackInfoShoutcast", trackShoutcast);
outState.putString("TrackInfoDescription", trackDescription);
outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
outState.putBoolean("NeedRefreshAction", needRefreshAction);
outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
outState.putString("StatusText", statusText);
}

/**
 * Cancels any metadata fetch in flight before the activity goes away.
 */
@Override
protected void onDestroy() {
if (currentTask != null) {
currentTask.cancel(true);
currentTask = null;
}

pendingItem = null;
audioService = null;
super.onDestroy();
}

/**
 * Marks a retained configuration change; onPause clears the flag.
 */
@Override
public Object onRetainCustomNonConfigurationInstance() {
resumedFromRetain = true;
return super.onRetainCustomNonConfigurationInstance();
}

/**
 * For the info dialog, fills each section from the track fields and hides those whose text is
 * empty; for the progress dialog, starts the metadata fetch for pendingItem.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
super.onPrepareDialog(id, dialog);

if (id == DIALOG_TRACK_INFO) {
if (showingTrackInfo && trackInfoView != null) {
TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
if (titleView != null) titleView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
View artistLine = trackInfoView.findViewById(R.id.artist_line);
TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

if (trackArtist != null && trackArtist.length() > 0) {
if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
if (artistView != null) {
artistView.setText(trackArtist);
artistView.setVisibility(View.VISIBLE);
}
}
else {
if (artistHeading != null) artistHeading.setVisibility(View.GONE);
if (artistLine != null) artistLine.setVisibility(View.GONE);
if (artistView != null) artistView.setVisibility(View.GONE);
}

View albumHeading = trackInfoView.findViewById(R.id.album_heading);
View albumLine = trackInfoView.findViewById(R.id.album_line);
TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

if (trackAlbum != null && trackAlbum.length() > 0) {
if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
if (albumView != null) {
albumView.setText(trackAlbum);
albumView.setVisibility(View.VISIBLE);
}
}
else {
if (albumHeading != null) albumHeading.setVisibility(View.GONE);
if (albumLine != null) albumLine.setVisibility(View.GONE);
if (albumView != null) albumView.setVisibility(View.GONE);
}

View yearHeading = trackInfoView.findViewById(R.id.year_heading);
View yearLine = trackInfoView.findViewById(R.id.year_line);
TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

if (trackYear != null && trackYear.length() > 0) {
if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
if (yearView != null) {
yearView.setText(trackYear);
yearView.setVisibility(View.VISIBLE);
}
}
else {
if (yearHeading != null) yearHeading.setVisibility(View.GONE);
if (yearLine != null) yearLine.setVisibility(View.GONE);
if (yearView != null) yearView.setVisibility(View.GONE);
}

View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

if (trackShoutcast != null && trackShoutcast.length() > 0) {
if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
if (shoutcastView != null) {
shoutcastView.setText(trackShoutcast);
shoutcastView.setVisibility(View.VISIBLE);
}
}
else {
if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
}

View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
View descriptionLine = trackInfoView.findViewById(R.id.description_line);
TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

if (trackDescription != null && trackDescription.length() > 0) {
if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
if (descriptionView != null) {
descriptionView.setText(trackDescription);
descriptionView.setVisibility(View.VISIBLE);

// restore the scroll position once the dialog has been laid out
final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
if (scrollView != null) scrollView.post(new Runnable() {
@Override
public void run() {
scrollView.scrollTo(0, trackInfoScrollY);
}
});
// The scroll position is restored only in this branch, when a description is shown; the other
// sections were already filled.
return;
}
}
else {
if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
if (descriptionView != null) descriptionView.setVisibility(View.GONE);
}
}
}
else if (id == DIALOG_GETTING_TRACK_INFO) {
// Live streams fetch their status page unless the same uri failed last time; other items read tag
// metadata from the asset file or from the uri. Without a pending item the progress dialog is
// removed.
final AudioItem audioItem = pendingItem;

if (audioItem != null) {
if (audioItem.trackType.isLiveStream()) {
// A uri that failed last time skips straight to the dialog with empty status info.
if (isNewHtml(audioItem.uri)) {
pendingItem = audioItem;

HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
@Override
public void onResult(ShoutcastInfo shoutcastInfo) {
showTrackInfo(audioItem, shoutcastInfo);
}

@Override
public void onError(String url, int code) {
// Remembers the failed uri so the next request for it skips the fetch.
lastBadHtml = url;
}
};

// currentTask is set so cancelling the progress dialog or destroying the activity cancels this
// fetch.
HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
currentTask = fetchTask;
fetchTask.execute(new String[] { audioItem.uri });
return;
}

showTrackInfo(audioItem, ShoutcastInfo.empty());
return;
}

pendingItem = audioItem;

// One callback serves both the asset and the uri metadata task.
TrackInfoCallback listener = new TrackInfoCallback() {
@Override
public void onTrackInfo(final TrackInfo info) {
currentTask = null;
pendingItem = null;

// Dialog changes are posted to the handler, created with the activity on the main thread, so they
// run there whichever thread delivers the callback.
if (handler != null) handler.post(new Runnable() {
@Override
public void run() {
removeDialog(DIALOG_GETTING_TRACK_INFO);

// Tag values are used when present; the title falls back to the playlist title when the tag title
// is empty, and the description always comes from the playlist item.
trackTitle = (info != null && info.title.length() > 0) ? info.title : audioItem.title;
trackAlbum = (info != null) ? info.album : "";
trackArtist = (info != null) ? info.artist : "";
trackYear = (info != null) ? info.year : "";
trackShoutcast = "";
trackDescription = audioItem.description;

trackInfoScrollY = 0;
showingTrackInfo = true;
showDialog(DIALOG_TRACK_INFO);
}
});
}
};

// Asset tracks are opened as file descriptors inside the playlist's asset folder.
if (audioItem.isAsset()) {
AssetMetadataTask assetTask = new AssetMetadataTask(listener);
currentTask = assetTask;

try {
String asset = audioItem.uri;
String path = (playlist != null) ? playlist.folder : null;
// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
// "a.mp3".
String assetPath = (path != null && !"".equals(path)) ? path + "/" + asset : asset;
assetTask.execute(getAssets().openFd(assetPath));
return;
} catch (IOException e) {
// An unreadable asset still shows the dialog with the playlist's own title and description.
e.printStackTrace();
currentTask = null;
pendingItem = null;

if (handler != null) handler.post(new Runnable() {
@Override
public void run() {
removeDialog(DIALOG_GETTING_TRACK_INFO);
setTrackInfo(audioItem, ShoutcastInfo.empty());
trackInfoScrollY = 0;
showingTrackInfo = true;
showDialog(DIALOG_TRACK_INFO);
}
});
return;
}
}

// Non-asset items read their metadata from the uri in the background.
UrlMetadataTask infoTask = new UrlMetadataTask(listener);
currentTask = infoTask;
infoTask.execute(new String[] { audioItem.uri });
return;
}

// Reached without a pending item; the progress dialog is removed on the main thread.
if (handler != null) handler.post(new Runnable() {
@Override
public void run() {
removeDialog(DIALOG_GETTING_TRACK_INFO);
}
});
}
}

/**
 * Fills the dialog fields for a stream: with status info other than ShoutcastInfo.empty() the
 * title gains the current song after a blank line and the stream section lists status, current and
 * unique listeners, peak, maximum and bitrate; otherwise only the item's title and description are
 * used. Artist, album and year are cleared either way.
 */
private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
String shoutcastDescription;

if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
String lineSep = System.getProperty("line.separator");

// Example: item title Radio and song title Tune give "Radio", two line separators, then "Tune"; an
// empty song title leaves just "Radio".
trackTitle = (shoutcastInfo.getSongTitle().length() > 0) ? audioItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle() : audioItem.title;

// A nonzero status reads as online, zero as offline.
shoutcastDescription = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSep +
getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSep +
getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSep +
getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
}
else {
trackTitle = audioItem.title;
shoutcastDescription = "";
}

trackShoutcast = shoutcastDescription;
trackArtist = "";
trackAlbum = "";
trackYear = "";
trackDescription = audioItem.description;
}

/**
 * Clears the in-flight task and posts the swap to the main thread, replacing the progress dialog
 * with the filled info dialog.
 */
private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
currentTask = null;
pendingItem = null;

if (handler != null) handler.post(new Runnable() {
@Override
public void run() {
removeDialog(DIALOG_GETTING_TRACK_INFO);
setTrackInfo(audioItem, shoutcastInfo);

trackInfoScrollY = 0;
showingTrackInfo = true;
showDialog(DIALOG_TRACK_INFO);
isNewHtml(audioItem.uri);
}
});
}
}
