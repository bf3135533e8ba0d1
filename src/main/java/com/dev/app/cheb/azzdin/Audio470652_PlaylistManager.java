package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on a single worker thread.
 * Cancel is intercepted in onStartCommand on the main thread. Status is written to shared
 * preferences so the static readers see it from any component, even after the service has stopped.
 */
public class Audio470652_PlaylistManager extends IntentService {

	// actions handled by this service
	private static final String ACTION_LOAD_PLAYLIST = "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND_PLAYLIST = "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE_PLAYLIST = "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.action.CANCEL";

	// broadcast intents
		
	// error
	/**
	 * Indicates that loading, expanding or saving the playlist failed or was
	 * cancelled.
	 * <p>
	 * The current status is returned in extra STATUS.
	 * <p>
	 * Extra FILENAME is also included if the playlist was being loaded from, or
	 * was being saved to, a file.
	 * <p>
	 * If the playlist was being expanded, the PLAYLIST_ID extra is included.
	 */
	private static final String BROADCAST_ERROR = "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.broadcast.ERROR";

	// playlist loaded
	/**
	 * Indicates the playlist has just been successfully loaded.
	 * <p>
	 * This intent has the following extras:
	 * <ul>
	 * <li>FILENAME - the name of the file from which the playlist was
	 * loaded</li>
	 * <li>PLAYLIST_ID - the unique identifier of this playlist</li>
	 * </ul>
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// playlist not loaded
	/**
	 * Indicates the playlist which was part of an action of type
	 * ACTION_LOAD_PLAYLIST could not be loaded.
	 * <p>
	 * This intent has the following extras:
	 * <ul>
	 * <li>STATUS - information about why the playlist was not loaded</li>
	 * <li>FILENAME - the name of the file from which the playlist was being
	 * loaded</li>
	 * </ul>
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// playlist expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// playlist saved
	/**
	 * Indicates the current playlist has just been successfully saved to the
	 * given file.
	 * <p>
	 * This intent has the FILENAME extra to indicate the name of the file to
	 * which the playlist was saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// specific extras that can be sent with intents
	private static final String EXTRA_FILENAME = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PACKAGE_NAME = "com.dev.app.cheb.azzdin.Audio470652";

	private static final String PREFS_NAME = "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Held in a field, and volatile, so that onDestroy and onStartCommand on the main thread can
	 * cancel a load or save already running on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the status of this playlist manager.
	 *
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. setStatus writes the same PREFS_NAME file, so both must keep
		// using this name.
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, 0);
		if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
			String prefString = prefs.getString(PREFS_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException,
			// so renaming a PlaylistStatus constant affects values already saved.
			status = PlaylistStatus.valueOf(prefString);
		}

		return status;
	}

	// broadcaster for broadcasting intents
	private LocalBroadcastManager broadcaster;

	// the current playlist
	private static Playlist currentPlaylist;

	public Audio470652_PlaylistManager() {
		super("Audio470652_PlaylistManager");
	}

	/**
	 * The action literal must equal ACTION_LOAD_PLAYLIST.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.action.LOAD",
				null, context, Audio470652_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so the file is built whatever its age. It
		// must be a long: getLongExtra ignores an int extra and would fall back to the one-day
		// default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// load playlist from the given file
	private Playlist loadPlaylist(String httpLocation, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// The age is measured from the start of the load. With a max age of 86400000 and a
			// file modified 25 hours earlier, age is 90000000 and the file is STALE. A negative
			// age (modified in the future) also counts as stale.
			try {

				// get current time in milliseconds
				long now = System.currentTimeMillis();

				// load playlist
				loader.load(this, httpLocation);

				// check if cancelled
				if (!loader.isCancelled()) {

					// check if not aborted
					if (!loader.isFailed()) {

						// calculate age of playlist
						// (i.e. how long ago it was modified)
						long age = now - loader.timestamp;

						// if max age is specified (greater than zero)
						if ((maxAgeMillis > 0)

								// and the playlist has expired
								&& ((age < 0) || (age > maxAgeMillis))) {

							// set playlist status to indicate it is stale
							setStatus(PlaylistStatus.STALE);

						}
						// else playlist is valid
						else {

							// build playlist from loaded data
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);

							// inform audio service we have just got another
							// playlist
							AudioService.onPlaylistLoaded(
									playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Must stay before the IOException catch, because FileNotFoundException is a
				// subclass and would otherwise report ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Non-null only after FRESH. If the load was cancelled, no status is set here,
		// so the status stays LOADING.
		return playlist;
	}

	/**
	 * Returns the prefix shared by the action names of this service.
	 */
	public static String getActionPrefix() {
		// Gives "com.dev.app.cheb.azzdin.Audio470652.PlaylistManager.", which prefixes the action
		// and broadcast names but not the EXTRA_ keys.
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 *
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it is shared by every instance and outlives the service.
		Audio470652_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist, or a null or empty filename, gives ERROR_SAVING. The error broadcast
		// carries FILENAME only when it is non-null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field. onDestroy skips cancelling it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					// Set before the broadcast so receivers calling readStatus already see SAVED.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory status and the persisted status in step. commit writes synchronously on
	 * the calling thread, usually the worker.
	 */
	private void setStatus(PlaylistStatus status) {

		// remember for use during this instance
		this.status = status;

		// remember for use between instances
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}


	//
	// get the current playlist
	//
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, which nothing here resets when the service is destroyed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any onHandleIntent call. Every broadcast relies on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Runs on the UI thread when the service is destroyed.
	 */

	@Override
	public void onDestroy() {

		// cancel loading of playlist

		// do not cancel if the current playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			// Setting the state directly makes a running or pending load report isCancelled.
			if (loader != null) {
				if ((loader.isRunning()) || 
						(loader.isPending())) {
					loader.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// cancel expanding of playlist
		if (expander != null) {
			if ((expander.isRunning()) || (expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests on the worker thread.
	 * <p>
	 * Cancel requests are handled in {@link #onStartCommand}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = 
						intent.getStringExtra(
								EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, 
								86400000L);
				// The error broadcast omits FILENAME when it is null.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					// load playlist from filename
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// if not cancelled
					if ((!cancelled)
							
							// and if loader is allocated and it has not been
							// cancelled
							&& ((loader == null) || (!loader.isCancelled()))

							// and if expander is allocated and it has not been
							// cancelled
							&& ((expander == null) || (!expander.isCancelled()))) {

						// report error if could not load playlist
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster
									.sendBroadcast(broadcastIntent);
						}
						// report info about playlist
						else if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

					}
					// cancel if loading has been cancelled
					else {
						// Set before broadcastError, which reports the current status.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
				// mid-expansion.
				Playlist browsingPlaylist = currentPlaylist;

				// report error if there is no playlist to expand
				if (browsingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String currentPlaylistId = browsingPlaylist.id;
					Playlist expandedPlaylist = null;

					// get id of resource describing list of files
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					// get id of resource describing list of titles
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);

					// get id of resource describing list of descriptions
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);

					// get id of resource describing list of track types
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					// get file name of expanded playlist
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so savePlaylist then reports ERROR_SAVING.
					// An empty filename skips saving.
					boolean save = "".equals(filename) == false
							&&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// if cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, browsingPlaylist.id);
					}
					// else have expanded playlist
					else if ((browsingPlaylist != null)

							// and resources are available
							&& (getResources() != null)

							// create PlaylistExpander
							&& ((expander = new Playlist.PlaylistExpander(
									browsingPlaylist.id,
									browsingPlaylist.type))

									// if PlaylistExpander is allocated
									!= null)) {
						String[] stationFiles = getResources().getStringArray(
								filesResId);
						String[] stationTitles = getResources().getStringArray(
								titlesResId);
						String[] stationDescriptions = getResources()
								.getStringArray(descriptionsResId);
						String[] trackTypes = getResources().getStringArray(
								trackTypesResId);

						// copy the playlist's settings to the expander
						expander.folder = browsingPlaylist.folder;
						expander.location = browsingPlaylist.location;

						expander.format =
								browsingPlaylist.format;

						expander.path = 
								browsingPlaylist.path;

						expander.name = 
								browsingPlaylist.name;

						// The expander is stored in the field by the condition above, so a cancel
						// can reach it while it builds.
						expandedPlaylist =
								expander.addTracks(stationFiles, stationTitles,
										stationDescriptions, trackTypes)
										.build();
					}

					// cancel if expanding has been cancelled
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);

					}
					// report error if playlist expansion failed
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);

					}
					// report info about expanded playlist
					else {
						setStatus(PlaylistStatus.EXPANDED);

						// inform audio service we have just got another expanded
						// playlist
						AudioService.onPlaylistExpanded(
								expandedPlaylist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// set current playlist to the expanded playlist
						currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);

						// expanded playlist is to be saved
						if (save) {

							// save the expanded Playlist
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// get playlist to save
				Playlist playlist = currentPlaylist;

				// get file name of expanded playlist
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// A null current playlist gives ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			// request to cancel loading and/or expanding playlist
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing, see onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect without
	 * waiting behind the running job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// intercept cancel intent

		String action = null;

		// if intent has specified action
		if ((intent != null) && ((action = intent.getAction()) != null)) {

			// handle cancel loading playlist or expanding playlist intent
			// directly
			if (ACTION_CANCEL.equals(action)) {

				// set cancelled flag
				cancelled = true;

				// if loader is allocated
				if (loader != null) {

					// cancel loading of playlist
					loader.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// if expander is allocated
				if (expander != null) {

					// cancel expanding playlist at next possible opportunity
					expander.cancel();
				}

				// stop service
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
