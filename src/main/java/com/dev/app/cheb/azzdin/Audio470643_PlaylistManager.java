package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that manages a playlist.
 * <p>
 * A helper method is provided for creating intents to <strong>load</strong>
 * a playlist.
 * <p>
 * Once a playlist has been loaded, use readStatus() to check on the status
 * of the {@link Playlist} and getCurrentPlaylist() to retrieve the currently
 * active playlist.
 * 
 * @see IntentService
 */
public class Audio470643_PlaylistManager extends IntentService {
	/** {@link LocalBroadcastManager} for managing broadcasts */
	private LocalBroadcastManager broadcaster;
	
	/** A {@link Playlist.PlaylistLoader PlaylistLoader} for loading a {@link Playlist}
	 * from disk or saving it to disk */
	private volatile Playlist.PlaylistLoader storage;
	/** A {@link Playlist.PlaylistExpander PlaylistExpander} for expanding a {@link Playlist} */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
	 * it is volatile. Nothing here sets it back to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The {@link PlaylistStatus} of the {@link Playlist}.
	 * 
	 * @see PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The currently active {@link Playlist} */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an {@link IntentService}. Invoked by the Android OS.
	 */
	public Audio470643_PlaylistManager() {
		// The name given to the superclass becomes the name of the worker thread that runs
		// onHandleIntent.
		super("Audio470643_PlaylistManager");
	}
	
	/**
	 * Get the prefix for {@link android.content.Intent Intent} action
	 * constants sent by the PlaylistManager.
	 * 
	 * @return The {@link android.content.Intent Intent} action prefix.
	 */
	public static String getActionPrefix() {
		return "com.dev.app.cheb.azzdin.Audio470643.PlaylistManager.";
	}
	
	/**
	 * Get the status of the current {@link Playlist} PlaylistManager is managing.
	 * 
	 * @return A {@link PlaylistStatus PlaylistStatus} object indicating the
	 * status of the current {@link Playlist}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status lives in SharedPreferences so callers can read it without a reference to the
		// service. The file name must match the one in updateStatus.
		SharedPreferences pm = context.getSharedPreferences("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager", MODE_PRIVATE);
		if (pm != null) {
			if (pm.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a stored string that is not a
				// constant name. Renaming a PlaylistStatus constant makes values stored under the
				// old name unreadable.
				status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Get the current {@link Playlist}.
	 * 
	 * @return A {@link Playlist Playlist} object representing the currently active
	 * {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current {@link Playlist}.
	 * 
	 * @param playlist The {@link Playlist} to set as the current {@link Playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Tell whether PlaylistManager is currently expanding a {@link Playlist}.
	 * 
	 * @param context The {@link Context} to use when retrieving data from
	 * {@link SharedPreferences SharedPreferences}.
	 * @return True, if PlaylistManager is currently expanding a {@link Playlist
	 * Playlist}, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tell whether PlaylistManager is currently loading or expanding a
	 * {@link Playlist}.
	 * 
	 * @param context The {@link Context} to use when retrieving data from
	 * {@link SharedPreferences SharedPreferences}.
	 * 
	 * @return True, if PlaylistManager is currently loading or expanding a
	 * {@link Playlist Playlist}, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tell whether PlaylistManager is currently saving a {@link Playlist} or
	 * expanding a {@link Playlist}.
	 * 
	 * @param context The {@link Context} to use when retrieving data from
	 * {@link SharedPreferences SharedPreferences}.
	 * 
	 * @return True, if PlaylistManager is currently saving a {@link Playlist}
	 * or expanding a {@link Playlist}, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Create an {@link Intent Intent} for loading a {@link Playlist}.
	 * <p>
	 * Pass the Intent to startService(), to load the {@link Playlist}.
	 * 
	 * @param context The {@link Context} to use with the {@link Intent Intent}.
	 * @param filename The name of the {@link Playlist Playlist} file to load.
	 * @return An {@link Intent Intent}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio470643_PlaylistManager.class);
		loadIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
		// Zero means no age limit. Without this extra, onHandleIntent falls back to a one-day
		// limit.
		loadIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Load a {@link Playlist} <code>filename</code>.
	 * 
	 * @param filename The name of the {@link Playlist} file to load.
	 * @param maxAgeMillisecs The maximum allowable age, in milliseconds, of
	 * the stored playlist, or zero or less for no limit.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return playlist;
		}
		try {
			// The time is taken before the load, so time spent reading does not add to the age.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancelled load returns null without changing the status. The status stays as the
			// caller set it, normally LOADING. A failed load returns null with ERROR_LOADING.
			if (storage.isCancelled() || storage.isFailed()) {
				if (storage.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// For example, timestamp 1000 and now 5000 give an age of 4000 ms. That is fresh under
			// the 86400000 ms default.
			long ageMillisecs = now - storage.timestamp;
			// A negative age, from a stored timestamp later than now, counts as stale unless there
			// is no limit.
			if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
				playlist = storage.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				updateStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Save a {@link Playlist} <code>playlist</code> as <code>filename</code>.
	 * 
	 * @param playlist The {@link Playlist Playlist} object to save.
	 * @param filename The file path and name of the file to write the
	 * {@link Playlist Playlist} object to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported through the same ERROR_SAVING path as a failed write.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Once the status is SAVING, onDestroy leaves the loader's state alone.
		updateStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent responseIntent = new Intent();
			responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			responseIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(responseIntent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Update the status of the {@link Playlist} PlaylistManager is managing.
	 * 
	 * @param status A {@link PlaylistStatus PlaylistStatus} object indicating
	 * the current status of PlaylistManager.
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy, and the stored copy feeds readStatus.
		// commit() writes synchronously, so the status is stored before any broadcast that
		// follows.
		this.status = status;
		SharedPreferences pm = getSharedPreferences("com.dev.app.cheb.azzdin.Audio470643.PlaylistManager", MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an {@link Intent Intent} to indicate an error was encountered.
	 * 
	 * @param filename The name of the file that PlaylistManager failed to load
	 * or save a {@link Playlist Playlist} to/from.
	 * @param playlistId The {@link Playlist} ID the PlaylistManager failed to expand.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra is whatever updateStatus set last, so the status must be updated before
		// calling this.
		responseIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			responseIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(responseIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager and stay within the app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader whose status is SAVING is not marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Handle an {@link android.content.Intent Intent} to save, load, or expand a
	 * {@link Playlist Playlist}.
	 * 
	 * @param intent The {@link Intent Intent} to handle.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (("" + getActionPrefix() + "action.LOAD").equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms (one day) applies only when the extra is absent.
			// createLoadIntent always sets 0.
			final long maxAgeMillisecs = intent.getLongExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked even when a playlist was read, so a cancelled load never
			// becomes the current playlist.
			if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is made current before the broadcast, so receivers can call
					// getCurrentPlaylist.
					setCurrentPlaylist(loadedPlaylist);
					responseIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
					responseIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcaster.sendBroadcast(responseIntent);
				}
			} else {
				Intent responseIntent = new Intent();
				responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here STATUS is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
				// reported cancelled.
				responseIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS", status.name());
				responseIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(responseIntent);
			}
		} else if (("" + getActionPrefix() + "action.EXPAND").equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist must
			// have set it in this process first.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			String playlistId = playlist.id;
			boolean autoSave = false;
			// Each of the four resource ids defaults to 0. getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so all four extras are
			// needed.
			int resIdFiles = intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", 0);
			int resIdTitles = intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", 0);
			int resIdDescriptions = intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int resIdTypes = intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME");
			// A null filename passes this test. If SAVE_AFTER_EXPANDING is set, savePlaylist then
			// reports ERROR_SAVING.
			if (!("").equals(filename)) {
				autoSave = intent.getBooleanExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			if (cancelled) {
				// No expansion happens
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(resIdFiles);
						String[] titles = resources.getStringArray(resIdTitles);
						String[] descriptions = resources.getStringArray(resIdDescriptions);
						String[] types = resources.getStringArray(resIdTypes);
						expander.folder = playlist.folder;
						expander.author = playlist.author;
						expander.info = playlist.info;
						expander.description = playlist.description;
						expander.artwork = playlist.artwork;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			// A cancelled expander takes priority over a null result, so the status is
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
				return;
			} else if (expandedPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
				return;
			}
			updateStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the expanded playlist. It becomes current further down.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
				Intent responseIntent = new Intent();
				responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(expandedPlaylist);
				responseIntent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				broadcaster.sendBroadcast(responseIntent);
			}
			// Saving starts after the EXPANDED broadcast, so the status moves EXPANDED, then
			// SAVING, then SAVED or ERROR_SAVING.
			if (autoSave) {
				savePlaylist(expandedPlaylist, filename);
			}
		} else if (("" + getActionPrefix() + "action.SAVE").equals(action)) {
			// With no current playlist, savePlaylist changes this to ERROR_SAVING and broadcasts
			// an error.
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread, because onHandleIntent processes queued
		// intents one at a time and would reach it only after the current work. stopSelf leads to
		// onDestroy.
		if (intent != null && ("" + getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
