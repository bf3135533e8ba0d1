/*
 * Loads, expands and saves a Playlist one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Each step is also recorded as a status name in
 * private shared preferences, so the static helpers can read it from any ContextWrapper.
 * onHandleIntent picks the work from the action, built from getActionPrefix: LOAD runs
 * loadPlaylist, EXPAND builds a larger playlist from currentPlaylist and four string-array
 * resources, and SAVE writes currentPlaylist. A CANCEL intent is handled in onStartCommand on the
 * main thread, which sets volatile fields that the worker checks between steps.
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

public class Audio470650_PlaylistManager extends IntentService {
	/**
	 * Shared by the service and its callers; replaced only after a successful load or expansion,
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and only to true; EXPAND reads it before it starts and LOAD
	 * reads it after the load.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcastError sends its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Puts 0 in MAX_AGE_MILLISECS, which turns off the staleness check because loadPlaylist needs
	 * maxAgeMillis > 0. An intent without that extra gets the default of 86400000 ms.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.action.LOAD",
				null, context, Audio470650_PlaylistManager.class);
		intent.putExtra(
				"com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}
	/**
	 * Returns a playlist only when the loader is neither cancelled nor failed and the data is not
	 * stale; every other path returns null, and the status it sets explains why. Example: with
	 * maxAgeMillis 86400000 and a timestamp 90000000 ms old, ageMillis > maxAgeMillis gives STALE.
	 * A timestamp later than the current time gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null; loader = new Playlist.PlaylistLoader(); if
				(loader != null) {
			// The time is taken before the load, so the age is measured from the start of the
			// call.
			try { long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename); if (!loader.isCancelled() && !loader.isFailed())
			{ long ageMillis = currentTimeMillis - loader.timestamp; if
			(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis >
			maxAgeMillis)) { setStatus(PlaylistStatus.STALE); return
			playlist; } playlist = loader.getPlaylist(this); setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist); return playlist; } else if (loader.isFailed()) {
			setStatus(PlaylistStatus.ERROR_LOADING); } } catch (FileNotFoundException e1) {
					// FileNotFoundException is a subclass of IOException, so it must be caught
					// first to get the more specific NOT_FOUND status.
					setStatus(PlaylistStatus.NOT_FOUND); } catch (IOException e1) {
							e1.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		// Reads the same preferences file and key that setStatus writes and gives UNKNOWN when the
		// key is absent. valueOf throws IllegalArgumentException if the stored text is not a
		// constant name.
		return playlist; } static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
			PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
			SharedPreferences sharedPreferences = contextWrapper
					.getSharedPreferences(
							"com.dev.app.cheb.azzdin.Audio470650.PlaylistManager",
							Context.MODE_PRIVATE); if (sharedPreferences != null &&
							sharedPreferences.contains("STATUS")) {
								resultStatus = PlaylistStatus.valueOf(sharedPreferences.getString(
										"STATUS", PlaylistStatus.UNKNOWN.name()));
							}
			// Action strings are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
			// "action.CANCEL"; broadcast actions use it too.
			return resultStatus; } public static String getActionPrefix() {
								return "com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.";
							} static Playlist getCurrentPlaylist()
			{ return currentPlaylist;
		}
		public Audio470650_PlaylistManager() {
			super("Audio470650_PlaylistManager");
		}
		static void setCurrentPlaylist(Playlist playlist) {
			currentPlaylist = playlist;
		} static boolean
				isExpanding(ContextWrapper contextWrapper)
			{ return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING); }
		/**
		 * EXPANDING counts as loading here and as saving in isSaving, so both report true during
		 * an expansion.
		 */
		static boolean isLoading(ContextWrapper contextWrapper) {
			PlaylistStatus status = readStatus(contextWrapper); return
					(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper contextWrapper)
			{ PlaylistStatus status = readStatus(contextWrapper); return (status ==
					PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}
		/**
		 * A null playlist, or a null or empty file, gives ERROR_SAVING and an error broadcast.
		 * Otherwise the playlist is wrapped in a new loader that replaces the loader field, so a
		 * CANCEL during the save reaches this loader.
		 */
		private void savePlaylist(Playlist currentSavingPlaylist, String file) {
			if (currentSavingPlaylist == null || file == null || "".equals(file))
			{ setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null); } else {
				// SAVING is set before save runs, so onDestroy leaves the save loader's state
				// alone.
				setStatus(PlaylistStatus.SAVING); loader = new
						Playlist.PlaylistLoader(currentSavingPlaylist); if (loader != null) {
			try { loader.save(this, file);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME",
					file); broadcastManager.sendBroadcast(intent); } catch
			(IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null); } } } }
		/**
		 * commit writes synchronously, so readStatus elsewhere sees the new value as soon as this
		 * returns.
		 */
		private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
			"com.dev.app.cheb.azzdin.Audio470650.PlaylistManager",
			Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) { editor.putString("STATUS",
					status.name());
					editor.commit();
			}
		}
		}
		/**
		 * Every broadcast goes through broadcastManager, and onCreate runs before any intent is
		 * handled.
		 */
		@Override public void onCreate() {
			super.onCreate();
			broadcastManager = LocalBroadcastManager
					.getInstance(this);
		}
		/**
		 * Marks a pending or running loader cancelled unless a save is in progress, and cancels a
		 * pending or running expander.
		 */
		@Override public void onDestroy()
			{ if (status != PlaylistStatus.SAVING) { if (loader != null && (loader.isPending() ||
					loader.isRunning())) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; } } if (expander
							!= null && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
			super.onDestroy();
		}
		@Override protected void onHandleIntent(Intent intent)
		{
			if (intent != null) {
				final String action = intent.getAction(); if
						(Audio470650_PlaylistManager.getActionPrefix().concat("action.LOAD")
								.equals(action)) {
					// LOADING is stored before the extras are read, so isLoading is already true
					// during the whole load.
					setStatus(PlaylistStatus.LOADING); final String
							filename = intent
							.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME"); long maxAgeMillis =
									intent.getLongExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS",
											86400000L); Playlist loadedPlaylist = null;
			if (filename != null &&
									!"".equals(filename)) { loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over a result: a playlist loaded just before CANCEL is not stored
			// in currentPlaylist, although loadPlaylist has already passed it to
			// AudioService.onPlaylistLoaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
					expander.isCancelled()))
			{ setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); }
			else if (loadedPlaylist == null) { Intent intent1 = new Intent();
			// The STATUS extra gives the reason set by loadPlaylist, such as STALE, NOT_FOUND or
			// ERROR_LOADING.
			intent1.setAction("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intent1.addCategory(Intent.CATEGORY_DEFAULT); intent1.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS",
					status.name());
			intent1.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME",
					filename); broadcastManager.sendBroadcast(intent1); } else { if (loadedPlaylist != null)
						{ Intent intent2 = new Intent();
			intent2.setAction("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_LOADED");
			// Stored before the broadcast, so receivers of PLAYLIST_LOADED can fetch it with
			// getCurrentPlaylist.
			intent2.addCategory(Intent.CATEGORY_DEFAULT); currentPlaylist = loadedPlaylist;
			intent2.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME",
					filename);
			intent2.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID",
					loadedPlaylist.id); broadcastManager.sendBroadcast(intent2); }
			} }
			else
			{ setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); }
			} else if
				(Audio470650_PlaylistManager.getActionPrefix().concat("action.EXPAND")
						.equals(action)) { setStatus(PlaylistStatus.EXPANDING); Playlist
				playlistToExpand = currentPlaylist; if (playlistToExpand != null) { final String playlistId =
						playlistToExpand.id; int filesResId =
						intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID",
								0); int titlesResId =
								intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID",
										0);
			// Each resource id defaults to 0 when its extra is missing; getStringArray then throws
			// Resources.NotFoundException, which is not caught here.
			int descriptionsResId =
					intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0); int trackTypesResId =
									intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID",
											0); final String filename =
													intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME");
			// "".equals(null) is false, so a null filename with the flag set still passes, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) &&
					intent.getBooleanExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));
			// Cancellation is checked only once before the build; the return keeps
			// CANCELLED_EXPANDING as the stored status.
			Playlist expandedPlaylist = null; if (cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId); return; } else if (playlistToExpand != null) { Resources
					resources = getResources(); if (resources != null) { expander = new
							Playlist.PlaylistExpander(playlistId, playlistToExpand.name); if (expander
									!= null) { final String filenames[] =
											resources.getStringArray(filesResId); final String titles[] =
													resources.getStringArray(titlesResId);
			final String descriptions[] = resources.getStringArray(descriptionsResId);
			final String trackTypes[] = resources
					.getStringArray(trackTypesResId);
			// The expanded playlist takes its id and name through the constructor and copies these
			// five metadata fields from the source playlist.
			expander.folder = playlistToExpand.folder;
			expander.description = playlistToExpand.description;
			expander.artwork = playlistToExpand.artwork;
			expander.author = playlistToExpand.author;
			expander.version = playlistToExpand.version;
			expandedPlaylist = expander
					.addTracks(filenames, titles, descriptions, trackTypes).build();
			} } } if (expander != null && expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId); } else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED); AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) { Intent intent3 = new Intent();
			intent3.setAction("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent3.addCategory(Intent.CATEGORY_DEFAULT); currentPlaylist = expandedPlaylist;
			intent3.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID",
					expandedPlaylist.id); broadcastManager.sendBroadcast(intent3); }
			// The optional save runs after the EXPANDED broadcast, so the final stored status
			// becomes SAVED or ERROR_SAVING, not EXPANDED.
			if (saveAfterExpanding) { savePlaylist(expandedPlaylist, filename); } } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId);
			} } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); }
			} else if
					(Audio470650_PlaylistManager.getActionPrefix().concat("action.SAVE")
							.equals(action))
			{ setStatus(PlaylistStatus.SAVING); savePlaylist(currentPlaylist,
					intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME"));
				} else if
						(Audio470650_PlaylistManager.getActionPrefix().concat("action.CANCEL")
								.equals(action)) {
					// Cancellation is handled in onStartCommand.
				} } } private void broadcastError(String filename, String playlistId)
			{ Intent intent = new Intent();
		// Filename and playlist id are added only when non-null: EXPAND failures send the id,
		// while LOAD and SAVE failures send the filename.
		intent.setAction("com.dev.app.cheb.azzdin.Audio470650.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT); intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS",
				status.name()); if (filename != null) {
			intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) { intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		broadcastManager.sendBroadcast(intent);
		} @Override public int onStartCommand(Intent intent, int flags, int startId)
		{
			// Runs on the main thread as soon as the intent arrives, not after queued work, so it
			// can reach a load or expansion in progress; the CANCEL intent is still queued
			// afterwards, where onHandleIntent does nothing with it.
			if (intent != null) {
				final String action = intent.getAction(); if
						(Audio470650_PlaylistManager.getActionPrefix().concat("action.CANCEL")
								.equals(action)) { cancelled = true;
			// The loader is cancelled by setting its state field directly, which isCancelled then
			// reports.
			if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if (expander != null)
			{ expander.cancel();
			} stopSelf(); } } return super.onStartCommand(intent, flags, startId);
		}
}
