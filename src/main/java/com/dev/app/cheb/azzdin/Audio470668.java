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

public class Audio470668 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * The cache file names are handed to the cache service each time it connects.
	 */
	private static final String AUDIOCACHE_FILENAME = "audio_cache.dat";
	private static final String LOCAL_AUDIOCACHE_FILENAME = "Audio470668_cache.dat";
	private static final String PLAYLIST_FOLDER = "Audio470668/playlist_899867_532887_470668";
	/**
	 * The same file name is used for load, save, expand and the load intent given to the player.
	 * All of them must agree.
	 */
	private static final String PLAYLIST_FILENAME = "Audio470668_playlist.json";
	private static boolean enabled = true;
	private static AndromoActivity.NavigationHelper parentReachability;
	static {
		parentReachability = new AndromoActivity.NavigationHelper();
	}

	private int toolbarColor;
	private String statusText;
	private AudioService service;
	private AudioServiceReceiver serviceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View infoView;
	int infoScroll;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	AudioItem trackItem;
	TrackInfoTask infoTask;
	volatile String lastWhole7Html;
	private boolean needPlaylist;
	private boolean startPlayback;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgress;
	private boolean needRefresh;
	boolean showingInfo;
	private Playlist playlist;
	private AudioCacheApi pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves the app name resource used as the share fallback.
	 */
	int fallbackTitleId = -1;
	/**
	 * -1 means no ringtone request is waiting for a permission.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private boolean ringtone = true;
	private boolean notification = true;
	private boolean alarm = true;
	private boolean share = true;
	private boolean shareInMenu = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent, or -1. It is consumed when the playlist view or the
	 * service connection first sees a service.
	 */
	private int playTrackId = -1;

	/**
	* Define the service connection used to bind to the player service to
	* perform behaviors on same.
	*/
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance is taken from the binder's serviceReference. serviceBound must be set
			// here so that onStop only unbinds a connection that exists.
			service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// track the fact that we've successfully connected and bound the
			// service so we don't wind up calling unbindService in onStop()
			// without this service bound
			serviceBound = true;
			refreshPlayerControls();
			// Reconnecting to a paused player restores the blinking time display that the Paused
			// broadcast would have started.
			if ((service != null) && isPlaylistPlaying()
					&& (service.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}   // end if()
			// When the service already holds this same playlist, the activity adopts the service's
			// instance. The list then shows the service's current index and state. A non-empty
			// playlist belonging to another screen is left in the service untouched. Only an empty
			// or absent one is replaced with ours.
			if ((playlist != null) && (service != null)) {
				Playlist servicePlaylist = service.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// startIndex 0 and setAutoPlay(false) keep binding or handing over a
						// playlist from starting playback by itself. Playback starts only through
						// playTrackAt or a play action.
						service.startIndex = 0;
						service.setAutoPlay(false);
						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if (a != null) {
							a.setPlaylist(servicePlaylist);
						}   // end if()
					}   // end if()
				} else {
					service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
				}   // end if()
				// A track requested by the launching intent ("AutoPlayTrack") takes priority over
				// startPlayback. Both are cleared so that a later reconnect does not start the
				// track again.
				if (playTrackId >= 0) {
					playTrackAt(playTrackId);
					playTrackId = -1;
					startPlayback = false;
				} else if (startPlayback) {
					playTrackAt(0);
					startPlayback = false;
				}   // end if()
			}   // end if()
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};   // end ServiceConnection()

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// The cache file names are set on every connect, before any cache call from this
			// activity.
			cacheServiceBound = true;
			cacheService.changeFile(AUDIOCACHE_FILENAME);
			cacheService.mergeCache(LOCAL_AUDIOCACHE_FILENAME);
			startCacheSync();
		}   // end onServiceConnected()

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// A pending cache task is dropped with the lost connection.
			pendingTask = null;
			cacheService = null;
		}   // end onServiceDisconnected()
	};   // end ServiceConnection()

	/**
	* Blinks the current time view by flipping it on and off.
	*/
	private BlinkTimer blinkHandler = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					// blinkVisible is applied and then flipped. Because it starts false, the first
					// tick hides the time. stopBlinking makes it visible again.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}   // end if()
				}
			});   // end BlinkTimer

	/**
	* Updates the seek bar and current time and re-posts itself every second
	* while the player is playing.
	*/
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself only while the service reports playing, so the loop ends on pause or
			// stop without being removed explicitly.
			if (service != null) {
				if (seekBar != null) {
					int position = service.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}   // end if()
					if (service.isPlaying()) {
						seekBar.postDelayed(Audio470668.this.progressUpdater, 1000L);
					}   // end if()
				}   // end if()
			}   // end if()
		}
	};

	/*
	* <p>
	* Return a new string based on a track's metadata.
	* </p>
	* @param    item    the track
	* @return           the metadata-based string
	*/
	private String describeNowPlaying(AudioItem item) {
		// Title plus any non-empty album, artist and year, comma separated in brackets. For
		// example title "Song", album "A", artist "B" gives "Song (A, B)". The uri is appended
		// after a space when the item should share it. With no title the uri alone is used. The
		// result is always wrapped in the listening_to string.
		String metadata = "";
		if(item != null) {
	    String title = item.title;
	    if((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean added = false;
				if((album != null) && (album.length() > 0)) {
					added = true;
				}
				if((artist != null) && (artist.length() > 0)) {
					added = true;
				}
				if((year != null) && (year.length() > 0)) {
					added = true;
				}
				if(added) {
					added = false;
					title += " (";
					if((album != null) && (album.length() > 0)) {
						added = true;
						title += album;
					}
					if((artist != null) && (artist.length() > 0)) {
						if(added) {
							title += ", ";
						}
						added = true;
						title += artist;
					}
					if((year != null) && (year.length() > 0)) {
						if(added) {
							title += ", ";
						}
						added = true;
						title += year;
					}
					title += ")";
				}
				metadata = title;
				if(item.isRemote()) {
					if(metadata.length() > 0) {
						metadata += " ";
					}
					metadata += item.uri;
				}
	    } else {
				String uri = item.uri;
	    	if((uri != null) && (uri.length() > 0)) {
	    		metadata = item.uri;
	    	}
	    }
		}
		return getString(R.string.listening_to, metadata);
	}

	/*
	* <p>
	* Call from the needed SetRingtone method to check for permissions and then
	* ask or set directly as necessary.
	* </p>
	* @param    requestCode     the permission request code to use if necessary
	* @param    index           the track index of the item to use
	*/
	private void setRingtoneWithPermission(int requestCode, int index) {
	  // The pending code and index are stored before any asynchronous path. The rationale dialog,
	  // the permission callback and onActivityResult read them back later. Every path that
	  // finishes or is refused resets both to -1.
	  pendingRequestCode = requestCode;
	  pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
		  // When a rationale should be shown, the request goes through the dialog. Otherwise it is
		  // made directly with the same request code.
		  if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The dialog sends the stored pendingRequestCode rather than the
								// argument, so onRequestPermissionsResult sees the same code.
								ActivityCompat.requestPermissions(Audio470668.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}   // end switch()
					}   // end onClick()
				},  // end OnClickListener
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}   // end onCancel()
            });   // end OnCancelListener()
			return;
		  }   // end if()
		  ActivityCompat.requestPermissions(this,
              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
              requestCode);
		  return;
        }   // end if()
        // Codes 1, 2 and 3 are the context menu group ids for ringtone, notification and alarm.
        // Any other code sets nothing but still clears the pending state.
        switch(requestCode) {
			case 1:
				setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}   // end switch()
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}   // end setRingtoneWithPermission()

	/**
	* <p>
	* Ask the playlist manager to load the playlist from the saved state file.
	* </p>
	* @param    maxAge      the maximum age of the saved playlist in milliseconds
	*/
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.action.LOAD", null, this,
				Audio470668_PlaylistManager.class);
		serviceIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      	startService(serviceIntent);
	}   // end loadPlaylist()

	/**
	* <p>
	* Fill in the fields shown in the track info dialog.
	* </p>
	* @param    item    the track
	* @param    info    the stream metadata, if any
	*/
	private void setTrackInfo(AudioItem item, ShoutcastInfo info, TrackInfo tags) {
		String shoutcast;
		// ShoutcastInfo.empty() is compared by identity and means no stream metadata. With
		// metadata, the song title goes under the track title after a blank line, followed by the
		// status, listener counts and bitrate.
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String separator = System.getProperty("line.separator");
			infoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			infoTitle = item.title;
			shoutcast = "";
		}   // end if()
		infoShoutcast = shoutcast;
		// Artist, album and year come from a file's tags. Otherwise they are cleared, so the info
		// dialog hides those rows.
		infoArtist = (tags != null) ? tags.artist : "";
		infoAlbum = (tags != null) ? tags.album : "";
		infoYear = (tags != null) ? tags.year : "";
		infoDescription = item.description;
	}   // end setTrackInfo()

	/**
	* <p>
	* Replace the progress dialog with the track info dialog.
	* </p>
	* @param    item    the track
	* @param    info    the stream metadata, if any
	*/
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
		// The fetch state is cleared at once so a later onSaveInstanceState no longer saves a
		// pending fetch.
		infoTask = null;
		trackItem = null;
		if (handler != null) {
			// The dialog swap is posted to the handler, which was created with the activity, so it
			// runs on the main thread. showingInfo must be set before showDialog(2), because
			// onPrepareDialog fills the views only while it is true.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info, tags);
					infoScroll = 0;
					showingInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}   // end if()
	}   // end showTrackInfo()

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int colorId;
			switch(mode) {
				// Shuffle on keeps the current drawable and only tints it with the accent colour.
				case SHUFFLE:
					colorId = accentColor;
					break;
				case SEQUENTIAL:
				default:
					colorId = tintColor;
					button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					break;
			}   // end switch()
			button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}   // end if()
	}   // end updateShuffleIcon()

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// The activity's playlist is reshuffled. The service's playlist is reshuffled only when
		// its order differs from ours, so a shared instance is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}   // end if()
		}   // end if()
		Playlist servicePlaylist = null;
		if (service != null) {
			servicePlaylist = service.getPlaylist();
		}   // end if()
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}   // end if()
			}   // end if()
		}   // end if()
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, which getShuffleModeSetting reads back. commit()
				// writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}   // end if()
		}   // end if()
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}   // end if()
	}   // end setShuffleMode()

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			int colorId;
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					colorId = tintColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					colorId = accentColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorId = accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					colorId = tintColor;
					break;
			}   // end switch()
			button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}   // end if()
	}   // end updateRepeatIcon()

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (service != null) {
			service.setRepeatMode(mode);
		}	// end if()
		if (playlist != null) {
			playlist.repeatMode = mode;
		}   // end if()
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under REPEAT_MODE, which getRepeatModeSetting reads back.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}   // end if()
		}   // end if()
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}   // end if()
	}   // end setRepeatMode()

	/**
	 * Callers' listeners switch on the which argument. Any button other than positive, or a
	 * cancel, clears the pending request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}   // end showPermissionDialog()

	/**
	* <p>
	* Show the pause button while this playlist is playing, the play button
	* otherwise.
	* </p>
	* @param    playing     whether the player is playing
	*/
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service holds this playlist. Exactly one of the
		// two buttons is visible.
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}   // end if()
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}   // end if()
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}   // end if()
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}   // end if()
	}   // end updatePlayPauseButtons()

	private boolean isCachedFileAvailable(String localFile) {
		// False when the cache service is not connected or the name is null or empty. Otherwise
		// true only if the local file exists.
		AudioCacheService service = cacheService;
		return (service != null) && (localFile != null) && (localFile.length() > 0)
				&& new File(service.getCachePath(localFile)).exists();
	}   // end isCachedFileAvailable()

	private boolean hasNewHtml(String uri) {
		// A null uri always gives false. Otherwise true when the uri differs from lastWhole7Html.
		return (uri != null) && !uri.equals(lastWhole7Html);
	}   // end hasNewHtml()

	/**
	* <p>
	* Ask the user to allow this app to modify the system settings.
	* </p>
	* @param    requestCode     the pending permission request code
	* @param    index           the track index of the item to use
	*/
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen where the user grants write-settings access
							// for this package. The result comes back in onActivityResult with
							// code 50.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dev.app.cheb.azzdin"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}   // end switch()
				}   // end onClick()
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}   // end onCancel()
			});
	}   // end requestWriteSettingsPermission()

	/**
	* <p>
	* Hand a newly loaded playlist to the audio service, keeping the track
	* the service is currently on.
	* </p>
	* @param    newPlaylist     the new playlist
	*/
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service, trying to keep the service on the track it
		// is already playing. If the service currently holds some other playlist, it returns early
		// and the service keeps that playlist.
		if ((service != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.ensureInitialized() runs before any comparison, so the checks below see the
				// synced state.
				Playlist.ensureInitialized();
				if (!servicePlaylist.sameAs((Object) playlist)) {
					// The service is playing a different playlist, so the new one must not replace
					// it.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}   // end if()
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when the item at that index is the
					// one actually playing. Otherwise the playing item is looked up in the new
					// playlist, first as an equal item and then by uri. With no current item the
					// index is -1, and the current index of the new playlist is left unchanged.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
						AudioItem current = service.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}   // end if()
						} else {
							index = -1;
						}   // end if()
					}   // end if()
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}   // end if()
				}   // end if()
				// The new playlist takes over the service's playback state, so the list shows
				// play/pause correctly right after a reload.
				newPlaylist.playbackState = service.getPlaybackState();
			}   // end if()
			service.setPlaylist(newPlaylist);
			service.startIndex = 0;
		}   // end if()
	}   // end applyPlaylistToService()

	/**
	* <p>
	* Abstract out showing a toast with the specified message.
	* </p>
	* <p>
	* If a toast is already showing, the new one will replace it.
	* </p>
	* @param    message     the message to place in the toast
	*/
	private void showToast(String message) {
		// A single Toast is reused, so a new message replaces the one showing instead of queueing
		// behind it.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}   // end if()
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}   // end if()
		}   // end if()
	}   // end showToast()

	private void applyColorTheme(int textColor) {
		// -1 means no colour was supplied: accentColor comes from the toolbar theme's primary text
		// colour, and stays unchanged if the theme attribute is missing. tintColor is derived from
		// accentColor, so accentColor must be set first.
		if(textColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				textColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				accentColor = textColor;
			}   // end if()
		} else {
			accentColor = textColor;
		}   // end if()
		tintColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
		}   // end if()
		ImageView actionView = (ImageView)findViewById(R.id.play);
		if(actionView != null) {
			actionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}   // end if()
		actionView = (ImageView)findViewById(R.id.pause);
		if(actionView != null) {
			actionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}   // end if()
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}   // end if()
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}   // end if()
		actionView = (ImageView)findViewById(R.id.prev);
		if(actionView != null) {
			actionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}   // end if()
		actionView = (ImageView)findViewById(R.id.next);
		if(actionView != null) {
			actionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}   // end if()
		// Shuffle and repeat use the weaker tint colour. updateShuffleIcon and updateRepeatIcon
		// switch them to the accent colour when a mode is on.
		actionView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(actionView != null) {
			actionView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}   // end if()
		actionView = (ImageView)findViewById(R.id.indicator_repeat);
		if(actionView != null) {
			actionView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}   // end if()
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(accentColor);
		}   // end if()
	}   // end applyColorTheme()

	/**
	* <p>
	* Start the service that sets a track as ringtone, notification or alarm
	* sound.
	* </p>
	* @param    index   the track index of the item to use
	* @param    type    the ringtone type
	*/
	private void setRingtoneFromItem(int index, int type) {
		// Checked in order: external storage, playlist, valid index, not a live stream, and
		// telephony for the ringtone type only. Each failure shows a long toast and sends nothing
		// to the service.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}   // end if()
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}   // end if()
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}   // end if()
					// The item, the playlist folder and the ringtone type travel to
					// SetRingtoneService. Its result comes back as a broadcast handled by
					// SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}   // end if()
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}   // end if()
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}   // end if()
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}   // end setRingtoneFromItem()

	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	* <p>
	* Make the specified track current and ask the audio service to play it.
	* </p>
	* @param    index   the track index
	*/
	private void playTrackAt(int index) {
		// The current index is set even when no item exists at that index or there is no service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}   // end if()
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (service != null)) {
			service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setAutoPlay(false);
			Intent serviceIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
			serviceIntent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing the cached title view makes the next setTrackTitleText look it up again.
			trackTitleView = null;
			// If not yet bound, bind with the same intent. onServiceConnected then refreshes the
			// controls, so the refresh below is skipped.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}   // end if()
			refreshPlayerControls();
		}   // end if()
	}   // end playTrackAt()

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	/**
	* <p>
	* Return a String description for the specified ringtone type.
	* </p>
	* @param    type    the ringtone type
	* @return           the string description of that ringtone type
	*/
	private String getRingtoneTypeName(int type) {
		int resId;
		switch(type) {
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
				// Only the three RingtoneManager types have names. Every caller here passes one of
				// them.
				throw new IllegalArgumentException("Invalid type: " + type);
		}   // end switch()
		return getString(resId);
	}   // end getRingtoneTypeName()

	private void setTrackTitleText(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	* <p>
	* Ask the playlist manager to expand the playlist from the track resources.
	* </p>
	*/
	private void expandPlaylist() {
		// Runs asynchronously. The manager reports back with PLAYLIST_EXPANDED or an ERROR
		// broadcast, which stop the spinner.
		Intent serviceIntent = new Intent("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio470668_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = PLAYLIST_FOLDER;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.id = getClass().getName();
		// The empty playlist carrying folder, modes and id is registered with the manager before
		// the service starts, so the expansion fills it in.
		Audio470668_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio470668_track_files);
		serviceIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio470668_track_titles);
		serviceIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio470668_track_descriptions);
		serviceIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio470668_track_types);
		serviceIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}   // end expandPlaylist()

	private void refreshPlaylistView() {
		RecyclerView.Adapter adapter;
		if(recyclerView == null) {
			return;
		}   // end if()
		// The adapter is created once. Later reloads only hand it the new playlist.
		if(recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio470668);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if(adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}   // end if()
		}   // end if()
		int listIndex = 0;
		// listIndex is the row saved by savePlaylistState in this activity's private preferences.
		// It restores the scroll position after a reload.
		SharedPreferences settings = getPreferences(0);
		if(settings != null) {
			listIndex = settings.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}   // end if()
		}   // end if()
		// Auto-start runs only when the service is stopped, or paused on a different playlist. A
		// service already playing something, or paused on this playlist, is not interrupted.
		// playTrackId is consumed either way.
		if((playlist != null) && (service != null)) {
			if(playTrackId >= 0) {
				boolean autoStart = false;
				boolean restart;
				restart = playlist.matches(service.getPlaylist());
				if(service.isStopped()) {
					autoStart = true;
				} else if(service.isPaused() && !restart) {
					autoStart = true;
				}
				if(autoStart) {
					playTrackAt(playTrackId);
				}   // end if()
				playTrackId = -1;
			} else if(!startPlayback) {
				return;
			} else {
				boolean autoStart = false;
				boolean restart;
				restart = playlist.matches(service.getPlaylist());
				if(service.isStopped()) {
					autoStart = true;
				} else if(service.isPaused() && !restart) {
					autoStart = true;
				}   // end if()
				if(autoStart) {
					playTrackAt(0);
				}   // end if()
			}   // end if()
			startPlayback = false;
		}   // end if()
	}   // end refreshPlaylistView()

	private SharedPreferences getAppPreferences() {
		// Shuffle and repeat settings live in these shared preferences. The list position and
		// player state go to this activity's own preferences.
		return getSharedPreferences("com.dev.app.cheb.azzdin.AudioActivity", 0);
	}   // end getAppPreferences()

	private Playlist.RepeatMode getRepeatModeSetting() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String repeatName = prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}   // end if()
		// Only reached when there are no preferences, because the stored value defaults to OFF.
		// Falls back to the playlist, then the service, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (service != null) {
				repeatMode = service.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}   // end if()
		}   // end if()
		return repeatMode;
	}   // end getRepeatModeSetting()

	private Playlist.ShuffleMode getShuffleModeSetting() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String shuffleName = prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}   // end if()
		// Only reached when there are no preferences. Falls back to the playlist, then the
		// service, then SEQUENTIAL.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (service != null) {
				shuffleMode = service.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}   // end if()
		}   // end if()
		return shuffleMode;
	}   // end getShuffleModeSetting()

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved. When no row is fully visible (-1), 0 is
			// stored.
			int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (startIndex == -1) {
				startIndex = 0;
			}   // end if()
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", startIndex);
					// Player state and current track are saved only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}   // end if()
					editor.commit();
				}   // end if()
			}   // end if()
		}   // end if()
	}   // end savePlaylistState()

	/**
	 * True when the service holds this playlist, whether or not audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = false;
		if ((service != null) && (playlist != null)) {
			if (playlist.matches(service.getPlaylist())) {
				playing = true;
			}   // end if()
		}   // end if()
		return playing;
	}   // end isPlaylistPlaying()

	private boolean canWriteSettings() {
		boolean writeSettingsPermission = true;
		// Before Android M, writing system settings needs no runtime grant, so this is always true
		// there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettingsPermission = Settings.System.canWrite(this);
		}   // end if()
		return writeSettingsPermission;
	}   // end canWriteSettings()

	private boolean hasTelephony() {
		// Telephony is assumed when the telephony service is unavailable. Only PHONE_TYPE_NONE
		// counts as no phone.
		boolean phone = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephony != null) {
			int phoneType = telephony.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				phone = false;
			}   // end if()
		}   // end if()
		return phone;
	}   // end hasTelephony()

	/*
	* <p>
	* Cause the refresh action to show progress, or remember to do so once the
	* menu item exists.
	* </p>
	*/
	private void startRefreshAnimation() {
		// If the menu has not been created yet, startProgress records the request, and
		// onCreateOptionsMenu starts the animation once the refresh item exists.
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		} else {
			pending = true;
		}   // end if()
		startProgress = pending;
	}   // end startRefreshAnimation()

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}   // end if()
		if (seekBar != null) {
			seekBar.setProgress(0);
		}   // end if()
		setCurrentTimeText("0:00");
	}   // end resetSeekBar()

	/*
	* <p>
	* Cause the refresh action to stop showing progress.
	* </p>
	*/
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}   // end if()
		// The pending flag is cleared even when there is no menu item, so a later menu creation
		// does not restart the spinner.
		startProgress = false;
	}   // end stopRefreshAnimation()

	/**
	* <p>
	* Update the seek bar, times, track title and play/pause buttons from the
	* audio service. While playing, the progress updater re-runs every second.
	* </p>
	*/
	private void refreshPlayerControls() {
		// The seek bar is looked up on every call because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Active controls require the service to hold this playlist. Otherwise everything is
			// reset to the idle "no track" display and blinking stops.
			if ((service != null) && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (service.isPrepared()) {
					seekBar.setMax(service.getDuration());
					// The service's now-playing text replaces the title only when no title is
					// shown yet or the title is the "no track" placeholder. This keeps error text
					// and the restored status.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(service.getNowPlayingText());
					}   // end if()
					int position = service.getPosition();
					String text;
					// A position of -1 means the position is unknown and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}   // end if()
					setCurrentTimeText(text);
					int duration = service.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}   // end if()
				} else {
					seekBar.setProgress(0);
				}   // end if()
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is in the service.
						// Programmatic progress updates do not seek.
						if (fromUser && (service != null)) {
							if (isPlaylistPlaying()) {
								service.seekTo(progress);
							}   // end if()
							setCurrentTimeText(TimeFormatter.format(progress));
						}   // end if()
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(service.isPlaying());
				return;
			}   // end if()
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}   // end if()
		}   // end if()
	}   // end refreshPlayerControls()

	private void savePlaylistToFile() {
		// start the service that implements the playlist manager
		Intent serviceIntent = new Intent("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.action.SAVE", null, this,
				Audio470668_PlaylistManager.class);
		serviceIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves whatever playlist is registered as current, so this must be set before
		// the service is started.
		Audio470668_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(serviceIntent);
	}   // end savePlaylistToFile()

	private void startCacheSync() {
		if (cacheServiceBound) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}   // end if()
	}   // end startCacheSync()

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}   // end if()
	}   // end startBlinking()

	private void stopBlinking() {
		// Blinking is stopped only once the time view exists, so that the view is never left
		// invisible.
		if ((blinkHandler != null) && (currentTimeView != null)) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}   // end if()
	}   // end stopBlinking()

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleModeSetting());
		updateRepeatIcon(getRepeatModeSetting());
	}   // end updateModeIcons()

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's "no position" (-1), are ignored.
		if (position < 0) {
			return;
		}   // end if()
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}   // end onItemClick()

	/**
	* <p>
	* Create the context menu that pops up when the user long clicks on an item
	* in the list view.
	* </p>
	* @param    contextMenu     the context menu to create into
	* @param    adapterInfo     the index of the item in the list view
	*/
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int adapterInfo) {
		if((playlist != null) && playlist.isValidIndex(adapterInfo)) {
			AudioItem item = playlist.getItem(adapterInfo);
			if(item != null) {
				contextMenu.setHeaderTitle(item.title);
				// The group ids added here (1 to 4 and 6) are what onContextItemSelected switches
				// on. The item id carries the track index.
				contextMenu.add(6, adapterInfo, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}   // end if()
			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setRingtoneFromItem.
			if(ringtone && hasTelephony()) {
				contextMenu.add(1, adapterInfo, 0, R.string.audio_context_menu_ringtone);
			}   // end if()
			if(notification) {
				contextMenu.add(2, adapterInfo, 0, R.string.audio_context_menu_notification_sound);
			}   // end if()
			if(alarm) {
				contextMenu.add(3, adapterInfo, 0, R.string.audio_context_menu_alarm_sound);
			}   // end if()
			if(share) {
				contextMenu.add(4, adapterInfo, 0, R.string.audio_context_menu_share);
			}   // end if()
		}   // end if()
	}   // end onCreateItemContextMenu()

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio470668_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	* <p>
	* Return an array of the parent class names.
	* </p>
	* @return      String array of parent class names
	*/
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	* @return      whether or not the parent or grandparent is reachable
	*/
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	/**
	* <p>
	* Override this method to indicate whether the toolbar is enabled in the
	* app.
	* </p>
	* @return      whether or not the toolbar is enabled
	*/
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	* <p>
	* Called when returning info various activities we might have.
	* </p>
	* @param    requestCode the request code to identify the specific activity
	* @param    resultCode  whether back button was pushed or not
	* @param    data        any data from the activity
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the system write-settings screen. If the permission is now
		// granted and a request is pending, the ringtone flow resumes at the storage permission
		// step.
		if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }   // end if()
		}   // end if()
		super.onActivityResult(requestCode, resultCode, data);
	}   // end onActivityResult()

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	* <p>
	* Handle a click on the play button, pause button, etc.
	* </p>
	* <p>
	* Play, pause, stop, previous and next are sent to the audio service as
	* actions; shuffle and repeat switch to the next mode.
	* </p>
	* @param    view        the view that was clicked
	*/
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service and starts at the playlist's current
				// index, or at 0 when there is no playlist.
				if (service != null) {
					service.setPlaylist(playlist);
					service.startIndex = 0;
					Intent serviceIntent = new Intent(
							service.getPlayAction(), null, this, service.getClass());
					serviceIntent.putExtra(
							"com.dev.app.cheb.azzdin.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra(
							"com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}   // end if()
			} else if (id == R.id.pause) {
				if (service != null) {
					Intent serviceIntent = new Intent(
							service.getPauseAction(), null, this, service.getClass());
					startService(serviceIntent);
				}   // end if()
			} else if (id == R.id.stop) {
				if (service != null) {
					Intent serviceIntent = new Intent(
							service.getStopAction(), null, this, service.getClass());
					startService(serviceIntent);
				}   // end if()
			} else if (id == R.id.prev) {
				// With the service on this playlist, previous and next go to the player. Otherwise
				// only the list's current index moves.
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(
							service.getPreviousAction(), null, this, service.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}   // end if()
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}   // end if()
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent(
							service.getNextAction(), null, this, service.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}   // end if()
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}   // end if()
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleModeSetting();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored setting
				// rather than the playlist.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}   // end if()
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatModeSetting();
				// Each click moves to the next repeat mode in the cycle OFF, ONE_TRACK,
				// ALL_TRACKS, then back to OFF.
				switch(mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}   // end switch()
			}   // end if()
		}   // end if()
	}   // end onClick()

	/**
	* <p>
	* Handle a context menu event.
	* </p>
	* <p>
	* When the users holds down on an item in the list, this event is called.
	* The individual elements we added onto the menu are grouped by type so we
	* don't have to know anything about them here.
	* </p>
	* @param    item    the menu item the user selected
	* @return           whether we handled the menu item or not
	*/
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Items without an id are not ours and go to the superclass. For our items the id is the
		// track index.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}   // end if()
		int groupId = item.getGroupId();
		switch(groupId) {
			// Groups 1 to 3 double as the permission request codes that setRingtoneWithPermission
			// maps to ringtone, notification and alarm. The write-settings permission is obtained
			// first, then storage.
			case 1:
				if(ringtone) {
				    if(canWriteSettings()) {
				        setRingtoneWithPermission(1, id);
				    } else {
				        requestWriteSettingsPermission(1, id);
				    }
				}   // end if()
				break;
			case 2:
				if(notification) {
				    if(canWriteSettings()) {
				        setRingtoneWithPermission(2, id);
				    } else {
				        requestWriteSettingsPermission(2, id);
				    }
				}   // end if()
				break;
			case 3:
				if(alarm) {
				    if(canWriteSettings()) {
				        setRingtoneWithPermission(3, id);
				    } else {
				        requestWriteSettingsPermission(3, id);
				    }
				}   // end if()
				break;
			case 4:
				if(share) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							String message = describeNowPlaying(track);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppLabels.getLabel(this, fallbackTitleId));
							}   // end if()
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}   // end if()
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}   // end if()
					if (intent != null) {
						startActivity(intent);
					}   // end if()
				}   // end if()
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						track.trackType.isLiveStream();
						trackItem = track;
						showDialog(3);
					}   // end if()
				}   // end if()
				break;
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream()) {
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.dev.app.cheb.azzdin.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.cheb.azzdin.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_ID", currentPlaylist.id);
						}   // end if()
						playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_MANAGER_PREFIX",
								Audio470668_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.dev.app.cheb.azzdin.extra.TITLE", title);
						}   // end if()
						// The playlist load intent is passed along so the service can load this
						// playlist from PLAYLIST_FILENAME.
						Intent loadIntent = Audio470668_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Each PendingIntent gets a fresh request code from IdGenerator. The
						// system ignores extras when it compares PendingIntents, so reusing a code
						// with the same action could return an earlier intent carrying the wrong
						// track.
						PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingPlay == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}   // end if()
						// A bound cache service is called directly. Without one, the same request
						// goes out as a DOWNLOAD intent that starts the cache service.
						if (cacheService != null) {
							cacheService.download(track.uri, false, true, pendingPlay);
						} else {
							Intent serviceIntent = new Intent(
								"com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class
							);
							serviceIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(serviceIntent);
						}   // end if()
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}   // end if()
				}   // end if()
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if ((track != null) && track.isDownloadable() && !track.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(track.uri);
						} else {
							final Intent serviceIntent = new Intent(
								"com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class
							);
							serviceIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", track.uri);
							serviceIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}   // end if()
					}   // end if()
				}   // end if()
				break;
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}   // end if()
				}   // end if()
				break;
			case 14:
			case 15:
				playTrackAt(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service is playing.
				if((service != null) && (playlist != null)
						&& playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(id)) {
					service.startIndex = 0;
					service.setAutoPlay(false);
					Intent serviceIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(serviceIntent);
				}   // end if()
				break;
			case 17:
				if((service != null) && (playlist != null)
						&& playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(id)) {
					service.startIndex = 0;
					service.setAutoPlay(false);
					Intent serviceIntent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(serviceIntent);
				}   // end if()
				break;
			case 18:
				if((service != null) && (playlist != null)) {
					boolean handled = false;
					// Rewinding resets both the player position (when this is the current track)
					// and the position stored in the cache. The list is redrawn only if one of
					// them was reset.
					if(playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(id)) {
						service.startIndex = 0;
						service.setAutoPlay(false);
						service.seekTo(0);
						if(cacheService != null) {
							cacheService.setProgress2(playlist.getUri(id), 0);
						}
						handled = true;
					} else if(cacheService != null) {
						cacheService.setProgress2(playlist.getUri(id), 0);
						handled = true;
					}   // end if()
					if(handled) {
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if(a != null) {
							a.notifyDataSetChanged();
						}   // end if()
					}   // end if()
				}   // end if()
				break;
			case 19:
				if (playlist != null) {
					final AudioItem track = playlist.getItem(id);
					if (track != null) {
						if(cacheService != null) {
							cacheService.deleteCache(track.uri);
						} else {
							final Intent serviceIntent = new Intent(
								"com.dev.app.cheb.azzdin.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class
							);
							serviceIntent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", track.uri);
							startService(serviceIntent);
						}   // end if()
					}   // end if()
				}   // end if()
				break;
			default:
				return super.onContextItemSelected(item);
		}   // end switch()
		return true;
	}   // end onContextItemSelected()

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view is set by the superclass, so the views below exist when they are looked
		// up.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio470668_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep their own layout id.
			// onToolbarSwatchReady looks them up by R.id.music_controls.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}   // end if()
		}   // end if()
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}   // end if()
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}   // end if()
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}   // end if()
		button = (ImageButton)findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}   // end if()
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}   // end if()
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}   // end if()
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackTitleId == -1) {
			fallbackTitleId = AppLabels.getDefaultLabelId(this);
		}   // end if()
		boolean retrieving;
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// retrieving is true when the info dialog was showing or a track info fetch was in
			// progress. Either way the playlist is loaded without an age limit.
			retrieving = showingInfo;
			lastWhole7Html = savedInstanceState.getString("LastBad7Html");
			trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackItem != null) {
				retrieving = true;
			}   // end if()
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}   // end if()
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			needPlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			retrieving = false;
		}   // end if()
		// get the optional starting track for later
		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null) {
			playTrackId = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}   // end if()
		startPlayback = false;
		// While the manager is already loading or expanding, no new request is made. The result
		// arrives through the receiver registered in onStart.
		if (!Audio470668_PlaylistManager.isLoadingOrExpanding(this)) {
			needPlaylist = Playlist.isExpandable(
					this, R.array.Audio470668_track_types, R.array.Audio470668_track_files);
			if (needPlaylist) {
				needRefresh = true;
				// On a fresh start a saved playlist up to a day old is accepted. 0 is passed
				// instead when the track info dialog was showing or being fetched.
				loadPlaylist(!showingInfo && !retrieving ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Playlists that do not need expanding are built straight from the track resource
				// arrays.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander loaded = builder.withResources(
						this,
						R.array.Audio470668_track_files,
						R.array.Audio470668_track_titles,
						R.array.Audio470668_track_descriptions,
						R.array.Audio470668_track_types
				);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleModeSetting();
				loaded.repeatMode = getRepeatModeSetting();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}   // end if()
		} else {
			if(savedInstanceState == null) {
				needPlaylist = Playlist.isExpandable(
						this, R.array.Audio470668_track_types, R.array.Audio470668_track_files);
				needRefresh = needPlaylist;
			}   // end if()
			if(Audio470668_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}   // end if()
		}   // end if()
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}   // end if()
		// -1 makes applyColorTheme take the colours from the toolbar theme.
		applyColorTheme(-1);
	}   // end onCreate()

	/**
	* <p>
	* Create a dialog to be displayed to the user.
	* </p>
	* @param id the ID of the dialog to display
	*/
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingInfo = false;
						}
					}
				).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingInfo = false;
						}   // end onCancel()
					}   // end OnCancelListener()
				).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling stops the fetch, and removeDialog discards the managed
							// dialog. The next showDialog(3) then builds a fresh one, and
							// onPrepareDialog starts a new fetch.
							if(infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								trackItem = null;
								removeDialog(3);
							}   // end if()
						}   // end onCancel()
					}
				);
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}   // end switch()
	}   // end onCreateDialog()

	/**
	* <p>
	* Process the options menu shown to the user.
	* </p>
	* @param    menu        the options menu
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}   // end if()
		} else {
			menu.removeItem(R.id.share);
		}   // end if()
		// The refresh action exists only for expandable playlists. A refresh requested before the
		// menu existed is started now.
		if(needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgress) {
				startRefreshAnimation();
			}   // end if()
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}   // end if()
		return super.onCreateOptionsMenu(inflater, menu, false);
	}   // end onCreateOptionsMenu()

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The info fetch is cancelled so it cannot report back to this activity after it is
		// destroyed.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}   // end if()
		trackItem = null;
		service = null;
		super.onDestroy();
	}

	/**
	* <p>
	* Handle clicking on a menu item.
	* </p>
	* @param    item    item the user clicked
	* @return whether or not this method handled the selection
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch(id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// save the playlist state before refreshing so we can restore the
				// position in the list after expanding
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}   // end if()
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}   // end if()
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}   // end if()
				break;
			case R.id.share:
			{
				String message = "";
				// Sharing prefers the service's now-playing text and ignores the "no track"
				// placeholder. With nothing else available, the message names the app.
				if((service != null) && service.isPrepared()) {
					String title = service.getNowPlayingText();
					if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}   // end if()
					final AudioItem track = service.getCurrentItem();
					if((track != null) && track.isRemote()) {
						if(message.length() > 0) {
							message += " ";
						}   // end if()
						message += track.uri;
					}   // end if()
				} else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem track = playlist.getCurrentItem();
					message = describeNowPlaying(track);
				}   // end if()
				if(message.length() == 0) {
					message = getString(
						R.string.listening_to,
						AppLabels.getLabel(this, fallbackTitleId)
					);
				}   // end if()
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
                break;
            }   // end case
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(service != null) {
					Intent serviceIntent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(serviceIntent);
				}   // end if()
				break;
			default:
				handled = false;
				break;
		}   // end switch()
		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				handled = true;
			}   // end if()
		}   // end if()
		return handled;
	}   // end onOptionsItemSelected()

	@Override
	protected void onPause() {
		super.onPause();
		// save the state of the playlist before pausing
		savePlaylistState();
		retaining = false;
	}

	/**
	* <p>
	* Prepare a dialog for the user.
	* </p>
	* @param id the ID of the dialog to prepare
	*/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional row shows or hides its heading, separator line and text together,
			// depending on whether the value is non-empty.
			if ((showingInfo) && (infoView != null)) {
				TextView textView = (TextView) infoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(((infoTitle != null) && (infoTitle.length() > 0)) ?
							infoTitle : getString(R.string.track_has_no_title));
				}   // end if()
				View heading = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				textView = (TextView) infoView.findViewById(R.id.artist_text);
				if ((infoArtist != null) && (infoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}   // end if()
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}   // end if()
					if (textView != null) {
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}   // end if()
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}   // end if()
					if (line != null) {
						line.setVisibility(View.GONE);
					}   // end if()
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}   // end if()
				}   // end if()
				heading = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				textView = (TextView) infoView.findViewById(R.id.album_text);
				if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}   // end if()
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}   // end if()
					if (textView != null) {
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}   // end if()
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}   // end if()
					if (line != null) {
						line.setVisibility(View.GONE);
					}   // end if()
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}   // end if()
				}   // end if()
				heading = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				textView = (TextView) infoView.findViewById(R.id.year_text);
				if ((infoYear != null) && (infoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}   // end if()
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}   // end if()
					if (textView != null) {
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}   // end if()
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}   // end if()
					if (line != null) {
						line.setVisibility(View.GONE);
					}   // end if()
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}   // end if()
				}   // end if()
				heading = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}   // end if()
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}   // end if()
					if (textView != null) {
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}   // end if()
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}   // end if()
					if (line != null) {
						line.setVisibility(View.GONE);
					}   // end if()
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}   // end if()
				}   // end if()
				heading = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				textView = (TextView) infoView.findViewById(R.id.description_text);
				if ((infoDescription != null) && (infoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}   // end if()
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}   // end if()
					if (textView != null) {
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// The scroll is posted so it is applied after the description text has
							// been laid out, restoring the saved offset.
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, infoScroll);
								}
							});
						}   // end if()
					}   // end if()
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}   // end if()
					if (line != null) {
						line.setVisibility(View.GONE);
					}   // end if()
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}   // end if()
				}   // end if()
			}   // end if()
		} else if (id == 3) {
			final AudioItem item = trackItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A live stream's metadata is fetched only when hasNewHtml is true for its
					// uri. Otherwise the dialog opens at once with empty stream metadata.
					if (hasNewHtml(item.uri)) {
						trackItem = item;
						HtmlFetchTask htmlTask = new HtmlFetchTask(
								new HtmlFetchTask.ResultListener() {
									@Override
									public void onResult(final ShoutcastInfo result) {
										if(result != null) {
											// A result with an empty song title is treated the
											// same as no result, so setTrackInfo shows only the
											// track's own title.
											showTrackInfo(item, result.getSongTitle().length() > 0 ?
													result : ShoutcastInfo.empty(), null);
										} else {
											showTrackInfo(item, ShoutcastInfo.empty(), null);
										}   // end if()
									}

									@Override
									public void onError(String url, int code) {
										lastWhole7Html = url;
									}
								}
						);
						infoTask = htmlTask;
						htmlTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty(), null);
					}   // end if()
				} else {
					trackItem = item;
					TrackInfoCallback listener =
							new TrackInfoCallback() {
								@Override
								public void onTrackInfo(TrackInfo result) {
									showTrackInfo(item, ShoutcastInfo.empty(), result);
								}
							};
					if(item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						infoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}   // end if()
							AssetFileDescriptor fd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch(IOException ioe) {
							ioe.printStackTrace();
							infoTask = null;
							trackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, ShoutcastInfo.empty(), null);
									}
								});
							}   // end if()
						}   // end try ... catch()
					} else {
						UrlMetadataTask urlTask = new UrlMetadataTask(listener);
						infoTask = urlTask;
						urlTask.execute(new String[] { item.uri });
					}   // end if()
				}   // end if()
			} else {
				// No track is pending, for example after a cancelled fetch, so the progress dialog
				// is removed. This is posted to the handler rather than done while the dialog is
				// still being prepared.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}   // end run()
					});
				}   // end if()
			}   // end if()
		}   // end if()
	}   // end onPrepareDialog()

	/**
	* <p>
	* Handle onPrepareOptionsMenu() -- fired immediately before menu is
	* shown.
	* </p>
	* <p>
	* Updates the check mark next to the current shuffle and repeat mode.
	* </p>
	* @param    menu    the menu to use
	* @return true to show the menu, false otherwise
	*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				int itemId = R.id.shuffle_mode_off;
				switch(getShuffleModeSetting()) {
					case SHUFFLE:
						itemId = R.id.shuffle_mode_on;
						break;
					case SEQUENTIAL:
					default:
						break;
				}   // end switch()
				item = submenu.findItem(itemId);
				if(item != null) {
					item.setChecked(true);
				}   // end if()
			}   // end if()
		}   // end if()
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatModeSetting()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}   // end switch()
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}   // end if()
			}   // end if()
		}   // end if()
		return super.onPrepareOptionsMenu(menu);
	}   // end onPrepareOptionsMenu()

	/**
	* <p>
	* The permission was either granted or denied.
	* </p>
	* @param    requestCode         the request code originally sent
	* @param    permissionNames     the list of permissions for this result
	* @param    results             the permission results
	*/
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissionNames,
		int[] results) {
		switch(requestCode) {
			case 1:
				// Uses pendingTrackIndex saved before the request. The pending state is cleared
				// afterwards for every request code, including ones passed to the superclass.
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}   // end if()
				break;
			case 2:
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}   // end if()
				break;
			case 3:
				if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}   // end if()
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissionNames, results);
				break;
		}   // end switch()
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	* <p>
	* Restore the main activity.
	* </p>
	*/
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an expanded one is expanded again, a
		// saved one is reloaded if at most a day old. Any other stored status does nothing.
		if(needPlaylist) {
			AdManager.refresh();
			PlaylistStatus status = Audio470668_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }   // end if()
	}   // end onRestart()

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}   // end onRestoreInstanceState()

	@Override
	protected void onResume() {
		super.onResume();
	}   // end onResume()

	/**
	* <p>
	* Remember that the activity is being retained across a configuration
	* change.
	* </p>
	*/
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress. onPause resets the flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}   // end onRetainCustomNonConfigurationInstance()

	/**
	* <p>
	* Save the state to persistent storage.
	* </p>
	* @param outState the bundle to which any saved state may be persisted
	*/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate. The scroll offset is captured only
		// while the info dialog is showing.
		if (trackItem != null) {
			outState.putParcelable("GettingTrackInfo", trackItem);
		}   // end if()
		outState.putString("LastBad7Html", lastWhole7Html);
		outState.putBoolean("ShowingTrackInfo", showingInfo);
		if (showingInfo && (infoView != null)) {
			View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScroll = view.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScroll);
			}   // end if()
		}   // end if()
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", needPlaylist);
		outState.putString("StatusText", statusText);
	}   // end onSaveInstanceState()

	/**
	 * <p>
	 * Connect the player to the audio streaming service and register the
	 * broadcast receivers.
	 * </p>
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		// start up the audio service
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.dev.app.cheb.azzdin.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}   // end if()
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}   // end if()
		// Each receiver is registered once per start and unregistered in onStop, which sets it
		// back to null.
		if (serviceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.cheb.azzdin.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}   // end if()
		}   // end if()
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}   // end if()
		}   // end if()
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}   // end if()
		}   // end if()
		// Shows the idle controls until the service connects and refreshes them itself.
		refreshPlayerControls();
	}   // end onStart()

	/**
	 * <p>
	 * Persists the playlist and disconnect from the player service.
	 * </p>
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is written only for expandable playlists, and not while the manager is
		// already saving or expanding.
		if(needPlaylist) {
			if(!Audio470668_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}   // end if()
		}   // end if()
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}   // end if()

		// Unbinds an existing or pending connection, and resets the pending flag so the next onStart
		// binds again.
		if(serviceBound || serviceBindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}   // end if()
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}   // end if()
		if(serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}   // end if()
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}   // end if()
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}   // end if()
		// The cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		stopRefreshAnimation();
	}   // end onStop()

	/**
	* <p>
	* Tint the music controls for a new theme.
	* </p>
	* @param    swatchColor     the background color to use
	* @param    textColor       the color to use for the controls
	*/
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch. The background is then left as it is, but the controls are still
		// recoloured.
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(mainLayout != null) {
				mainLayout.setBackgroundColor(toolbarColor);
			}   // end if()
		}   // end if()
		applyColorTheme(textColor);
	}   // end onToolbarSwatchReady()

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.cheb.azzdin.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;   // nothing to do
			} else if ("com.dev.app.cheb.azzdin.SetRingtoneService.ERROR".equals(action)) {
				;   // nothing to do
			}   // end if()
		}   // end onReceive()
	}   // end class SetRingtoneReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playerActive is worked out against the previous playlist before it is replaced.
				// It is false when there is no service, or when the service is playing a different
				// playlist.
				boolean playerActive = true;
				if ((service == null)
						|| ((service.getPlaylist() != null)
						&& !service.getPlaylist().matches(playlist))) {
					playerActive = false;
				}   // end if()
				// The saved shuffle and repeat settings are read before the playlist is swapped
				// in, and then override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist newPlaylist = Audio470668_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					startCacheSync();
					updateModeIcons();
					// A freshly loaded playlist is written back to the same file. The EXPANDED
					// branch below skips this because the expand request asks the manager to save
					// after expanding.
					savePlaylistToFile();
					if (playerActive) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}   // end if()
					refreshPlayerControls();
					if ((service != null) && isPlaylistPlaying() &&
							(service.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}   // end if()
			} else if ("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the track resources
				// instead.
				expandPlaylist();
			} else if ("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playerActive = true;
				if ((service == null)
						|| ((service.getPlaylist() != null)
						&& !service.getPlaylist().matches(playlist))) {
					playerActive = false;
				}   // end if()
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist newPlaylist = Audio470668_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					startCacheSync();
					updateModeIcons();
					if (playerActive) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}   // end if()
				}   // end if()
				// The refresh spinner stops after an expand even when the manager returned no
				// playlist.
				stopRefreshAnimation();
			} else if ("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;   // nothing to do
			} else if ("com.dev.app.cheb.azzdin.Audio470668.PlaylistManager.broadcast.ERROR".equals(action)) {
				String st = intent.getStringExtra(
					"com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS");
				if (st != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(st);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expanding error stops the spinner. Save and load errors leave
						// the UI as it is.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}   // end switch()
				}   // end if()
			}   // end if()
		}
	}   // end class PlaylistManagerReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}   // end onReceive()
	}   // end class AudioCacheServiceReceiver

	/**
	* <p>
	* Receiver to handle the results from the audio service.
	* </p>
	* <p>
	* It is registered with the local broadcast manager in onStart().
	* </p>
	*/
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		* <p>
		* Receive the notification from the audio streaming service indicating
		* that various results were received.
		* </p>
		* @param    context     the context of the requestor
		* @param    intent      the intent broadcast by the service
		*/
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service holds another screen's playlist, so this
			// screen's controls never show that playlist's progress.
			if (!isPlaylistPlaying()) {
				return;
			}   // end if()
			if ("com.dev.app.cheb.azzdin.broadcast.STATE_CHANGED".equals(action)) {
				// the player state has changed, get the new state and update
				// the controls for it
		      	String stateName = intent.getStringExtra(
		      	    "com.dev.app.cheb.azzdin.extra.STATE");
				intent.getIntExtra("com.dev.app.cheb.azzdin.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
					{
						if (service != null) {
							setTrackTitleText(service.getNowPlayingText());
						}   // end if()
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}   // end if()
						setCurrentTimeText("0:00");
						break;
					}   // end case
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// When playback stops, the title is blanked, unless it already shows the
						// "no track" text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}   // end if()
						break;
					}   // end case
					case Playing:
					{
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}   // end case
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}   // end switch()
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if(a != null) {
					a.notifyDataSetChanged();
				}   // end if()
			} else if ("com.dev.app.cheb.azzdin.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.dev.app.cheb.azzdin.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}   // end if()
			} else if ("com.dev.app.cheb.azzdin.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra(
					"com.dev.app.cheb.azzdin.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text becomes "no track". Text that arrives while the player is
				// stopped and a title is showing blanks the title instead of replacing it.
				if((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if ((service != null) &&
							(service.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}   // end if()
				}   // end if()
				setTrackTitleText(nowPlaying);
			} else if ("com.dev.app.cheb.azzdin.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.cheb.azzdin.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the track title line. A missing message leaves the
				// title unchanged.
				String error = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitleText(error);
				}   // end if()
			}   // end if()
		}   // end onReceive()
	}   // end class AudioServiceReceiver

	/**
	* Brings the cache states of the playlist's tracks in line with the cached
	* files and with what the player is doing.
	*/
	final class CacheSyncTask extends AsyncTask {
		Audio470668 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist localPlaylist = activity.playlist;
			AudioService localService = activity.service;
			AudioCacheService localCacheService = activity.cacheService;
			boolean itemChanged = false;
			if ((localPlaylist == null) || (localCacheService == null)) {
				if (activity.playlist != null) {
					AudioCacheService unused = activity.cacheService;
				}   // end if()
			} else {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (localService != null) {
					boolean playlistPlaying = localPlaylist.matches(localService.getPlaylist());
					AudioItem playingItem = playlistPlaying ? localService.getCurrentItem() : AudioItem.empty();
					int trackCount = localPlaylist.size();
					itemChanged = false;
					// The loop checks isCancelled on every track, so cancelling in onStop ends the
					// scan early.
					for (int i = 0; (i < trackCount) && !isCancelled(); i += 1) {
						AudioItem item = localPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Asset tracks live under the playlist folder inside the app's assets,
							// so a folder "f" and a track uri "a.mp3" open "f/a.mp3". An empty or
							// null folder opens the uri as given.
							boolean sameItem = item.isSameAs(playingItem);
							// Reconciles each track's cache record with the files on disk and with
							// the player. A downloaded flag is cleared when caching is off or the
							// file is missing. A DOWNLOADED state without the flag becomes
							// downloaded if the file exists, otherwise NONE.
							if (localCacheService.containsEntry(uri)) {
								CacheItem cacheItem = localCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
										localCacheService.setDownloaded(uri, false);
										itemChanged = true;
									}   // end if()
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
										localCacheService.setDownloaded(uri, true);
									} else {
										localCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}   // end if()
									itemChanged = true;
								}   // end if()
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, tracks left QUEUED are queued again, but
								// only cacheable, non-live ones.
								if (autoDownloadEnabled &&
										(state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										localCacheService.startDownload(item.uri);
									}   // end if()
								} else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) &&
										(!playlistPlaying || !sameItem)) {
									localCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}   // end if()
							}   // end if()
							// The playing track's state follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. When it is stopped, the
							// track's state is not changed.
							if (playlistPlaying && sameItem) {
								if (localService.isPlaying()) {
									if (localService.isStreaming()) {
										localCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										localCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}   // end if()
									itemChanged = true;
								} else if (localService.isPaused()) {
									localCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}   // end if()
							}   // end if()
						}   // end if()
					}   // end for()   for each track in the playlist
				} else {
					// Without a player, only the downloaded-file checks are applied. Tracks whose
					// record is already consistent are skipped with continue and do not count as a
					// change.
					int trackCount = localPlaylist.size();
					itemChanged = false;
					for (int i = 0; (i < trackCount) && !isCancelled(); i += 1) {
						AudioItem item = localPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (localCacheService.containsEntry(uri)) {
								CacheItem cacheItem = localCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}   // end if()
									localCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}   // end if()
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
										localCacheService.setDownloaded(uri, true);
									} else {
										localCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}   // end if()
								}   // end if()
								itemChanged = true;
							}   // end if()
						}   // end if()
					}   // end for()   for each track in the playlist
				}   // end if()
			}   // end if()
			return new Boolean(itemChanged);
		}   // end doInBackground()

		@Override
		protected final void onCancelled() {
		}   // end onCancelled()

		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemChanged = (Boolean) result;
			// The list is redrawn only when some cache record actually changed and the task was
			// not cancelled.
			if (!isCancelled() && itemChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}   // end if()
			}   // end if()
		}   // end onPostExecute()
	}   // end class CacheSyncTask
}   // end class Audio470668
