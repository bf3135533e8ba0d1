/*
 * Shows a playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * toggles, and per-track menus for track info, sharing, ringtone, notification or alarm sounds,
 * and cache downloads. AudioService plays and AudioCacheService caches; both are bound in onStart
 * and unbound in onStop, while local broadcasts and a one-second polling Runnable keep the
 * controls in step with playback. The playlist is built from resource arrays in onCreate or
 * loaded, expanded and saved by Audio470629_PlaylistManager, which returns it through a static
 * shared slot and a broadcast. Shuffle and repeat modes persist in shared preferences, and
 * track-info lookups run in background tasks that post results to the main Handler.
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
import android.text.format.DateUtils;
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
 * An activity that presents a list of audio items for manual playback.
 */
public class Audio470629 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Keys for the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
	 * back, so the track-info dialog contents, the status text and the refresh-menu flags survive
	 * activity recreation such as a rotation. Despite the PREF_ prefix, none of these keys is used
	 * with SharedPreferences in this class.
	 */
	private static final String PREF_EXPANDABLE = "PlaylistIsExpandable";

	private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	/**
	 * Holds lastBadHtml, the URI of the last live stream whose status lookup gave nothing, so a
	 * recreated activity still skips fetching it again.
	 */
	private static final String PREF_HTML_URL = "LastBad7Html";
	/**
	 * Stores pendingTrackItem as a Parcelable. A non-null value on restore sets retrieveTrackInfo
	 * in onCreate, which then picks a zero age limit for the playlist load request.
	 */
	private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String PREF_STATUS_TEXT = "StatusText";
	private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PREF_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	/**
	 * Managed dialog ids passed to showDialog and removeDialog and handled in onCreateDialog and
	 * onPrepareDialog. DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog whose
	 * preparation starts the metadata fetch, and DIALOG_TRACK_INFO shows the result.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes 1 to 3 serve twice: as the runtime-permission request code for
	 * WRITE_EXTERNAL_STORAGE and as the value kept in pendingPermissionRequest.
	 * setRingtoneAfterPermission and onRequestPermissionsResult map them to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM in that order.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
	/**
	 * Activity-result code for the system write-settings screen, kept apart from 1 to 3 so
	 * onActivityResult can recognise that return and then continue the pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means no label chosen yet; onCreate replaces it with the AppLabels default, and the share
	 * actions pass it to AppLabels.getLabel for their fallback text.
	 */
	int themeIndex = -1;

	/**
	 * Remember which sound type and which row are waiting for a permission while the user answers
	 * a dialog or the system settings screen; -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so repeated shuffle and repeat changes
	 * update a single Toast instead of creating a new one each time.
	 */
	private Toast toast = null;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private int toolbarColor;
	/**
	 * Starting tint values only; applyToolbarTheme overwrites both, from the theme or from the
	 * toolbar swatch, before the controls and indicators are tinted.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	private View trackInfoView;
	/**
	 * Text shown by the track-info dialog. showTrackInfo or a metadata callback fills these
	 * fields, onPrepareDialog copies them into the views, and onSaveInstanceState keeps them with
	 * the scroll offset so a recreated dialog shows the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * serviceBound turns true in onServiceConnected. serviceStarting is raised as soon as a bind
	 * is requested, so onStart does not bind twice and onStop still unbinds a connection that has
	 * not yet been delivered.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;
	private SeekBar seekBar;
	private TextView totalTimeView;
	/**
	 * The item whose info is being fetched. It is set from the context menu before the progress
	 * dialog opens and cleared when a result arrives or the fetch is cancelled; it is saved in the
	 * Bundle so a pending lookup is not lost on recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it with interruption.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Written by the stream-status fetch callbacks and read by isNewHtml. A live stream whose
	 * status lookup failed or returned null is recorded here and is then shown with empty status
	 * instead of being fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is meant to be visible. Its OK and cancel handlers clear
	 * it, and a restored true value makes onCreate request the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from background metadata callbacks run where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * The activity's playlist. When the service connects already holding a non-empty matching
	 * playlist, this field is pointed at the service's instance so both share one current index
	 * and state.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * The latest cache reconciliation task; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Mirrors the text last passed to setTrackTitle. The state receiver and refreshPlaybackUi
	 * compare it with the no_track string to decide whether to overwrite or blank the title.
	 */
	private String statusText;
	private int displayRotation = -1;
	/**
	 * Row to start playing, taken from the launching intent's AutoPlayTrack extra on a fresh
	 * start; -1 means none. It is consumed once, either when the service connects or when the
	 * adapter is filled, whichever first finds both the playlist and the service present.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for playback to start at row 0 once the playlist and the service are both available; it
	 * is cleared when acted on.
	 */
	private boolean startPlaybackPending;
	/**
	 * Whether the playlist goes through the playlist manager's load and expand cycle rather than
	 * being built straight from resources; it controls saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * needRefreshAction keeps the refresh menu item. progressWhenReady records that the refresh
	 * spinner was requested before the menu existed, so onCreateOptionsMenu can start it later.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Bound cache service and its flag. The connection callback sets the reference, and a
	 * disconnect nulls it so the context-menu cache actions fall back to sending intents.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheApi serviceCallbacks;

	/**
	 * Raised when the framework asks for a non-configuration instance, which happens during a
	 * configuration change, and reset in onPause.
	 */
	private boolean retainingConfig;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls, then reconciles playlists. A
		// non-empty matching service playlist is adopted by the activity and the adapter, an empty
		// or absent one is replaced by the activity's playlist, and a non-empty different one is
		// left in place. Auto-play runs after this, so playTrack hands the reconciled playlist to
		// the service.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder's reference can yield null, which the null checks below allow for.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A session paused on this playlist resumes the time-view blink, matching the Paused
			// branch of the state receiver.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each hand-over to the service here resets startIndex to 0 and turns
						// auto-play off before any play command is sent.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A row requested by the launching intent wins over the plain start-at-zero
				// request; both are reset so playback starts once and not again on the next
				// connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// The indicators follow the stored preferences rather than the service, so they are
			// drawn even when no playlist exists yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Selects the shared cache file, merges this activity's own cache file into it, then
		// starts a reconciliation pass; starting the sync last lets it run after both calls.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio470629_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Dropping the references makes cacheFileExists return false and sends the
			// context-menu cache actions down their intent-based paths.
			cacheBound = false;
			serviceCallbacks = null;
			audioCacheService = null;
		}
	};

	// Toggles the current time view while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current flag and then flips it. With blinkVisible starting
			// false, the first tick hides the time, the second shows it, and so on; stopTitleBlink
			// makes the view visible again without resetting the flag.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		// Polls the service once a second. It reposts itself only while the service reports
		// playing, so pausing or stopping ends the loop until refreshPlaybackUi posts it again.
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// -1 stands for an unknown position; the bar receives -1, which the progress bar
				// clamps to its minimum, and the time text shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Keep polling.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text: the title, then in parentheses whichever of artist, album and year
	 * are non-empty joined with ", ", then the URI for remote items. For title Song, artist A, no
	 * album and year 1999 the result is Song (A, 1999). With an empty title the URI alone is used,
	 * and a null item leaves the description empty. The result is passed through the listening_to
	 * format string.
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Remote items get their URI appended after a space so the shared text points at
				// the stream.
				if (audioItem.isRemote()) {
					String separator = "";
					if (title.length() > 0) {
						separator = " ";
					}
					title += separator + audioItem.uri;
				}
				description = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Records the request, then checks the storage permission. When it is granted the sound is set
	 * at once and the pending values are cleared; otherwise a rationale dialog is shown or the
	 * permission is requested directly, and the answer arrives in onRequestPermissionsResult with
	 * requestId as the request code. onContextItemSelected and onActivityResult call this only
	 * after canWriteSettings is true.
	 */
	private void setRingtoneAfterPermission(int requestId, int trackIndex) {
		pendingPermissionRequest = requestId;
		pendingTrackIndex = trackIndex;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// showConfirmDialog attaches this listener to both buttons, so the which argument
				// tells OK from Cancel. OK requests with the stored pendingPermissionRequest
				// because it runs later, after the dialog returns.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio470629.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				// Dismissing with back or a touch outside counts as refusal and clears the pending
				// request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						cancelListener);
				// Returns with the pending values still set; the dialog's buttons decide whether
				// they are used or cleared.
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		} else {
			// Permission already held: dispatch by request code straight to setAsRingtone; an
			// unknown code does nothing and still clears the pending state.
			switch (requestId) {
				case REQUEST_RINGTONE_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND_PERMISSION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the given age
	 * limit as an extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter makes the receiver fall back to expandPlaylist. onCreate passes
	 * zero when track info is showing or being fetched and one day otherwise; onRestart passes one
	 * day.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.action.LOAD", null, this,
				Audio470629_PlaylistManager.class);
		intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470629_playlist.json");
		intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Publishes stream status for a live item. The fetch state is cleared at once and the UI work
	 * is posted to the main Handler, as the callers are fetch callbacks. With real data, the
	 * current song follows the item title after a blank line, and a status block lists online
	 * state, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
	 * blanked.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String shoutcast = "";
				// The empty() sentinel is compared by reference, so it counts as no data and
				// leaves only the item title.
				if (info != null && info != ShoutcastInfo.empty()) {
					String nl = System.getProperty("line.separator");
					// An empty song title keeps the plain item title instead of adding trailing
					// blank lines.
					if (info.getSongTitle().length() == 0) {
						trackInfoTitle = item.title;
					} else {
						trackInfoTitle = item.title + nl + nl + info.getSongTitle();
					}
					shoutcast =
							getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + nl +
							getString(
							R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + nl +
							getString(
							R.string.metadata_peak_listeners,
							info.peakListeners) + nl +
							getString(
							R.string.metadata_max_listeners,
							info.maxListeners) + nl +
							getString(
							R.string.metadata_bitrate,
							info.bitrate);
				} else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * Tints the shuffle button. SEQUENTIAL resets the plain shuffle icon with the inactive colour,
	 * SHUFFLE keeps the current drawable with the accent colour, and any other value falls back to
	 * the inactive look. Nothing happens when the controls layout lacks the button.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
	 * button, stores the mode name under PLAYLIST_MODE and shows the message if it is non-empty.
	 * The service's list is reshuffled only when its order differs from the activity's or there is
	 * no activity playlist; when both fields hold the same object, the first shuffle already
	 * reordered it and the second is skipped.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Picks icon and tint per repeat mode: OFF shows the plain repeat icon in the inactive colour,
	 * ONE_TRACK the repeat-one icon in the accent colour, and ALL_TRACKS the plain icon in the
	 * accent colour. The colour filter set after the switch replaces any filter applied inside it.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service first and then to the activity's playlist, so both
	 * agree even when they are different objects, then updates the indicator, stores the mode
	 * under REPEAT_MODE and shows the message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds an OK/Cancel dialog in which both buttons share one click listener, so that listener
	 * must switch on the which argument. The cancel listener covers back and outside touches,
	 * which press neither button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Passing false forces the Play button regardless of state. Both buttons are looked up lazily
	 * and cached; the state receiver passes true when preparing or playing and false when stopped
	 * or paused.
	 */
	private void updatePlayPauseButtons(boolean show) {
		// Show the button for the opposite of the current state:
		// * During playback, show Pause, because clicking it will pause playback.
		// * During pause, show Play, because clicking it will resume playback.
		final boolean isPlaying = (show && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called from the cache sync worker. It is false when the cache service is unbound or the path
	 * is null or empty; otherwise the service turns the stored path into a file path that is
	 * checked on disk.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * True when the URI is non-null and differs from the last one that failed. For example, after
	 * a failed lookup of stream X, a second info request for X skips the network and shows empty
	 * status.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Used when the app may not change system settings. It stores the pending request and asks for
	 * confirmation; OK opens the system manage-write-settings screen for this package with request
	 * code 50, and onActivityResult resumes from there. Cancel or dismissal clears the pending
	 * state.
	 */
	private void requestWriteSettingsPermission(int requestId, int trackIndex) {
		pendingPermissionRequest = requestId;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dev.app.cheb.azzdin"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its position. If the service's
	 * playlist is not the activity's own, the new list must match it or nothing changes. The
	 * current row comes from the service's index when that row is the playing item, else from
	 * searching the new list for the item and then for its URI, and is copied when valid. The
	 * service's playback state is copied before the hand-over.
	 */
	private void setAsPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.sameAs((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: if the service's index 2 points at item A while B is playing, the
					// index is distrusted, B is looked up in the new list, say at 3, and 3 becomes
					// the new list's current index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Shows nothing for null or empty text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the accent and inactive colours and tints the controls. -1 means no swatch colour, so
	 * the accent is read from the foreground colour of the theme's toolbar_theme style; otherwise
	 * the given colour is used. The inactive colour is a secondary colour derived from the accent
	 * when that style exists, else equal to it. Play, pause, previous, next, title and times get
	 * the accent; the shuffle and repeat buttons start inactive until their update methods run.
	 */
	private void applyToolbarTheme(int toolbarTheme) {
		if (toolbarTheme == -1) {
			int styleId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				// The parameter is reused here to hold the resolved foreground colour.
				toolbarTheme = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, styleId));
				accentColor = toolbarTheme;
			}
		} else {
			accentColor = toolbarTheme;
		}
		inactiveColor = accentColor;
		int styleId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, styleId), accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Sets a playlist row as a system sound by handing it to SetRingtoneService, after checking
	 * that external storage is mounted, a playlist and a valid row exist, the track is not a live
	 * stream and, for a ringtone, the device has a phone radio. Each failed check shows a long
	 * toast instead. The service reports back through the broadcasts registered in onStart.
	 */
	private void setAsRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Makes a row current and asks the service to play it; the adapter lookup confirms the row
	 * exists before anything is sent. trackTitleView is dropped so the next refreshPlaybackUi
	 * re-finds the view and replaces the title with the new now-playing text. When the service is
	 * not yet bound, the play intent is also used to bind, and onServiceConnected performs the UI
	 * refresh.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The action comes from the service itself, and TRACK_INDEX names the row to play.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; only the three types used by the
	 * context menu are accepted, and any other throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		final int resId;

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
	 * statusText is updated even when the view is absent, so the text is still saved in the Bundle
	 * and compared by the receivers.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Rebuilds the playlist from the bundled resource arrays through the playlist manager. A
	 * skeleton playlist with folder, load mode, stored modes and the class name as id is placed in
	 * the manager's static slot before the EXPAND intent is sent, so the service finds it when
	 * handling the intent. The intent carries the track array resource ids and asks for a save
	 * afterwards. The spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio470629_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio470629/playlist_899867_532887_470629";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio470629_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470629_track_files);
		intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470629_track_titles);
		intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470629_track_descriptions);
		intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470629_track_types);
		intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470629_playlist.json");
		intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use with this activity as
	 * its click and context-menu listeners, and restores the saved scroll row. It then honours a
	 * pending auto-play only when the service is stopped, or paused on a different playlist, so a
	 * paused session of this same list is not restarted. Without a service the pending flags stay
	 * set for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio470629));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
					playTrack(autoPlayTrack);
				}
				// The requested row is consumed whether or not it played.
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				boolean isPlaylistMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
					playTrack(0);
				}
			} else {
				// Nothing pending, so the flag reset below is skipped.
				return;
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * A preferences file opened by name rather than this activity's own getPreferences file; mode
	 * 0 is MODE_PRIVATE. It holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.dev.app.cheb.azzdin.AudioActivity", 0);
	}

	/**
	 * Reads the stored repeat mode name, defaulting to OFF; valueOf throws
	 * IllegalArgumentException for a stored name that is not a mode. The playlist and service
	 * fallbacks apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences appPreferences = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (appPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences appPreferences = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (appPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * name and current index, in this activity's own preferences; refreshPlaylistAdapter scrolls
	 * back to listIndex. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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
	 * True whenever the service holds a playlist matching this activity's, whether playing, paused
	 * or stopped; the state receiver and several controls are gated on it so playback of a
	 * different list leaves this screen alone.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Below Android 6.0 there is no separate write-settings grant, so it returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Treats a device without a telephony service as having a phone; only an explicit
	 * PHONE_TYPE_NONE hides the ringtone option.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in progressWhenReady and
	 * onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also re-finds the seek bar, which onStop sets to null.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. When the service is absent or holds another playlist,
	 * the bar is disabled, times reset to 0:00, the title shows no_track and the list refreshes.
	 * Otherwise, for a prepared track, the bar range is the duration, position and total time are
	 * shown and polling starts if playing; an unprepared track shows zero progress. A new seek
	 * listener is installed on each call.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when its view reference was dropped, no text was
				// recorded, or it shows no_track, so an error or status message set by a receiver
				// is not overwritten on every refresh.
				if (trackTitleView == null || statusText == null || statusText.equals(
						getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeText;
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);
				int duration = audioService.getDuration();
				timeText = "0:00";
				// A duration of -1 means unknown and shows 0:00.
				if (duration != -1) {
					timeText = TimeFormatter.format(duration);
				}
				setTotalTime(timeText);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and the service seeks only when it holds this
					// playlist; the time label follows the thumb either way.
					if (fromUser) {
						if (audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The final button state follows isPlaying.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Places the current playlist in the manager's static slot before sending SAVE, so the service
	 * writes that object to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.action.SAVE", null, this,
				Audio470629_PlaylistManager.class);

		intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", "Audio470629_playlist.json");
		Audio470629_PlaylistManager.setSharedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The task runs on a worker thread and reads the activity's playlist and service fields
	 * directly.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Makes the time text visible again, so stopping on a hidden tick does not leave it hidden.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with playback. For each playlist item with
	 * an entry, a downloaded flag without a file, or with caching disabled, is cleared, and a
	 * DOWNLOADED state without the flag gains the flag if the file exists or drops to NONE. With a
	 * service bound, queued items start downloading when auto-download is on, and the current
	 * item's status tracks streaming, playing or paused. The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio470629 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean any = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService audioCacheService = activity.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean downloadEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isPlaylistMatch = playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist, the comparison target is an empty
					// placeholder item.
					AudioItem currentItem = isPlaylistMatch
							? audioService.getCurrentItem() : AudioItem.empty();
					int entries = playlist.size();
					// Checking isCancelled on each row lets onStop's cancel end the loop early.
					for (int i = 0; i < entries && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (audioCacheService.containsEntry(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(downloadEnabled && activity.cacheFileExists(cacheItem.path))) {
										audioCacheService.setDownloaded(uri, false);
										any = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadEnabled && activity.cacheFileExists(cacheItem.path)) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									any = true;
								}
								// status comes from the cache item read above, before any
								// setStatus call in this pass.
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									// Live streams and non-downloadable items stay queued rather
									// than starting a download.
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										audioCacheService.startDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistMatch || !isCurrentItem)) {
									// No longer current, so mark it stopped.
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									any = true;
								}
							}
							// The current item's status is set even when it has no cache entry.
							if (isPlaylistMatch && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
									any = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									any = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; play statuses are not touched.
					int entries = playlist.size();
					for (int i = 0; i < entries && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.containsEntry(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(downloadEnabled && activity.cacheFileExists(cacheItem.path))) {
										audioCacheService.setDownloaded(uri, false);
										any = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadEnabled && activity.cacheFileExists(cacheItem.path)) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									any = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(any);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and refreshes the list only when the pass changed something and
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object status) {
			boolean any = ((Boolean) status).booleanValue();
			if (!isCancelled() && any && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives playback broadcasts from AudioService and ignores every one unless the service
	 * holds this activity's playlist. STATE_CHANGED drives the buttons, title, progress and blink,
	 * then refreshes the list rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and
	 * ERROR set the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.STATE");
				intent.getIntExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws on a null or
				// unknown value.
				switch (AudioService.PlaybackState.valueOf(status)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stopped player blanks the title unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.cheb.azzdin.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.NOW_PLAYING_TEXT");
				// Example: empty text shows no_track, while non-empty text received when stopped
				// is blanked if the title already holds something other than no_track, matching
				// the Stopped branch.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								status = "";
							}
						}
					}
				}
				setTrackTitle(status);
			} else if ("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.cheb.azzdin.broadcast.ERROR".equals(action)) {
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
			} else if ("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the shared playlist, reapply the
	 * stored modes, pass it through setAsPlaylist, rebuild the list, restart cache sync if bound
	 * and update the indicators; LOADED also saves and refreshes the controls, and EXPANDED stops
	 * the spinner. NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING
	 * status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service is given the new list
				// afterwards only if it had no playlist or one matching the old one.
				boolean syncService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio470629_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setAsPlaylist(playlist);
					refreshPlaylistAdapter();
					if (cacheBound) startCacheSync();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio470629_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setAsPlaylist(playlist);
					refreshPlaylistAdapter();
					if (cacheBound) startCacheSync();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus value; valueOf throws otherwise.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * Row clicks from the adapter; negative positions such as RecyclerView.NO_POSITION are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu in which the group id names the action and the item id carries
	 * the row position, which onContextItemSelected decodes. Group 6 is track info, 1 ringtone
	 * (only with a phone radio), 2 notification sound, 3 alarm sound and 4 share, each subject to
	 * its enabled flag; an invalid row gets no items.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (isPhoneAvailable()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio470629_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen: if the grant now exists and a request is pending,
	 * processing continues with the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setRingtoneAfterPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport and mode buttons. Play, when the service is bound, hands it the playlist and plays
	 * the current row. Previous and next go to the service when it holds this playlist; otherwise
	 * they move only the playlist's current row and refresh the list, without playing. Shuffle
	 * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, row 0 is requested.
				intent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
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

	/**
	 * Dispatches context-menu choices: the item id is the row position and the group id the
	 * action. Group 6 opens the progress dialog, whose preparation starts the info fetch. Groups 1
	 * to 3 need the write-settings grant, then the storage permission, before setAsRingtone. Group
	 * 4 shares the track text. Groups 11 to 19 cover download-and-play, download, cancel, play,
	 * pause, stop, restart from zero and cache deletion; unknown groups go to the superclass, and
	 * handled cases that break reach the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						// The item is stored before showDialog so onPrepareDialog finds it and
						// starts the fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			Intent intent = null;
			switch (groupId) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(REQUEST_RINGTONE_PERMISSION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
						}
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
						}
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
						}
						return true;
					}
					break;
				case 4:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem contextAudioItem = playlist.getItem(position);
							if (contextAudioItem != null) {
								String description = buildTrackDescription(contextAudioItem);
								String intentText;
								if (description.length() != 0) {
									intentText = description;
								} else {
									// Fallback share text built around the app label chosen by
									// themeIndex.
									intentText = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, intentText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.trackType.isLiveStream()) {
							// A fresh request code per call keeps PendingIntent.getService from
							// returning an earlier PendingIntent for an equal intent, which with
							// flags 0 would keep the earlier extras.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.dev.app.cheb.azzdin.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_MANAGER_PREFIX",
									Audio470629_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dev.app.cheb.azzdin.extra.TITLE", title);
							}
							// The wrapped load intent lets whatever handles the play intent reload
							// this playlist from its JSON file by itself.
							Intent loadIntent = Audio470629_PlaylistManager.createLoadIntent(this,
									"Audio470629_playlist.json");
							playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
							// Uses the bound service directly when available, else starts the
							// cache service with a DOWNLOAD intent carrying the same auto-play
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.trackType.isLiveStream()) {
							String url = audioItem.uri;
							if (audioCacheService != null) {
								audioCacheService.startDownload(url);
								return true;
							}
							intent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", url);
							intent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;

				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				case 14:
				case 15:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause and stop apply only to the row that is current in the service's
					// matching playlist; otherwise the case breaks and reaches return true without
					// effect.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 18:
					// Restart from zero: the playing row is sought to 0 and its stored progress
					// reset; another row only has its stored progress reset, which needs the cache
					// service.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
								return true;
							}
							intent = new Intent("com.dev.app.cheb.azzdin.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the screen in order: inflates the music-controls stub, wires the buttons, creates
	 * the list, restores saved dialog and status state, reads AutoPlayTrack on a fresh launch,
	 * then picks the playlist source. If the manager is not busy, an expandable playlist is
	 * requested through a load whose result arrives by broadcast, while a fixed one is built from
	 * the resource arrays and shown at once. If the manager is busy, its broadcast delivers the
	 * playlist later, with the spinner shown while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio470629_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; this call and the rest of the class assume it.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppLabels.getDefaultLabelId(this);
		}

		boolean retrieveTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
			retrieveTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(PREF_HTML_URL);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				retrieveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(PREF_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PREF_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Skipped on recreation so a rotation does not replay the requested track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		if (!Audio470629_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio470629_track_types,
					R.array.Audio470629_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs;
				// A zero age limit is passed when track info is showing or being fetched, a day
				// otherwise.
				if (showingTrackInfo || retrieveTrackInfo) {
					maxAgeMillisecs = 0;
				} else {
					maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				}
				requestPlaylistLoad(maxAgeMillisecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio470629/playlist_899867_532887_470629";
				Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
						R.array.Audio470629_track_files,
						R.array.Audio470629_track_titles,
						R.array.Audio470629_track_descriptions,
						R.array.Audio470629_track_types);
				loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.id = this.getClass().getName();
				playlist = loadedExpander.build();

				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh launch while the manager is busy, expandability is computed here because
			// no saved flags exist.
			if (savedInstanceState == null) {
				needRefreshAction =
						(playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio470629_track_types,
								R.array.Audio470629_track_files));
			}
			if (Audio470629_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) this
				.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill,
	 * and OK or cancel clear showingTrackInfo so it is not restored. Cancelling the progress
	 * dialog cancels the fetch, clears the pending item and removes the dialog so it is rebuilt
	 * next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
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
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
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
	 * Pins share to the toolbar when shareInToolbar is set, and keeps the refresh item only when
	 * needRefreshAction is set. A spinner requested earlier is started here through
	 * progressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInToolbar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata fetch and drops the pending item and the service reference before
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Menu actions. Refresh saves the list position and expands the playlist again. Share prefers
	 * the prepared service's now-playing text plus the URI of a remote item, then the playlist's
	 * current item, then the app label. The shuffle entries apply their mode and still pass the
	 * item to the superclass because handled is set false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackDescription(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		} else {
			return (super.onOptionsItemSelected(item));
		}
	}

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * For the info dialog, fills each section and hides its heading, line and text when empty; the
	 * description scroll offset is applied through post. For the progress dialog it starts the
	 * fetch: live streams use HtmlFetchTask unless the URI last failed, assets use
	 * AssetMetadataTask, and other items UrlMetadataTask. With no pending item the dialog removal
	 * is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String titleText;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText = trackInfoTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					textView.setText(titleText);
				}

				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView detailTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (detailTextView != null) {
						detailTextView.setText(trackInfoArtist);
						detailTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (detailTextView != null) {
						detailTextView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				detailTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (detailTextView != null) {
						detailTextView.setText(trackInfoAlbum);
						detailTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (detailTextView != null) {
						detailTextView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				detailTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (detailTextView != null) {
						detailTextView.setText(trackInfoYear);
						detailTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (detailTextView != null) {
						detailTextView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				detailTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (detailTextView != null) {
						detailTextView.setText(trackInfoShoutcast);
						detailTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (detailTextView != null) {
						detailTextView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				detailTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (detailTextView != null) {
						detailTextView.setText(trackInfoDescription);
						detailTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									// Posted so the scroll runs after the text has been laid out;
									// before layout there is no content height to scroll within.
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (detailTextView != null) {
						detailTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						HtmlFetchTask.ResultListener htmlFetchListener = new HtmlFetchTask.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								if (info != null) {
									showTrackInfo(item, info);
								} else {
									// A null result marks this URI as failed and still shows the
									// dialog with empty status.
									lastBadHtml = item.uri;
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							}

							@Override
							public void onError(String url, int code) {
								lastBadHtml = item.uri;
							}
						};
						HtmlFetchTask metadataHtmlTask = new HtmlFetchTask(htmlFetchListener);
						metadataTask = metadataHtmlTask;
						metadataHtmlTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackItem = item;
				TrackInfoCallback metadataListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo metadata) {
						// State is cleared here and the dialog work is posted to the main Handler;
						// a null result falls back to the item's own title, artist, album and
						// year.
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = metadata != null ? metadata.title : item.title;
								trackInfoArtist = metadata != null ? metadata.artist : item.artist;
								trackInfoAlbum = metadata != null ? metadata.album : item.album;
								trackInfoYear = metadata != null ? metadata.year : item.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask metadataAssetTask = new AssetMetadataTask(metadataListener);
					metadataTask = metadataAssetTask;
					try {
						String partialPath = item.uri;
						String subFolder = playlist != null ? playlist.folder : null;
						String fullPath;
						// Example: folder F and uri song.mp3 give F/song.mp3; a null or empty
						// folder leaves the uri unchanged.
						if (subFolder != null && !"".equals(subFolder)) {
							fullPath = subFolder + "/" + partialPath;
						} else {
							fullPath = partialPath;
						}
						// openFd throws IOException for an absent asset or one stored compressed;
						// the catch then shows the item's stored fields.
						metadataAssetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = item.title;
									trackInfoArtist = item.artist;
									trackInfoAlbum = item.album;
									trackInfoYear = item.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				UrlMetadataTask metadataGetter = new UrlMetadataTask(metadataListener);
				metadataTask = metadataGetter;
				metadataGetter.execute(new String[] { item.uri });
				return;
			}
			if (handler != null) handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_on;
				switch (shuffleMode) {
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
						itemId = R.id.shuffle_mode_on;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) subItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted permission sets the sound for the pending row; a denial or an empty result, which
	 * the system gives when the request is interrupted, does nothing. The pending request is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning to an expandable playlist: an EXPANDED status expands again, SAVED reloads with a
	 * one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio470629_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Captures the live scroll offset of the info dialog before saving, then writes each
	 * restorable field, nulls included, under the keys read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(PREF_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(PREF_HTML_URL, lastBadHtml);
		savedInstanceState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(PREF_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		savedInstanceState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PREF_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(PREF_STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services, with serviceStarting blocking a second playback bind until onStop, and
	 * stores the cache bind result directly as cacheBound. Receivers for playback, ringtone and
	 * playlist-manager broadcasts are registered with the local manager and removed in onStop. The
	 * final refresh shows the idle state until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true; // Until onServiceConnected() is called.
			Intent intent = new Intent(
					"com.dev.app.cheb.azzdin.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.cheb.azzdin.Audio470629.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels cache sync,
	 * unbinds a bound or still-binding playback service and the cache service, unregisters the
	 * receivers, and resets the blink and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio470629_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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
		stopTitleBlink();
		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A toolbar colour of -1 leaves the controls background alone; the content colour goes to
	 * applyToolbarTheme, where -1 means resolve it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int contentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(contentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override // AndromoActivity
	protected void setContentView() {
		// Loads the audio_main layout; onCreate then finds the music-controls stub and the
		// recycler in it.
		setContentView(R.layout.audio_main);
	}
}
