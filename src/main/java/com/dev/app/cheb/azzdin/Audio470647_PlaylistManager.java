/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread, and reports each outcome through local broadcasts.
 * Every status change is written to private SharedPreferences, so other components can query
 * progress through the static getStatus helpers without binding. The loaded or expanded playlist
 * is kept in a static field that outlives service instances: LOAD and EXPAND replace it, while
 * EXPAND and SAVE read it, so EXPAND and SAVE need an earlier successful load or expand. Cancel
 * requests are handled on the main thread in onStartCommand, so they reach work that is already
 * running.
 */
package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.cheb.azzdin.Playlist.PlaylistExpander;
import com.dev.app.cheb.azzdin.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470647_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcast names share this prefix, while extras use the separate EXTRA_PREFIX;
	 * receivers read the public EXTRA_FILENAME and EXTRA_STATUS keys from the broadcasts.
	 */
	private static final String ACTION_PREFIX = "com.dev.app.cheb.azzdin.Audio470647.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX = "com.dev.app.cheb.azzdin.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of 0 turns the staleness check in loadPlaylist off; when the extra is absent,
	 * onHandleIntent uses FILE_CACHE_MAX_AGE_MILLISECS instead.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";  
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";  
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String SHARED_PREFS = "com.dev.app.cheb.azzdin.Audio470647.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	private static final long FILE_CACHE_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it survives the service stopping between intents; successful LOAD and EXPAND jobs
	 * replace it.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio470647_PlaylistManager() {
		super(Audio470647_PlaylistManager.class.getSimpleName());
	}
	

	/**
	 * Passes a max age of 0, so the loaded file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context cw, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, cw, Audio470647_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	 
	/**
	 * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled load leaves the status unchanged. For example, with maxAge
	 * 86,400,000 and a file timestamp two days before loadTime, lastModifiedAge is 172,800,000,
	 * which is more than maxAge, so the status becomes STALE and null is returned. A timestamp
	 * later than loadTime gives a negative age and is also treated as stale. AudioService is told
	 * of a fresh playlist here, but the caller sets currentPlaylist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() runs, so the age is measured from the start of the load.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status, which stays LOADING as
				// set by the caller. A failed load returns null with ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				long lastModifiedAge = loadTime - loader.timestamp;
				if (maxAge > 0
						&& (lastModifiedAge < 0 || lastModifiedAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to give a missing file NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			retval = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return  retval;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both helpers read the persisted status, so they reflect the last job of any instance of this
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return  ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio470647_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * A plain static write; the worker thread also assigns this field during LOAD and EXPAND.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio470647_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Reports ERROR_SAVING and sends an error broadcast when the playlist is null, the filename is
	 * null or empty, or the save throws IOException. On success it reports SAVED and broadcasts
	 * the filename. It replaces the loader field, so onDestroy then inspects the saver.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				
				// Returning here skips the shared error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	
	}
	
	/**
	 * commit() writes synchronously, so the status is stored before any broadcast that follows,
	 * and receivers that call getStatus see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Includes the current status so receivers can tell which job failed; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playListId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playListId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every job path sends broadcasts through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks an active loader as cancelled unless a save is in progress, so a running save is
		// not flagged cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker, so the
		// flags reach the running job at once instead of waiting in the queue behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so it shows even for a request
				// that fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FILE_CACHE_MAX_AGE_MILLISECS);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation of any kind takes priority over the load result.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, (String) null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast is sent, so receivers that call
								// getCurrentPlaylist get the new playlist.
								Audio470647_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
							return;
						}
					}
				} else {
					// A null or empty filename is treated as a load error without starting a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio470647_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;

					// Callers must supply all four resource ids; a missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for an id it cannot
					// resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns the save off. A null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING: with filename null and the flag
					// true, savePlaylist(playlist, null) fails its filename check.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;

					// A cancel that arrived before this job began stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError((String) null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the id, title, description, folder,
							// author and artwork of the current one; only the tracks come from the
							// resource arrays.
							expander = new PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.folder = currentPlaylist.folder;
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								// Build the expanded playlist from the resource arrays.
								Playlist expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

								playlist = expandedPlaylist;
							}
						}
					}

					// A cancel during the build wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; the static field is
						// replaced only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio470647_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save starts only after the EXPANDED broadcast, so the status then
						// moves on to SAVING, followed by SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, currentPlaylistId);
					}
				} else {
					// Expanding needs a playlist from an earlier load or expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and it sets ERROR_SAVING itself when the current
				// playlist or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio470647_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
