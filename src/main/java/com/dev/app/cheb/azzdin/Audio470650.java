/*
 * Shows a playlist of audio tracks with playback controls, and lets the user play, pause, skip,
 * shuffle, repeat, share, download tracks or set them as ringtone, notification or alarm sounds.
 * Playback runs in the bound AudioService and downloads in the bound AudioCacheService; both are
 * bound in onStart and released in onStop, so their references are usable only between those
 * calls. The playlist is built from resource arrays or loaded, expanded and saved by
 * Audio470650_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, which replaces the
 * playlist, syncs it with the service and starts CacheSyncTask. AudioServiceReceiver updates the
 * seek bar, times, title and buttons from playback broadcasts, but only while the service holds
 * this activity's playlist. Track info comes from background tasks, shown first in a wait dialog
 * and then in a detail dialog.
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
import android.media.MediaMetadataRetriever;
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
 * The activity passes itself to PlaylistAdapter as both the row click listener and the row
 * context-menu listener, and registers itself in onCreate as the click listener of the play,
 * pause, previous, next, shuffle and repeat buttons.
 */
public class Audio470650 extends AndromoActivity implements
														View.OnClickListener,
														PlaylistAdapter.ItemClickListener,
														PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Context menu entries use these values as the menu group id and carry the track position as
	 * the item id, so onContextItemSelected switches on the group and reads the position from
	 * getItemId.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_NOTIFY = 12;
	private static final int CONTEXT_MENU_DOWNLOAD_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_DOWNLOADED = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; they
	 * share numbers with menu groups and request codes, but each set lives in its own id space.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_MESSAGE = 3;
	/**
	 * Handed to AudioCacheService.changeFile as soon as the cache service connects, before the
	 * older cache file is merged in.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	/**
	 * Used as the file name in every load, save and expand request sent to
	 * Audio470650_PlaylistManager.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio470650_playlist.json";
	/**
	 * Each of these three codes serves both as the runtime permission request code and as the
	 * pendingRequestCode value that picks the sound type to set: ringtone, notification or alarm.
	 */
	private static final int RC_WRITE_PERMISSION = 1;
	private static final int RC_NOTIFICATION_PERMISSION = 2;
	private static final int RC_ALARM_PERMISSION = 3;
	/**
	 * Identifies the return from the system write-settings screen in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private static boolean sEnabled = true;
	/**
	 * Only isParentReachable consults this shared helper.
	 */
	private static AndromoActivity.NavigationHelper sHelper = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private Audio470650.CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Text shown in the track info dialog. It is filled either by applyShoutcastInfo or by the
	 * metadata callback in onPrepareDialog, read by onPrepareDialog, and kept in the saved
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. The context menu sets it before showing the wait dialog,
	 * and onPrepareDialog starts the fetch for it; it is saved as a parcelable so a recreated
	 * activity restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, kept so that cancelling the wait dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last stream whose info lookup came back null or empty; isNewHtml compares against
	 * it so the same stream is not queried again and the dialog opens straight away with empty
	 * stream info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list must be loaded or expanded by the playlist manager instead of being
	 * built directly from resources; it enables the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView starts track 0 once the service is available; onCreate clears
	 * it, so only an autoplay track index can start playback on its own.
	 */
	private boolean playAfterConnect;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem; // null if not shown, otherwise refresh action is shown
	/**
	 * Records that a refresh spin was asked for before the menu existed; onCreateOptionsMenu
	 * starts the spin once refreshItem is known, and the flag is kept across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh action stays in the options menu; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and it is saved so the dialog returns after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheServiceRef;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet set; onCreate replaces it with AppLabels.getDefaultLabelId, and the share
	 * code passes it to AppLabels.getLabel for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Pending sound request kept across the confirm dialog, the permission prompt and the settings
	 * screen; -1 in either field means no request is pending, and every exit path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once and reused so that a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Color of the playback controls, the time and title texts and the mode indicators when they are on.
	 */
	private int activeColor = -536870913;
	/**
	 * Color of the shuffle and repeat indicators when they are off.
	 */
	private int inactiveColor = -536870913;
	/**
	 * bindRequested marks a bind that was started but may not have connected yet; it stops onStart
	 * and playTrack from binding twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean titleBlinkOn = false;
	/**
	 * Created when the activity object is built, so runnables posted to it run on the activity's
	 * main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none; it is
	 * consumed once, by onServiceConnected or refreshPlaylistView, whichever runs first with both
	 * a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service is read through the binder's serviceReference; the null checks that
			// follow allow for a missing service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A paused track of this playlist shows its current time blinking, as the Paused
			// broadcast does.
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null) {
				Playlist svcList = audioService.getPlaylist();

				// If the service already holds a non-empty list that matches ours, the service's
				// instance is adopted so both share one object, and the adapter switches to it;
				// otherwise the service is given our list. Either way auto play is turned off, so
				// nothing starts unless requested below.
				if (svcList != null && svcList.size() != 0) {
					if (playlist.matches(svcList)) {
						playlist = svcList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcList);
					} // if
				} // if
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} // else

				// An autoplay index from the intent wins over playAfterConnect; both are cleared
				// so playback starts only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playAfterConnect = false;
				} // if
				else if (playAfterConnect) {
					playTrack(0);
					playAfterConnect = false;
				} // else if
			} // if

			updateModeIndicators();
		} // onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference until onStop or
			// onDestroy.
			serviceBound = false;
		} // onServiceDisconnected
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache file is selected and the older "Audio470650_cache.dat" merged into it
			// before syncing, so the sync sees all entries.
			cacheService.changeFile(CACHE_FILE_NAME);
			cacheService.mergeCache("Audio470650_cache.dat");
			startCacheSync();
		} // onServiceConnected

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceRef = null;
			cacheService = null;
		} // onServiceDisconnected
	};

	/**
	 * Each tick flips the current-time view between visible and hidden; titleBlinkOn holds the
	 * state for the next tick, and stopBlinking restores visibility.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			} // if
		} // run
	});

	/**
	 * Copies the service position into the seek bar and time text, then reschedules itself one
	 * second later only while the service is playing, so the loop ends on its own after pause or
	 * stop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} // if
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				} // else

				if (audioService.isPlaying())
					seekBar.postDelayed(Audio470650.this.progressRunnable, 1000L);
			} // if
		} // run
	};

	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	} // buildEventName

	/**
	 * Used internally to create the message for Share intent.
	 */
	private String buildNowPlayingText(AudioItem ai) {
		// Builds "title (album, artist, year)" from whichever parts are non-empty; a remote item
		// gets its URI appended. For title "Song", empty album, artist "Band" and year "1999" the
		// text is "Song (Band, 1999)", plus " " and the URI if remote. With no title only the URI
		// is used, and the result is always wrapped in the listening_to string.
		String tx = "";

		if (ai != null) {
			String s = ai.title;

			if (s != null && s.length() > 0) {
				String a = ai.album;
				String rt = ai.artist;
				String y = ai.year;
				boolean hasAlbum = a != null && a.length() > 0;
				boolean hasArtist = rt != null && rt.length() > 0;
				boolean hasYear = y != null && y.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String details = s + " (";

					if (hasAlbum) {
						details = details + a;
						if (hasArtist)
							details = details + ", " + rt;
						if (hasYear)
							details = details + ", " + y;
					} // if
					else if (hasArtist) {
						details = details + rt;
						if (hasYear)
							details = details + ", " + y;
					} // else if
					else if (hasYear) {
						details = details + y;
					} // else if

					s = details + ")";
				} // if

				if (ai.isRemote())
					tx = (s.length() > 0 ? s + " " : s) + ai.uri;
				else
					tx = s;
			} // if
			else {
				String uri = ai.uri;
				if (uri != null && uri.length() > 0)
					tx = ai.uri;
			} // else
		} // if

		return getString(R.string.listening_to, tx);
	} // buildNowPlayingText

	/**
	 * The pending fields are set first because the rationale dialog, onRequestPermissionsResult
	 * and onActivityResult all read them later. Without storage permission it either explains and
	 * then asks, or asks directly; with permission it maps the request code to a RingtoneManager
	 * type, starts the job and clears the pending request.
	 */
	private void checkPermissionAndSetSound(int requestCode, int pos) {
		pendingRequestCode = requestCode;
		pendingRequestArg = pos;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode, so the permission
										// result comes back under the same code and
										// onRequestPermissionsResult can pick the sound type.
										ActivityCompat.requestPermissions(Audio470650.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestArg = -1;
										return;
								} // switch
							} // onClick
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							} // onCancel
						}); // showConfirmDialog
				return;
			} // if

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		} // if

		switch (requestCode) {
			case RC_WRITE_PERMISSION:
				startSetSound(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case RC_NOTIFICATION_PERMISSION:
				startSetSound(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RC_ALARM_PERMISSION:
				startSetSound(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		} // switch

		pendingRequestCode = -1;
		pendingRequestArg = -1;
	} // checkPermissionAndSetSound

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMilliSecs; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent svc = new Intent("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.action.LOAD", null, this,
				Audio470650_PlaylistManager.class);
		svc.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		svc.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(svc);
	} // loadPlaylist

	/**
	 * ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as no
	 * info. With info, the title becomes the track title, two line separators and the current song
	 * title, and the stream text lists status, listeners, peak, maximum and bitrate on separate
	 * lines. Artist, album and year are always cleared, because streams do not fill them here.
	 */
	private void applyShoutcastInfo(AudioItem track, ShoutcastInfo info) {
		String shoutcast;

		if (info != null && info != ShoutcastInfo.empty()) {
			final String newline = System.getProperty("line.separator");

			trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + newline + newline + info.getSongTitle() : track.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} // if
		else {
			trackInfoTitle = track.title;
			shoutcast = "";
		} // else

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	} // applyShoutcastInfo

	/**
	 * Clears the pending task and item first, so that cancelling the wait dialog afterwards does
	 * not cancel a finished task. The dialog work is posted to the main-thread handler: the wait
	 * dialog is removed, the detail dialog shown, and a null or empty result records the URI in
	 * lastBadHtml.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio470650.this.removeDialog(DIALOG_WAIT_MESSAGE);
					applyShoutcastInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio470650.this.showDialog(DIALOG_TRACK_INFO);
					if (info == null || info == ShoutcastInfo.empty())
						lastBadHtml = track.uri;
				} // run
			});
		} // if
	} // showTrackInfo

	/**
	 * SEQUENTIAL and unknown modes restore the shuffle icon and use the inactive color; SHUFFLE
	 * only recolors the current icon with the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			} // switch

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} // if
	} // updateShuffleIndicator

	/**
	 * Shuffles the activity's playlist and also the service's list unless it is the same list
	 * (hasSameOrder), so a shared list is not shuffled twice. The mode is committed to
	 * "PLAYLIST_MODE", where getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		} // if

		Playlist svcList = null;

		if (audioService != null)
			svcList = audioService.getPlaylist();

		if (svcList != null) {
			svcList.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcList.hasSameOrder(playlist)))
				svcList.shuffle();
		} // if

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// commit writes synchronously, so an immediate getShuffleMode call, as in the next
				// shuffle toggle, reads the new value.
				edit.putString("PLAYLIST_MODE", newMode.name());
				edit.commit();
			} // if
		} // if

		if (msg != null && msg.length() > 0)
			showToast(msg);
	} // setShuffleMode

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			int color;

			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			} // switch

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} // if
	} // updateRepeatIndicator

	/**
	 * The mode goes to the service and to the local playlist separately, because they may hold
	 * different Playlist objects; it is then stored under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", newMode.name());
				edit.commit();
			} // if
		} // if

		if (msg != null && msg.length() > 0)
			showToast(msg);
	} // setRepeatMode

	/**
	 * The same listener handles OK and cancel, telling them apart by the which argument;
	 * dismissing by back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	} // showConfirmDialog

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Shows pause only when the service is playing and holds this playlist; otherwise play is
		// shown. The button views are looked up lazily and cached.
		boolean playing = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		} // if

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		} // if
	} // updatePlayPauseButtons

	/**
	 * True only when the cache service is connected, the name is non-empty and the file at the
	 * service's cache path exists. CacheSyncTask calls it off the main thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0 &&
				new File(service.getCachePath(fileName)).exists();
	} // isCachedFileAvailable

	/**
	 * Null counts as not new, so a track without a URI never starts a stream lookup.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	} // isNewHtml

	/**
	 * On OK it opens the system write-settings screen for this package; onActivityResult then
	 * resumes the stored request. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pos) {
		pendingRequestCode = requestCode;
		pendingRequestArg = pos;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:com.dev.app.cheb.azzdin"));
								Audio470650.this.startActivityForResult(i, WRITE_SETTINGS_REQUEST_CODE);
								return;
							} // case
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								return;
							} // case
						} // switch
					} // onClick
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					} // onCancel
				});
	} // requestWriteSettingsPermission

	/**
	 * When the service's list is a different object from the current playlist but matches
	 * newPlaylist, the service's current track is located in newPlaylist, first as the same item
	 * and then by URI, and selected there. The service's playback state is copied over, and the
	 * service then adopts newPlaylist. If the lists do not match, nothing is changed.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcList = audioService.getPlaylist();

			if (svcList != null) {
				Playlist.ensureInitialized();

				if (!svcList.sameAs(playlist)) {
					if (!svcList.matches(newPlaylist))
						return;

					int index = svcList.getCurrentIndex();

					// The service's own index is trusted only if its item equals the item being
					// played; otherwise the current item is searched for. An index of -1 fails
					// isValidIndex, so no track is selected.
					if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} // if
						else
							index = -1;
					} // if

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				} // if

				newPlaylist.playbackState = audioService.getPlaybackState();
			} // if

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		} // if
	} // syncServicePlaylist

	/**
	 * Empty or null messages are ignored; the single toast instance has its text replaced and is
	 * shown again.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			} // if
		} // if
	} // showToast

	/**
	 * A color of -1 means no swatch color, so the foreground color of the toolbar theme is used;
	 * if that attribute is missing, activeColor keeps its previous value. inactiveColor starts
	 * equal to activeColor and becomes its secondary variant when the theme resolves. The mode
	 * indicators get the inactive color here until updateModeIndicators runs.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, theme));
				activeColor = color;
			} // if
		} // if
		else
			activeColor = color;

		inactiveColor = activeColor;

		int theme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
		if (theme != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeColor);

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);

		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null)
			current.setTextColor(activeColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null)
			total.setTextColor(activeColor);
	} // applyToolbarTheme

	/**
	 * Checks run in order and each failure shows a long toast and returns: no mounted external
	 * storage, no playlist, invalid position, live stream, and ringtone without telephony. Only
	 * then is the work handed to SetRingtoneService with the item, the playlist folder and the
	 * type, whose results arrive at SetRingtoneReceiver.
	 */
	private void startSetSound(int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		} // if

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		} // if

		AudioItem ai = null;
		if (playlist.isValidIndex(position))
			ai = playlist.getItem(position);

		if (ai == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		} // if

		if (ai.trackType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		} // if

		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		} // if

		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_ITEM", ai);
		i.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_TYPE", type);
		startService(i);
	} // startSetSound

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	} // setTotalTimeText

	/**
	 * The current index is set first so the service receives the playlist already positioned.
	 * Playback is requested only if the adapter has an item at the position and a service exists.
	 * When the service is not bound yet, it binds and leaves the UI refresh to onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", position);
			startService(i);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			} // if

			refreshPlaybackUi();
		} // if
	} // playTrack

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	} // setCurrentTimeText

	/**
	 * Only the three RingtoneManager types used by startSetSound are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;

		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			} // switch
		} // if
		else
			resId = R.string.alarm_sound;

		return getString(resId);
	} // getSoundTypeName

	/**
	 * statusText is kept even when the view is missing, so refreshPlaybackUi and the receivers can
	 * compare against it and it survives in the saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	} // setTrackTitle

	/**
	 * Builds a skeleton playlist with the folder, load mode and stored shuffle and repeat modes
	 * and hands it to the manager through the static setCurrentPlaylist before the request,
	 * because the service reads it from there. The resource array ids tell the manager what to
	 * expand, and SAVE_AFTER_EXPANDING has it store the result. The spin runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent svc = new Intent("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio470650_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = "Audio470650/playlist_899867_532887_470650";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio470650_PlaylistManager.setCurrentPlaylist(expander.build());
		svc.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470650_track_files);
		svc.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470650_track_titles);
		svc.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470650_track_descriptions);
		svc.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470650_track_types);
		svc.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		svc.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);
		startRefreshAnimation();
	} // expandPlaylist

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * "listIndex" saved by savePlaybackState. With a service connected it handles any pending
	 * autoplay; the returns before clearing playAfterConnect keep a request pending until the
	 * service arrives.
	 */
	protected void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470650));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		} // else

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		} // if

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !isSamePlaylist). A stopped service is always redirected, and a paused one
				// only when it holds another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1; // Won't autoplay again from this intent.
			} // if
			else {
				if (!playAfterConnect)
					return;

				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
			} // else

			playAfterConnect = false;
		} // if
	} // refreshPlaylistView

	/**
	 * Shuffle and repeat modes live in this shared file, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dev.app.cheb.azzdin.AudioActivity", MODE_PRIVATE);
	} // getPrefs

	/**
	 * Reads the stored "REPEAT_MODE" name, defaulting to OFF; an unknown stored name makes valueOf
	 * throw IllegalArgumentException. The fallback to the playlist or service mode is used only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

		if (mode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		} // if

		return mode;
	} // getRepeatMode

	/**
	 * Same pattern as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		} // if

		return mode;
	} // getShuffleMode

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
	 * which is stored as 0. The player state and current track are saved only when a playlist
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstV = layoutManager.findFirstCompletelyVisibleItemPosition();
			int index = firstV == RecyclerView.NO_POSITION ? 0 : firstV;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					} // if
					edit.commit();
				} // if
			} // if
		} // if
	} // savePlaybackState

	/**
	 * True whenever the service holds a list matching ours, whether it is playing, paused or
	 * stopped; most UI updates and every playback broadcast are gated on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	} // isCurrentPlaylistPlaying

	/**
	 * Before Android 6.0 system settings need no runtime grant, so writing is always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	} // canWriteSettings

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE disables the
	 * ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	} // hasTelephony

	/**
	 * If the refresh item is not in the menu yet, only refreshSpinning is set, and
	 * onCreateOptionsMenu applies the spinner once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} // if
		else
			refreshSpinning = true;
	} // startRefreshAnimation

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	} // resetSeekBar

	private void stopRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshSpinning = false;
	} // stopRefreshAnimation

	/**
	 * The seek bar is looked up again each time because onStop drops the cached view. When this
	 * playlist is in the service, the bar is enabled, sized to the duration and updated, the title
	 * filled if it is missing or the placeholder, and the progress loop started while playing.
	 * Otherwise every control resets to the idle state with the no_track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String s;

					if (position != -1) {
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					} // if
					else {
						seekBar.setProgress(0);
						s = "0:00";
					} // else

					setCurrentTimeText(s);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				} // if
				else
					seekBar.setProgress(0);

				// The listener is reattached on every refresh; a user drag seeks only when this
				// playlist is in the service, but the time text always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progressValue, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progressValue);
							setCurrentTimeText(TimeFormatter.format(progressValue));
						} // if
					} // onProgressChanged

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					} // onStartTrackingTouch

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					} // onStopTrackingTouch
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			} // if

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} // if
	} // refreshPlaybackUi

	/**
	 * The playlist is handed over through the static setCurrentPlaylist before the SAVE request,
	 * because the manager service reads it from there.
	 */
	private void savePlaylist() {
		Intent svc = new Intent("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.action.SAVE", null, this,
				Audio470650_PlaylistManager.class);
		svc.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio470650_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svc);
	} // savePlaylist

	/**
	 * Runs only when the cache service bind succeeded; a new task is created each time because an
	 * AsyncTask can execute only once, and the task reads the activity's fields directly.
	 */
	private void startCacheSync() {
		if (cacheBound) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		} // if
	} // startCacheSync

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	} // startBlinking

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		} // if
	} // stopBlinking

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	} // updateModeIndicators

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	} // onTrackSelected

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every option is added with its action as the group and the track position as the item
		// id; the info entry needs a non-null item, while the sound and share entries depend only
		// on their enabled flags and, for ringtones, telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem ai = playlist.getItem(position);

			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} // if
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		} // if
	} // populateTrackMenu

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio470650_activity_title);
	} // getActivityTitleForAnalytics

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	} // getActivityTypeForAnalytics

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	} // getHandleCustomWindowColor

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	} // getParentClassNamesArray

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Returning from the write-settings screen: if writing is now allowed and a request is
		// pending, the flow continues to the storage permission check; otherwise the request is
		// dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
					checkPermissionAndSetSound(pendingRequestCode, pendingRequestArg);
			} // if
			else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			} // else
		} // if

		super.onActivityResult(requestCode, resultCode, resultData);
	} // onActivityResult

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} // onBackPressed

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int ID = v.getId();
		Intent i;

		// Play gives the service this playlist and the current index, or 0 without a playlist.
		// Previous and next go through the service only while it holds this playlist; otherwise
		// they just move the local index and redraw the list.
		if (ID == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
				startService(i);
				buildEventName();
				getActivityTitleForAnalytics();
			} // if
		} // if
		else if (ID == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} // else if
		else if (ID == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} // else if
		else if (ID == R.id.prev) {
			if (isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} // else if
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} // else if
		else if (ID == R.id.next) {
			if (isCurrentPlaylistPlaying())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} // else if
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} // else if
		else if (ID == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes, while repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each change announced by a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} // else if
		else if (ID == R.id.indicator_repeat) {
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
			} // switch
		} // else if
	} // onClick

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		AudioItem ai;
		Intent i;

		// An item id of NO_POSITION carries no track, so it is passed to the superclass.
		if (id == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			// Only records the track and shows the wait dialog; onPrepareDialog starts the actual
			// lookup.
			case CONTEXT_MENU_TRACK_INFO: {
				if (playlist != null) {
					ai = playlist.getItem(id);
					if (ai != null) {
						ai.trackType.isLiveStream();
						pendingTrackItem = ai;
						showDialog(DIALOG_WAIT_MESSAGE);
					} // if
				} // if
				return true;
			} // case
			case CONTEXT_MENU_RINGTONE: {
				if (ringtoneEnabled) {
					// System write-settings access is checked before storage permission; without
					// it the settings screen is opened first, and onActivityResult resumes here.
					if (canWriteSettings())
						checkPermissionAndSetSound(RC_WRITE_PERMISSION, id);
					else
						requestWriteSettingsPermission(RC_WRITE_PERMISSION, id);
				} // if
				return true;
			} // case
			case CONTEXT_MENU_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings())
						checkPermissionAndSetSound(RC_NOTIFICATION_PERMISSION, id);
					else
						requestWriteSettingsPermission(RC_NOTIFICATION_PERMISSION, id);
				} // if
				return true;
			} // case
			case CONTEXT_MENU_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings())
						checkPermissionAndSetSound(RC_ALARM_PERMISSION, id);
					else
						requestWriteSettingsPermission(RC_ALARM_PERMISSION, id);
				} // if
				return true;
			} // case
			case CONTEXT_MENU_SHARE: {
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						ai = playlist.getItem(id);
						if (ai != null) {
							String s = buildNowPlayingText(ai);
							if (s.length() == 0)
								s = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s);
						} // if
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} // if
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				} // if
				return true;
			} // case
			// Builds a PendingIntent that later asks AudioService to play this track from this
			// playlist, plus one that reloads the saved playlist. Each gets a fresh IdGenerator
			// request code, so equal intents do not share a PendingIntent. The download then runs
			// through the bound cache service or, without it, a DOWNLOAD intent with autoplay.
			case CONTEXT_MENU_DOWNLOAD: {
				if (playlist != null) {
					ai = playlist.getItem(id);
					if (ai != null && ai.isDownloadable() && !ai.trackType.isLiveStream()) {
						int downloadRequestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = ai.title;

						i = new Intent("com.dev.app.cheb.azzdin.audio.action.PLAY", null, this, AudioService.class);
						i.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", id);
						i.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
						if (p != null)
							i.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_ID", p.id);
						i.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_MANAGER_PREFIX", Audio470650_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							i.putExtra("com.dev.app.cheb.azzdin.extra.TITLE", title);

						Intent loadIntent = Audio470650_PlaylistManager.loadIntent(this, PLAYLIST_FILE_NAME);
						i.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, i, 0);

						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						} // if

						if (cacheService != null)
							cacheService.download(ai.uri, false, true, pendingIntent);
						else {
							Intent download = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", ai.uri);
							download.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", true);
							download.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(download);
						} // else

						buildEventName();
						getActivityTitleForAnalytics();
					} // if
				} // if
				return true;
			} // case
			// Downloads without autoplay, either through the bound cache service or through a
			// DOWNLOAD intent.
			case CONTEXT_MENU_DOWNLOAD_NOTIFY: {
				if (playlist != null) {
					ai = playlist.getItem(id);
					if (ai != null && ai.isDownloadable() && !ai.trackType.isLiveStream()) {
						if (cacheService != null)
							cacheService.startDownload(ai.uri);
						else {
							i = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", ai.uri);
							i.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
							startService(i);
						} // else
					} // if
				} // if
				return true;
			} // case
			case CONTEXT_MENU_DOWNLOAD_CANCEL: {
				if (playlist != null && cacheService != null) {
					ai = playlist.getItem(id);
					if (ai != null)
						cacheService.cancelDownload(ai.uri);
				} // if
				return true;
			} // case
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_DOWNLOADED: {
				playTrack(id);
				buildEventName();
				getActivityTitleForAnalytics();
				return true;
			} // case
			// Pause and stop act only when the chosen row is the service's current track of this
			// playlist.
			case CONTEXT_MENU_PAUSE: {
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				} // if
				return true;
			} // case
			case CONTEXT_MENU_STOP: {
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				} // if
				return true;
			} // case
			// Restarts a track: the service seeks to 0 when the row is its current track, and the
			// stored cache progress is set to 0; the list is redrawn only if something changed.
			case CONTEXT_MENU_RESET: {
				if (audioService != null && playlist != null) {
					boolean requestRefresh = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress2(playlist.getUri(id), 0);
						requestRefresh = true;
					} // if
					else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(id), 0);
						requestRefresh = true;
					} // else if

					if (requestRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} // if
				} // if
				return true;
			} // case
			case CONTEXT_MENU_DELETE: {
				if (playlist != null) {
					ai = playlist.getItem(id);
					if (ai != null) {
						if (cacheService != null)
							cacheService.deleteCache(ai.uri);
						else {
							i = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", ai.uri);
							startService(i);
						} // else
					} // if
				} // if
				return true;
			} // case
			default:
				return super.onContextItemSelected(item);
		} // switch
	} // onContextItemSelected

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio470650_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the stub's own id on the
		// inflated view, which onToolbarSwatchReady later finds as R.id.music_controls.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			if (vs.inflate() == null)
				vs.setVisibility(View.GONE);
		} // if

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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppLabels.getDefaultLabelId(this);

		boolean trackInfoPending;

		// Restores the track info state; a track still being looked up counts as a pending dialog,
		// so the playlist load below uses a zero age instead of one day.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} // if
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, so recreation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			// Get starting track from notification
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		} // if

		playAfterConnect = false;

		// If the manager is not already expanding, an expandable list is requested from the
		// manager and arrives by broadcast; otherwise the playlist is built from the resource
		// arrays and shown at once. During an expansion already in progress the flags are
		// recomputed on a fresh launch and the spinner shown while the manager is loading.
		if (!Audio470650_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio470650_track_types, R.array.Audio470650_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// Load a saved playlist that is at most one day old
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} // if
			else {
				Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
				b.folder = "Audio470650/playlist_899867_532887_470650";
				Playlist.PlaylistExpander withRes = b.withResources(this, R.array.Audio470650_track_files,
						R.array.Audio470650_track_titles, R.array.Audio470650_track_descriptions,
						R.array.Audio470650_track_types);
				withRes.loadMode = Playlist.LoadMode.AUTOMATIC;
				withRes.shuffleMode = getShuffleMode();
				withRes.repeatMode = getRepeatMode();
				withRes.id = getClass().getName();
				playlist = withRes.build();

				refreshPlaylistView();
			} // else
		} // if
		else {
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio470650_track_types, R.array.Audio470650_track_files);

			if (Audio470650_PlaylistManager.isLoading(this))
				startRefreshAnimation();
		} // else

		// Lets the hardware volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			displayRotation = d.getRotation();

		applyToolbarTheme(-1); // Swatch won't be ready yet.
	} // onCreate

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The info dialog only holds the inflated layout; its contents are filled in
			// onPrepareDialog before each show. OK and cancel clear showingTrackInfo so the dialog
			// is not restored after recreation.
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							} // onClick
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							} // onCancel
						})
						.create();
			} // case
			case DIALOG_WAIT_MESSAGE: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling aborts the running lookup and removes the dialog so a later
				// showDialog builds a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_WAIT_MESSAGE);
						} // if
					} // onCancel
				});
				return dialog;
			} // case
			default:
				return super.onCreateDialog(id);
		} // switch
	} // onCreateDialog

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is shown as an always-visible icon when enabled; refresh stays only when
		// needRefresh is set, and a spin requested earlier is applied now that the item exists.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			} // if
		} // if
		else
			menu.removeItem(R.id.share);

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		} // if
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		} // else

		return super.onCreateOptionsMenu(inflater, menu, false);
	} // onCreateOptionsMenu

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	} // onDelayedAdLoad

	/**
	 * Cancels a running info lookup and drops the service reference; the services are unbound and
	 * the receivers unregistered in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		} // if

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	} // onDestroy

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			// Jumping to the current track is not supported here; it only shows the
			// no_current_track message.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			} // case
			case R.id.refresh: {
				// The list position is stored before re-expanding so refreshPlaylistView can
				// scroll back to it.
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			} // case
			case R.id.repeat_mode_all: {
				handled = playlist != null;
				if (handled)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			} // case
			case R.id.repeat_mode_off: {
				handled = playlist != null;
				if (handled)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			} // case
			case R.id.repeat_mode_single: {
				handled = playlist != null;
				if (handled)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			} // case
			// Prefers the service's now-playing text with the remote URI appended; without a
			// prepared service it builds the text from the playlist's current item, and falls back
			// to the app label when nothing is found.
			case R.id.share: {
				String s = "";

				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
						s = getString(R.string.listening_to, trackTitle);

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (s.length() > 0)
							s = s + " ";
						s = s + current.uri;
					} // if
				} // if
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					s = buildNowPlayingText(playlist.getCurrentItem());

				if (s.length() == 0)
					s = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(intent);

				handled = true;
				break;
			} // case
			// These set handled to false, so after changing the mode the item is also passed to
			// the superclass.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			} // case
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			} // case
			case R.id.stop: {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			} // case
			default:
				handled = false;
				break;
		} // switch

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	} // onOptionsItemSelected

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	} // onPause

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section's heading, divider and text are shown only when its text is non-empty
			// and hidden otherwise; a missing title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					} // if
				} // if
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				} // else

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					} // if
				} // if
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				} // else

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					} // if
				} // if
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				} // else

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					} // if
				} // if
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				} // else

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog has laid out,
							// restoring the position saved by onSaveInstanceState.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								} // run
							});
						} // if
					} // if
				} // if
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				} // else
			} // if
		} // if
		else if (id == DIALOG_WAIT_MESSAGE) {
			// Starts the lookup for pendingTrackItem: live streams use HtmlFetchTask unless their
			// URI already failed, assets use AssetMetadataTask, and other tracks use
			// UrlMetadataTask. Each path records the task in pendingTask so cancelling can stop
			// it.
			final AudioItem track = this.pendingTrackItem;

			if (track != null) {
				if (track.trackType.isLiveStream()) {
					// Look up the stream info unless this URL already failed.
					if (isNewHtml(track.uri)) {
						this.pendingTrackItem = track;
						HtmlFetchTask.ResultListener infoListener = new HtmlFetchTask.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(track, info);
							} // onResult

							@Override
							public void onError(String url, int code) {
							} // onError
						};
						HtmlFetchTask task = new HtmlFetchTask(infoListener);
						pendingTask = task;
						task.execute(new String[]{track.uri});
						return;
					} // if

					showTrackInfo(track, ShoutcastInfo.empty());
					return;
				} // if

				this.pendingTrackItem = track;
				// Shared by the asset and URL paths. Missing metadata becomes empty strings, which
				// onPrepareDialog hides; the wait dialog is removed before the detail dialog is
				// shown.
				final TrackInfoCallback metadataListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						String album = null;
						String artist = null;
						String year = null;

						if (info != null) {
							album = info.album;
							artist = info.artist;
							year = info.year;
						} // if

						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_WAIT_MESSAGE);

						trackInfoTitle = track.title;
						trackInfoAlbum = album != null ? album : "";
						trackInfoArtist = artist != null ? artist : "";
						trackInfoYear = year != null ? year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					} // onTrackInfo
				};

				if (track.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(metadataListener);
					pendingTask = task;

					try {
						String uri = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder plus the URI, so a folder "F" and
						// URI "a.mp3" open "F/a.mp3"; without a folder the URI is used as the
						// path.
						String name = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
						return;
					} // try
					catch (IOException ex) {
						ex.printStackTrace();
						pendingTask = null;
						this.pendingTrackItem = null;

						// When the asset cannot be opened, the callback still runs with null info,
						// posted to the main thread, so the dialog shows the title and description
						// alone.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									metadataListener.onTrackInfo(null);
								} // run
							});
						} // if
						return;
					} // catch
				} // if

				UrlMetadataTask task = new UrlMetadataTask(metadataListener);
				pendingTask = task;
				task.execute(new String[]{track.uri});
				return;
			} // if

			// No track is pending, as after recreation once the lookup had finished, so the wait
			// dialog is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio470650.this.removeDialog(DIALOG_WAIT_MESSAGE);
					} // run
				});
			} // if
		} // else if
	} // onPrepareDialog

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleSubMenu = shuffleItem != null ? shuffleItem.getSubMenu() : null;
		if (shuffleSubMenu != null) {
			shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (shuffleItem != null)
				shuffleItem.setChecked(true);
		} // if

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatSubMenu = repeatItem != null ? repeatItem.getSubMenu() : null;
		if (repeatSubMenu != null) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			repeatItem = repeatSubMenu.findItem(repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all :
					(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_off));
			if (repeatItem != null)
				repeatItem.setChecked(true);
		} // if

		return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The sound type follows the request code and the position comes from pendingRequestArg;
		// an empty result array means the prompt was cancelled. The pending request is cleared
		// whatever the outcome.
		switch (requestCode) {
			case RC_WRITE_PERMISSION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;
			case RC_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RC_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		} // switch

		pendingRequestCode = -1;
		pendingRequestArg = -1;
	} // onRequestPermissionsResult

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's last status decides: after an expansion the list
		// is expanded again, after a save the saved file is reloaded if at most one day old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio470650_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} // if

			// Load a saved playlist that is at most one day old
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		} // if
	} // onRestart

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	} // onRestoreInstanceState

	@Override
	protected void onResume() {
		super.onResume();
	} // onResume

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the instance is being recreated for a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	} // onRetainCustomNonConfigurationInstance

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every key written here is read back in onCreate; the dialog scroll position is taken
		// live from its ScrollView, and only while the dialog is showing.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			} // if
		} // if

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	} // onSaveInstanceState

	@Override
	protected void onStart() {
		super.onStart();

		// Stored on every start; no other code shown here reads it.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START action binds without starting playback; BIND_AUTO_CREATE creates the service
		// if needed, and playback broadcasts are taken by the receivers registered below.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dev.app.cheb.azzdin.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} // if

		// cacheBound holds the bind result right away, before the connection arrives, so a
		// startCacheSync can run while cacheService is still null.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// app process reach them; the null checks keep each one from being registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		} // if

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		} // if

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		} // if

		refreshPlaybackUi();
	} // onStart

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on each stop unless a save is already running.
		if (playlistExpandable && !Audio470650_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		} // if

		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		} // if

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		} // if

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		} // if

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		} // if

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		} // if

		// The cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		stopRefreshAnimation();
	} // onStop

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// -1 means no swatch color, so the controls background stays as it is and only the text
		// and icon colors are updated.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		} // if

		applyToolbarTheme(titleColor);
	} // onToolbarSwatchReady

	@Override
	protected void onUserLeaveHint() {
	} // onUserLeaveHint

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	} // setContentView

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET".equals(action)) { }
			else if ("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR".equals(action)) { }
		} // onReceive

	} // class SetRingtoneReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;

			// Adopts the loaded list, reapplies the stored repeat and shuffle modes, syncs the
			// service, refreshes the list, cache states and mode indicators, and saves the list
			// back. The service then gets the list only when updateService allows it.
			if ("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decide updateService before the playlist field is replaced, because
				// matches here must compare the service's list against the old playlist. It
				// stays false when audioService is null, which keeps the setPlaylist call below
				// from running without a service.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					updateService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio470650_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					startCacheSync();
					updateModeIndicators();
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					} // if

					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				} // if
				return;
			} // if

			if ("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			} // if

			// Handled like a load, but without saving, since the manager was asked to save after
			// expanding; the refresh spinner always stops here.
			if ("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					updateService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio470650_PlaylistManager.getCurrentPlaylist();

				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					startCacheSync();
					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					} // if
				} // if

				stopRefreshAnimation();
				return;
			} // if

			if (!"com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// The status name must be a PlaylistStatus constant; valueOf throws otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					} // switch
				} // if
			} // if
		} // onReceive

	} // class PlaylistManagerReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		} // onReceive

	} // class AudioCacheServiceReceiver

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// We don't care about broadcasts unless this is the current playlist.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.STATE");
				intent.getIntExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);

				// STATE_CHANGED must carry a state name matching a PlaybackState constant, or
				// valueOf throws. Preparing and Playing show the pause button and stop blinking,
				// Paused shows play and blinks the time, Stopped resets the bar and clears a real
				// title; every state redraws the list.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				} // switch

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			} // if

			if ("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.cheb.azzdin.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} // if
				return;
			} // if

			if ("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no_track placeholder; a new text arriving while stopped
				// blanks the title unless it already shows the placeholder.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				} // if
				else
					nowPlaying = getString(R.string.no_track);

				setTrackTitle(nowPlaying);
				return;
			} // if

			if (!"com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED".equals(action) &&
					"com.dev.app.cheb.azzdin.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			} // if
		} // onReceive

	} // class AudioServiceReceiver

	/**
	 * Reconciles each playlist item's cache entry with the files on disk, the cache preferences
	 * and, when a service exists, the track it is playing. doInBackground runs off the main thread
	 * and reads the activity's fields directly; it returns whether any entry changed so
	 * onPostExecute can redraw the list. The loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio470650 activity;

		@Override
		protected final Object doInBackground(Object[] param) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService cacheService = activity.cacheService;
			boolean changed = false;

			if (playlist != null && cacheService != null) {
				boolean keepDownloaded = CachePreferences.isCacheEnabled();
				boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean audioServicePlaying = playlist.matches(audioService.getPlaylist());
					// An empty AudioItem matches nothing, so no item counts as the current one
					// when the service is playing another playlist.
					AudioItem playingItem = audioServicePlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(playingItem);

						if (cacheService.containsEntry(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);

							if (cacheItem.downloaded) {
								// An entry flagged downloaded loses the flag when caching is off
								// or its file is missing; an unflagged entry in DOWNLOADED state
								// is flagged if the file exists and caching is on, and reset to
								// NONE otherwise.
								if (!(keepDownloaded && activity.isCachedFileAvailable(cacheItem.path))) {
									cacheService.setDownloaded(uri, false);
									changed = true;
								} // if
							} // if
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepDownloaded && activity.isCachedFileAvailable(cacheItem.path))
									cacheService.setDownloaded(uri, true);
								else
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);

								changed = true;
							} // else if

							CacheItem.CacheState state = cacheItem.state;

							// Queued entries start downloading when auto-download is on; entries
							// still marked playing or streaming that are not the service's current
							// track are marked STOPPED.
							if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.trackType.isLiveStream())
									cacheService.startDownload(item.uri);
							} // if
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!audioServicePlaying || !isCurrentItem)) {
								cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							} // else if
						} // if

						// The current item's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused, and left unchanged when it is neither.
						if (audioServicePlaying && isCurrentItem) {
							CacheItem.CacheState newState;

							if (audioService.isPlaying())
								newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							else {
								if (!audioService.isPaused())
									continue;
								newState = CacheItem.CacheState.PAUSED;
							} // else

							cacheService.setStatus(uri, newState);
							changed = true;
						} // if
					} // for
				} // if
				else {
					// Without a service only the download flags are reconciled; changed is set for
					// every entry whose flag or state was rewritten.
					int size = playlist.size();
					changed = false;

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;

						if (cacheService.containsEntry(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);

							if (cacheItem.downloaded) {
								if (keepDownloaded && activity.isCachedFileAvailable(cacheItem.path))
									continue;
								cacheService.setDownloaded(uri, false);
							} // if
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (keepDownloaded && activity.isCachedFileAvailable(cacheItem.path))
									cacheService.setDownloaded(uri, true);
								else
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							} // else

							changed = true;
						} // if
					} // for
				} // else
			} // if
			else if (playlist != null) {
				AudioCacheService svc = activity.cacheService;
			} // else if

			return new Boolean(changed);
		} // doInBackground

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// The list is redrawn only if the task was not cancelled and some entry changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} // if
		} // onPostExecute

	} // class CacheSyncTask

}
