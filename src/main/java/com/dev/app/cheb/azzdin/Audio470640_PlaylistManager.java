/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with the broadcast prefix.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static helpers can answer status questions without reaching the service. A loaded or expanded
 * playlist is kept in the static currentPlaylist, and later expand and save requests start from
 * it, so a load normally comes first. A cancel intent is handled in onStartCommand on the main
 * thread, where it sets flags that the worker checks after its steps.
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

public class Audio470640_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dev.app.cheb.azzdin.Audio470640.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.dev.app.cheb.azzdin.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /* One day */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * The preference file name is the action prefix without its trailing dot.
     */
    private static final String PREF_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Created in onCreate; every result and error broadcast goes through it, so the broadcasts
     * stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The loader and expander are written on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Latest status; broadcastError and the not-loaded broadcast read this field rather than the
     * stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand; while it is true, the load and expand branches
     * report cancellation instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with callers of setCurrentPlaylist
     * and getCurrentPlaylist; expand and save both start from it.
     */
    private static Playlist currentPlaylist;

    public Audio470640_PlaylistManager() {
        super("Audio470640_PlaylistManager");
    }

    /*
     * Reads the last status stored in the preferences
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        // Defaults to UNKNOWN when nothing has been stored yet; the stored string is the name()
        // that setStatus wrote, and valueOf turns it back into the enum constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    /**
     * Builds an explicit intent that names this service class and carries the file to load.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD,
                            null, context, Audio470640_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        /*
         * A maximum age of zero accepts a cached playlist of any age,
         * see loadPlaylist()
         */
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /*
     * Prefix of the actions handled by this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
     * passes the age test; otherwise it returns null and leaves ERROR_LOADING, STALE or NOT_FOUND,
     * or the status unchanged on cancel, for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String fileName, long maxCacheEntryAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with now at 10,000 and a timestamp of 4,000 the age is 6,000 ms; the
                // one-day default accepts it, while a maximum of 5,000 marks the playlist STALE. A
                // timestamp later than now gives a negative age, which fails the range test.
                final long cacheEntryAge = now - loader.timestamp;
                /*
                 * A non-positive maximum age accepts an entry of any age
                 */
                if ((maxCacheEntryAgeMillis <= 0L)
                        || ((cacheEntryAge >= 0L) && (cacheEntryAge <= maxCacheEntryAgeMillis))) {
                    result = loader.getPlaylist(this);
                }
                else { 
                    setStatus(PlaylistStatus.STALE);

                    return null;
                }
                // AudioService learns of the playlist here, before onHandleIntent stores it as
                // current and broadcasts it.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch(FileNotFoundException fnfx) {
                // A missing file is caught ahead of the general IOException, so it gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * A null playlist, a null or empty file name, or an IOException from the loader all end in
     * ERROR_SAVING with an error broadcast that carries the file name; only a completed save sends
     * the saved broadcast.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if (p != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set before the loader is replaced, so onDestroy, which skips cancelling
            // while SAVING, lets the save run on.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                /*
                 * Broadcast a completion message.
                 */
                Intent i = new Intent();
                i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(i);
                return;
            }
            catch (IOException e) {
            	e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the stored status is current by the time any broadcast that
     * follows is sent and a listener calls getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which operation failed or was cancelled; the file name and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they can be called from any context without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper c) {
    	return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return (status == PlaylistStatus.LOADING) || 
    			(status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = getStatus(c);
    	return (status == PlaylistStatus.SAVING) || 
    			(status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster has to exist before any intent is handled, because every branch of
        // onHandleIntent may broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Playlist saves are continued even if the user wants to stop the
         * application
         */
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a save queued after a
	 * load sees the playlist that the load stored.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isBusy reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0, so the one-day default applies only to intents
                // that lack this extra.
                final long maxCacheEntryAgeMillis = intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS, 
                            DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName == null) || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                    return;
                }
                final Playlist p = loadPlaylist(fileName, maxCacheEntryAgeMillis);
                // Cancellation is checked after the load returns, so a cancel that arrives
                // mid-load is reported as CANCELLED_LOADING even when a playlist was produced, and
                // that playlist is not stored.
                final boolean cancelled = this.cancelled || ((loader != null) && loader.isCancelled()) ||
                					   ((expander != null) && expander.isCancelled());
                if (cancelled) {
                    /*
                     * Report the cancelled load as an error
                     */
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (p != null) {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so receivers can fetch
                    // it with getCurrentPlaylist.
                    currentPlaylist = p;
                    i.putExtra(EXTRA_FILENAME, fileName);
                    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcaster.sendBroadcast(i);
                }
                else {
                	/*
                	 * If the playlist wasn't loaded, regardless of its status, 
                	 * then broadcast the problem.
                	 */
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is the one loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, which lets receivers tell a stale cache from a missing file.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the stored playlist; with none loaded it goes straight to
                // ERROR_EXPANDING with no ids.
                final Playlist current = currentPlaylist;
                if (current != null) {
	                final String currentPlaylistId = current.id;
	                // Each resource id defaults to 0 when its extra is absent and is passed
	                // straight to getStringArray, so the sender has to supply all four arrays.
	                final int filesRedId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs the flag and a file name that is not the empty string; a null
	                // name passes this test, and savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !("").equals(fileName) &&
	                					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
	                Playlist p;
	                // A cancel received before this point skips the expansion and is reported at
	                // once.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, current.id);
	                    p = null;
	                }
	                else if (current != null) {
	                    Resources res = getResources();
	                    if (res != null) {
	                        /*
	                         * Build the expanded playlist from the string array
	                         * resources named in the intent
	                         */
	                        expander = new Playlist.PlaylistExpander(current.id, current.name);
	                        if (expander != null) {
	                            final String[] files = res.getStringArray(filesRedId);
	                            final String[] titles = res.getStringArray(titlesResId);
	                            final String[] descriptions = res.getStringArray(descriptionsResId);
	                            final String[] types = res.getStringArray(typesResId);
	                            // The expander copies the folder and descriptive fields of the
	                            // current playlist, adds tracks from the four arrays and builds a
	                            // new playlist under the same id and name.
	                            final Playlist.PlaylistExpander e = expander;
		                        e.folder = current.folder;
		                        e.title = current.title;
		                        e.author = current.author;
		                        e.description = current.description;
		                        e.artwork = current.artwork;
	                            p = e.addTracks(files, titles, descriptions, types).build();
	                        }
	                        else {
	                        	p = null;
	                        }
	                    }
	                    else {
	                    	p = null;
	                    }
	                }
	                else {
	                	p = null;
	                }
	                // The expander is checked again because a cancel can arrive while tracks are
	                // added.
	                if ((expander != null) && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, currentPlaylistId);
	                }
	                else if (p != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(p);
	                    final Intent i = new Intent();
	                    i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The expanded playlist replaces the current one before the broadcast, so
	                    // a later save intent writes the expanded version.
	                    currentPlaylist = p;
	                    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
	                    broadcaster.sendBroadcast(i);
		                // The save runs after the expanded broadcast, so listeners see EXPANDED
		                // first and then SAVED or an error from savePlaylist.
		                if (saveAfterExpanding) {
	                		/*
	                		 * Save the expanded playlist
	                		 */
		                	savePlaylist(p, fileName);
		                }
		            }
		            else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
		            	// The status test above stops a second error broadcast when the cancel
		            	// branch has already reported CANCELLED_EXPANDING.
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, currentPlaylistId);
		            }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                final Playlist p = currentPlaylist;
                savePlaylist(p, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Nothing to do: the cancelled flag was already set in
            	// onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
     * takes effect at once instead of waiting behind the running request; the cancel intent still
     * goes to the queue, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
