/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A LOAD reads a
 * file through Playlist.PlaylistLoader, rejects it if it is older than the requested age, and
 * stores it in the static currentPlaylist. EXPAND and SAVE then work on that stored playlist, so
 * either one run before a load or setCurrentPlaylist reports an error. Every phase change goes
 * through setStatus, which also persists the status so getStatus and the is* helpers can read it
 * from any ContextWrapper. CANCEL is handled in onStartCommand on the main thread, flagging the
 * volatile fields that the worker checks between steps.
 */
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

public class Audio470644_PlaylistManager extends IntentService {
	
	// actions for manager intents
	private static final String ACTION_LOAD = "com.dev.app.cheb.azzdin.Audio470644.PlaylistManager.action.LOAD";
	/**
	 * Matched with equals against incoming actions; createLoadIntent rebuilds the LOAD action from
	 * getActionPrefix(), so that prefix and ACTION_LOAD must stay identical.
	 */
	private static final String ACTION_EXPAND = "com.dev.app.cheb.azzdin.Audio470644.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dev.app.cheb.azzdin.Audio470644.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dev.app.cheb.azzdin.Audio470644.PlaylistManager.action.CANCEL";	
	
	// extras for manager intents
	private static final String EXTRA_FILENAME = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS";
	
	/**
	 * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
	 * carries the playlist id, SAVED carries the filename, and ERROR carries the status plus
	 * whichever of filename and id is non-null.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";	
	private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Persisting the status here lets readers see the last phase even after the service instance
	 * has been destroyed.
	 */
	private static final String STATUS_PREFS_NAME = "com.dev.app.cheb.azzdin.Audio470644.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	private static final String STATUS_DEFAULT = PlaylistStatus.UNKNOWN.name();
	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored name goes through
	 * valueOf, which throws IllegalArgumentException for a string that is not a PlaylistStatus
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if(statusPrefs != null) {
			if(statusPrefs.contains(STATUS_PREFS_KEY))
				result = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREFS_KEY, STATUS_DEFAULT));
		}
		return result;
	}	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if(status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}		
	/**
	 * EXPANDING also counts as loading, so a caller waiting for a load also waits out an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if(status == PlaylistStatus.LOADING)
			result = true;
		else
			if(status == PlaylistStatus.EXPANDING)
				result = true;
		return result;
	}	
	/**
	 * EXPANDING counts as saving too, since an expansion can end with savePlaylist when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if(status == PlaylistStatus.SAVING)
			result = true;
		else
			if(status == PlaylistStatus.EXPANDING)
				result = true;
		return result;
	}	
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; it is written by LOAD and EXPAND on the worker
	 * thread and read by other classes through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * broadcastError reads this field, so each caller runs setStatus before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return "com.dev.app.cheb.azzdin.Audio470644.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio470644_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAge > 0 test in loadPlaylist, so a file of any age is
		// accepted; leaving the extra out would instead apply the one-day default.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE works on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
	
	public Audio470644_PlaylistManager() {
		super("Audio470644_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while a long load or
	 * expansion is still running. The CANCEL intent still goes to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) 
					expander.cancel();
				// Once the service stops, onDestroy also cancels a loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename skips loading and is reported as ERROR_LOADING
				// through the error broadcast, not NOT_LOADED.
				if(filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);		
					// Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
					// even when pl was built, and currentPlaylist keeps its previous value.
					if(!cancelled && (loader == null || !loader.isCancelled()
							) && (expander == null  || !expander.isCancelled())) {
						if(pl != null) {
							if(pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps the playlist being expanded fixed even if currentPlaylist
				// is replaced during the expansion.
				final Playlist pl = currentPlaylist;
				String pl_id = null;
				if(pl != null) {
					pl_id = pl.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both a non-empty filename and the extra set to true; a null
					// filename passes this test because "".equals(null) is false, and savePlaylist
					// then reports ERROR_SAVING.
					boolean save = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					Playlist expanded_pl = null;				
					if(!cancelled) {
						if(pl != null) {
							final Resources res = getResources();
							if(res != null) {
								// Storing the expander in the field lets onStartCommand or
								// onDestroy cancel it while addTracks and build run; it takes the
								// id and name from pl and then copies the remaining metadata.
								expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if(expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = pl.folder;
								expander.title = pl.title;
								expander.description = pl.description;
								expander.author = pl.author;
								expander.genre = pl.genre;
								expanded_pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							} // end if(res != null)
						}
					}
					else {
						// A cancel that arrives before expansion starts is reported here with
						// pl.id; the status check just below then stops a second report.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancellation before expanding was already reported above
					}
					else if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl_id);
					}
						else {					
					if(expanded_pl != null) { 
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist;
						// currentPlaylist switches to the expanded one just below.
						AudioService.onPlaylistExpanded(expanded_pl);						
						if(expanded_pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded_pl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}							
						// The save runs after the EXPANDED broadcast, so its SAVED or ERROR_SAVING
						// broadcast follows it.
						if(save)
							savePlaylist(expanded_pl, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pl_id);
					}
						}
				} //end if(pl != null)
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled; a null
				// playlist yields ERROR_SAVING.
				Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);									
			}			
			else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * age check passed. Otherwise it returns null, leaving STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaving LOADING unchanged when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
		try {
			// Taking the time before load means the time spent reading the file does not count
			// toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.timestamp;
				// Example: with maxAge 86400000 and a file saved 25 hours earlier, age is
				// 90000000, which exceeds maxAge, so the status is STALE. A timestamp later than
				// now gives a negative age, which is also treated as stale.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded(pl);
				}
			}
			else if(loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch(FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		}
		return pl;
	}	
	
	/**
	 * Wraps pl in a new loader held in the loader field; onDestroy leaves it alone while the
	 * status is SAVING. A null pl, a null or empty filename, or an IOException leaves saved false,
	 * which leads to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean saved = false;
		if(pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is updated first, then the value is committed; commit writes synchronously, so
	 * getStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
		if(statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if(editor != null) {
				editor.putString(STATUS_PREFS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status names the reason; the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so an in-progress save can finish; a pending
		// or running load is cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}	
}
