/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and can reject
 * it as stale, EXPAND adds tracks from string-array resources to the loaded playlist, and SAVE
 * writes it back to a file. Each outcome is sent as a local broadcast. The loaded or expanded
 * playlist is kept in a static field, so it carries over between intents and to other components
 * through getCurrentPlaylist. Every status change is also written to SharedPreferences, so
 * readStatus and the isLoading, isExpanding and isSaving helpers can report progress without a
 * service instance. A CANCEL intent is handled on the main thread and flags the running loader or
 * expander.
 */
package com.dev.app.cheb.azzdin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470651_PlaylistManager extends IntentService {
	/**
	 * Incoming actions: onStartCommand acts on CANCEL at once on the main thread, while LOAD,
	 * EXPAND and SAVE run one at a time in onHandleIntent.
	 */
	private static final String IN_ACTION_LOAD 
		= "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.action.LOAD";
	private static final String IN_ACTION_EXPAND 
		= "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.action.EXPAND";
	private static final String IN_ACTION_SAVE
		= "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.action.SAVE";
	private static final String IN_ACTION_CANCEL
		= "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS 
    	= "com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID 
		= "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 
		= "com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 
		= "com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 
	= "com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING 
    	= "com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS";
    
    /**
     * Outgoing local broadcasts. Only ids, filenames and status names go into extras, and the
     * playlist itself stays in currentPlaylist.
     */
    private static final String OUT_ACTION_PLAYLIST_LOADED 
    	= "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String OUT_ACTION_PLAYLIST_NOT_LOADED 
    	= "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String OUT_ACTION_PLAYLIST_SAVED 
    	= "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String OUT_ACTION_PLAYLIST_EXPANDED 
    	= "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String OUT_ACTION_PLAYLIST_ERROR 
    	= "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager.broadcast.ERROR";
    
    /**
     * Names the SharedPreferences file that holds the status. Every action string also starts with
     * PREFIX plus a dot, which getActionPrefix returns.
     */
    private static final String PREFIX = "com.dev.app.cheb.azzdin.Audio470651.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
	
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read and change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * This field is static so the playlist survives between separate LOAD, EXPAND and SAVE intents
     * and across service instances.
     */
    private static Playlist currentPlaylist;
    
	public Audio470651_PlaylistManager() {
		// The string passed here is the name of the worker thread.
		super("Audio470651_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(IN_ACTION_LOAD, 
				null,
				context, Audio470651_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as an intent arrives, so CANCEL can flag work that is
        // already running on the worker thread. The cancel intent is still passed to super and
        // queued, and onHandleIntent ignores it when it comes up.
        if (intent != null) {
            String action = intent.getAction();
            if (IN_ACTION_CANCEL.equals(action)) {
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

    @Override
    public void onDestroy() {
    	// Saving also uses loader, so the loader is left alone while the status is SAVING and a
    	// save in progress is not marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (IN_ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) is used only when the extra is missing.
                // createLoadIntent always sets 0.
                long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	Playlist playlist = null;
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		playlist = loadPlaylist(filename, millisecs);
            		//here we check whether loading was cancelled during/immediately after it has finished
            		if (cancelled || (loader != null && loader.isCancelled())
            				|| (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else {
	            		// The playlist is stored in the static field before the broadcast goes
	            		// out, so receivers can fetch it with getCurrentPlaylist using the id in
	            		// the broadcast.
	            		if (playlist != null) {
		            		if (playlist != null) {
		            			Intent broadcastIntent = new Intent();
		            			broadcastIntent.setAction(OUT_ACTION_PLAYLIST_LOADED);
		            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            			currentPlaylist = playlist;
		            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            			broadcastManager.sendBroadcast(broadcastIntent);
		            		}
		            	} else {
	            			// A null result keeps the status that loadPlaylist set (STALE,
	            			// NOT_FOUND or ERROR_LOADING), and that status is sent in
	            			// EXTRA_STATUS.
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(OUT_ACTION_PLAYLIST_NOT_LOADED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            			broadcastManager.sendBroadcast(broadcastIntent);
		            	} 
            		}
	            }
            } else if (IN_ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// This local variable hides the static one. It holds the playlist from an earlier
            	// LOAD or EXPAND, and without one the expand ends with ERROR_EXPANDING.
            	Playlist currentPlaylist = Audio470651_PlaylistManager.currentPlaylist;
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// The id is captured here so that error broadcasts after the expand can still name
            	// the playlist.
            	String playlistId = currentPlaylist.id;
            	
            	// Each resource id defaults to 0, and Resources.getStringArray throws
            	// NotFoundException for an id that does not exist, so callers must supply all four
            	// ids.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// For example, a filename of "" gives false, so nothing is saved. A null filename
            	// with the flag set gives true, and savePlaylist then broadcasts ERROR_SAVING.
            	boolean saveAfterExpanding = 
        			!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylist.id);
            		return;
            	} else if (currentPlaylist != null) {
            		// Get the resources
                    Resources res = getResources();
                    if (res != null ) {
                        String [] files = null;
                        String [] titles = null;
                        String [] descriptions = null;
                        String [] trackTypes = null;
                        
                        // The expander copies the metadata of the current playlist, then build
                        // returns a new playlist with the added tracks. The static field is not
                        // changed until the expand succeeds.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                        	files = res.getStringArray(filesResId);
                        	titles = res.getStringArray(titlesResId);
                        	descriptions = res.getStringArray(descriptionsResId);
                        	trackTypes = res.getStringArray(trackTypesResId);
                        	expander.folder = currentPlaylist.folder;
                        	expander.author = currentPlaylist.author;
                        	expander.category = currentPlaylist.category;
                        	expander.description = currentPlaylist.description;
                        	expander.location = currentPlaylist.location;
                        	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
            	}
            	// This check runs after build, so a CANCEL that arrived during track adding
            	// discards the result.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	} else {
            		if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// This receives the expanded playlist. The static is
                		// replaced with the expanded one only afterwards.
                		AudioService.onPlaylistExpanded(playlist);
                		if (playlist != null) {
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(OUT_ACTION_PLAYLIST_EXPANDED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			Audio470651_PlaylistManager.currentPlaylist = playlist;
	            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcastManager.sendBroadcast(broadcastIntent);
                		}
                		if (saveAfterExpanding) {
                			savePlaylist(playlist, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
            	}
            } else if (IN_ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the static field holds. If no playlist has been loaded,
            	// savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (IN_ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the playlist, or null with the status set to explain why. Timing starts before load,
     * so a file written during loading does not count as newer than the start time.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		long timeBeforeLoading = System.currentTimeMillis();
        		loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, a start time of 10000 and a file timestamp of 4000 give an age
					// of 6000. With a max age of 5000 that is STALE. A negative age, meaning a
					// timestamp in the future, is also treated as stale.
					long playlistAge = timeBeforeLoading - loader.timestamp;
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename up front. On success the status becomes
     * SAVED and a SAVED broadcast is sent, and on an IOException an error broadcast is sent
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);
        	// The save gets its own loader in the field, so a CANCEL can reach it, but onDestroy
        	// leaves it alone while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
            	try {
            		loader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		Intent broadcastIntent = new Intent();
        			broadcastIntent.setAction(OUT_ACTION_PLAYLIST_SAVED);
        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(broadcastIntent);
    			} catch (IOException e) {
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
            }
    	}
    }
    
    /**
     * commit writes synchronously, so readStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	
    	this.status = status;

    	//store latest status in shared preferences
    	SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor e = prefs.edit();
    		if (e != null) {
    			e.putString(PREF_STATUS, status.name());
    			e.commit();
    		}
    	}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	
    	//open stored latest status from shared preferences
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    /**
     * Sends the current status field, so callers call setStatus before this. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {

    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(OUT_ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio470651_PlaylistManager.readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING);  
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio470651_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;  
    }
    
    /**
     * Returns true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio470651_PlaylistManager.readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING);  
    }

    /**
     * Returns the static playlist that LOAD and EXPAND set, which is null until one succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Receivers can match this prefix against the action strings of both the incoming and outgoing
	 * intents.
	 */
	public static String getActionPrefix() {
    	return PREFIX + ".";
    }
}
