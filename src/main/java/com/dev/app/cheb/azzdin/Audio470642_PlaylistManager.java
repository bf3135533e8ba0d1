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
 * An {@link IntentService} subclass for managing an audio playlist in the background. From LOADING comes
 * either ERROR_LOADING, CANCELLED_LOADING, NOT_FOUND, FRESH or STALE. SAVING ends in SAVED or ERROR_SAVING,
 * and EXPANDING ends in EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING. The status is kept in the
 * shared preferences.
 */
public class Audio470642_PlaylistManager extends IntentService {

    /**
     * Loads a playlist from filename and sends a playlist-loaded/not-loaded broadcast if successful/unsuccessful.
     */
    private static final String ACTION_LOAD = "com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.action.LOAD";

    // The currently loaded playlist, if any.
    private static Playlist currentPlaylist = null;

    // Saves a playlist out to filename and sends a playlist-saved broadcast if successful.
    private static final String ACTION_SAVE = "com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.action.SAVE";

    // Creates an expanded playlist from the currently loaded short playlist.
    // Saves the expanded playlist out to filename if successfully expanded and requested.
    private static final String ACTION_EXPAND = "com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.action.EXPAND";

    // Cancels the running load or expansion.
    private static final String ACTION_CANCEL = "com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.action.CANCEL";

    /** Parameters for ACTION_LOAD. */
    public static final String EXTRA_FILENAME = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for ACTION_LOAD. A value of 0 or less turns the check off, since
     * loadPlaylist only tests positive limits.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used only when the load intent has no age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     * createLoadIntent always sets 0, so this default applies only to intents built elsewhere.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hours

    /** Parameters for ACTION_EXPAND. */
    public static final String EXTRA_FILES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Prefix of the action and broadcast strings.
    public static final String ACTION_PREFIX = "com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.";

    /** Broadcasts are sent in response to load, save, expand, or cancel operations. */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.dev.app.cheb.azzdin.Audio470642.PlaylistManager.broadcast.ERROR";

    /** Extras sent with the broadcasts. */
    public static final String EXTRA_STATUS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // used in broadcast messages
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so broadcasts always find it
     * set.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Creates the IntentService with a named worker thread.
     */
    public Audio470642_PlaylistManager() {
        super("Audio470642_PlaylistManager");
    }

    /**
     * Keeps the field and the preferences in step. commit() writes synchronously, so a readStatus
     * call right after this returns sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager", MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dev.app.cheb.azzdin.Audio470642.PlaylistManager", MODE_PRIVATE);

        if (null != preferences && preferences.contains("STATUS")) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            currentStatus = PlaylistStatus.valueOf(statusString);
        }

        return currentStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These checks read the persisted status, not the field, so callers outside the service can
     * use them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns an intent which tasks the Playlist Manager with loading the playlist currently saved as filename.
     * @return An intent to load the requested playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component and action, so the intent reaches only this service and is routed in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio470642_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // A maximum age of 0 turns the age check off.
        return intent;
    }

    /**
     * Loads a playlist from the given filename. If the file was not found, the status is set to NOT_FOUND.
     * A playlist older than a positive maxAgeInMillisecs is marked STALE and not returned.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A failed load is marked ERROR_LOADING here; the caller decides what a cancelled
                // load reports.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // Failed or cancelled loading:
                    return newPlaylist;
                }

                // Example: with a limit of 86,400,000 and an age of 90,000,000, the playlist is
                // STALE. An age of exactly the limit still passes, because the test is >. A
                // negative age means the timestamp is later than now, and that also counts as
                // STALE.
                long playlistAge = now - loader.timestamp;
                if (maxAgeInMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }
                else {
                    // Get the playlist for re-use.
                    newPlaylist = loader.getPlaylist(this);
                    // The status becomes FRESH before the audio service receives the playlist and
                    // before the caller broadcasts it.
                    updateStatus(PlaylistStatus.FRESH);

                    // Hand the playlist to the audio service.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Saves the playlist object to the given filename and sends a playlist-saved broadcast if successful,
     * or an error broadcast if not.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING without touching the
        // file. broadcastError leaves out a null filename.
        if (null == playlist || null == filename || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            updateStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field so that a cancel or onDestroy can reach it.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * This is static, so it outlives each service instance, which IntentService stops once its
     * queue is empty.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Receivers tell the failed operation apart by the status name. The filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Destroying the service during a load marks the loader CANCELLED. An expander that is running
     * or waiting is cancelled too.
     */
    @Override
    public void onDestroy() {
        // Don't cancel while SAVING.
        if (status != PlaylistStatus.SAVING && null != loader) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     * @param intent A intent with a particular action defined above, plus a filename for either
     *               loading or saving the playlist and the ACTION_EXPAND defines a couple more extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent may be null when the system restarts the service; such a start does nothing.
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so an invalid request also passes
                // through LOADING before it reaches ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (null == filename || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Cancellation takes precedence: CANCELLED_LOADING is reported even if
                    // loadPlaylist returned a playlist. The cancelled flag is only ever set in
                    // this class, never cleared.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (null != playlist) {

                        if (null != playlist) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            Audio470642_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        // The status extra carries the reason loadPlaylist left, such as STALE or
                        // NOT_FOUND.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist left by a successful load. Without one, the
                // result is ERROR_EXPANDING and the broadcast has no filename or id.
                Playlist shortPlaylist = Audio470642_PlaylistManager.currentPlaylist;
                if (null == shortPlaylist) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // The id is captured up front, so the cancel and error broadcasts report the
                    // short playlist's id.
                    String playlistId = shortPlaylist.id;

                    // 0 is not a valid resource id, so all four array extras are required for
                    // getStringArray to succeed.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is true and the filename is not "". A null
                    // filename still passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before expansion starts skips building the expander
                    // altogether.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shortPlaylist.id);
                        return;
                    }
                    else if (null == shortPlaylist) {
                        playlist = null;
                    }
                    else {
                        Resources resources = getResources();
                        if (null != resources) {
                            playlist = null;
                            // Stored in the field before the long work starts, so onStartCommand
                            // and onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(shortPlaylist.id, shortPlaylist.title);
                            if (null != expander) {
                                String[] filenames = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(typesId);

                                // Playlist-level metadata is carried over from the short playlist
                                // unchanged.
                                expander.folder = shortPlaylist.folder;
                                expander.author = shortPlaylist.author;
                                expander.category = shortPlaylist.category;
                                expander.description = shortPlaylist.description;
                                expander.artwork = shortPlaylist.artwork;

                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a non-null result.
                    if (null != expander && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != playlist) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Hand the expanded playlist to the audio service.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that this playlist has been expanded.
                        if (null != playlist) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, currentPlaylist is the expanded playlist, so a later
                            // ACTION_SAVE or ACTION_EXPAND works on it.
                            Audio470642_PlaylistManager.currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // This runs after the EXPANDED broadcast, so the status goes on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio470642_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * android.content.Context#startService, providing the arguments it supplied and a unique integer
     * token representing the start request. A CANCEL action cancels the running load or expansion;
     * the arguments are passed to the base class unchanged.
     *
     * @param intent  The Intent supplied to android.content.Context#startService, as given. This may
     *                be null if the service is being restarted after its process has gone away, and it had previously
     *                returned anything except START_STICKY_COMPATIBILITY.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return The return value indicates what semantics the system should use for the service's current
     *         started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread. IntentService queues intents for the
            // worker, so handling it in onHandleIntent would only run after the current load or
            // expansion had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels again any loader or expander that is
                // still active.
                stopSelf();
            }
        }

        // The cancel intent is still passed to the base class, so it is queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
