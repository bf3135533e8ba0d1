/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers build intents such as
 * createLoadIntent. onHandleIntent picks the action, then calls loadPlaylist, expands the static
 * currentPlaylist, or calls savePlaylist. It then broadcasts a loaded, expanded, saved, not-loaded
 * or error intent. Load, expand and save record a PlaylistStatus through setStatus, both in the
 * volatile field and in shared preferences, so the static isLoading-style checks can read it from
 * other components. A cancel intent is handled at once in onStartCommand, which flags the current
 * loader and expander and then stops the service.
 */
package com.dev.app.cheb.azzdin;

import static com.dev.app.cheb.azzdin.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470653_PlaylistManager extends IntentService {

    /**
     * Every action, every broadcast and the preferences file name derive from this prefix, so
     * changing it renames all of them; other classes see it only through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.dev.app.cheb.azzdin.Audio470653.PlaylistManager";
    /**
     * Cancel is acted on in onStartCommand before queueing; onHandleIntent does nothing with it
     * when it reaches the worker thread.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /**
     * Success broadcasts carry the filename, the playlist id or both, while error and not-loaded
     * broadcasts also carry the status name under EXTRA_STATUS.
     */
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX
            + ".broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX
            + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX
            + ".broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX
            + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ERROR_ACTION = ACTION_PREFIX
            + ".broadcast.ERROR";

    /**
     * Package-visible, unlike the other extras; it names the file to load, or the file to write
     * for save and for expand with saving.
     */
    static final String EXTRA_FILENAME = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS";
    /**
     * Load age limit: 0 or less disables the freshness check, and a load intent without this extra
     * gets MAX_PLAYLIST_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four carry string-array resource ids for expand; a missing one reads as NO_ID.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honored only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
    private static final int NO_ID = 0;

    /**
     * Status is persisted in a private preferences file named after the action prefix, under the
     * single key PREF_STATUS.
     */
    private static final String SHARED_PREFS = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Static, so it outlives a service instance: a successful load or expand replaces it,
     * setCurrentPlaylist can set it from outside, and expand and save both act on it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile so the cancel in onStartCommand or onDestroy, on the main thread, sees the instance
     * the worker thread assigned last; the same loader field is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; once true it stays true for this service instance, and the load
     * and expand paths check it.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio470653_PlaylistManager() {
        super("Audio470653_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load a playlist.
     */
    static Intent createLoadIntent(final Context aContext,
            final String aFilename) {
        // The max age is set to 0, so a load started from this intent skips the freshness check
        // and accepts a playlist of any age.
        Intent intent = new Intent(ACTION_LOAD, null, aContext,
                Audio470653_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, aFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null if the load was cancelled, failed, stale, missing or
     * unreadable. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, and stays unchanged on
     * cancel.
     */
    private Playlist loadPlaylist(final String aFilename,
            final long aMaxAgeMillisecs) {

        // Load it
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist loadedPlaylist = null;
            try {
                // The time is taken before load runs, so the age is measured against the start of
                // the load.
                long now = System.currentTimeMillis();
                loader.load(this, aFilename);
                // Cancel wins over failure: if both flags are set, status stays as it was (LOADING
                // when called from onHandleIntent), and onHandleIntent reports the cancel.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Either the load was cancelled or it failed.
                    // A failure is reported as ERROR_LOADING; a cancel is left to the caller.
                    if (!loader.isCancelled()) {
                        setStatus(ERROR_LOADING);
                    }
                } else {
                    // Is it still fresh enough to use?
                    long millisecsOld = now - loader.timestamp;
                    // Example with the 24-hour default: a file stamped 2 hours ago gives
                    // millisecsOld 7,200,000, within 86,400,000, so it is used; 25 hours gives
                    // 90,000,000 and STALE. A future timestamp makes millisecsOld negative, which
                    // also ends in STALE unless the limit is 0 or less.
                    if (aMaxAgeMillisecs <= 0
                            || (millisecsOld >= 0 && millisecsOld <= aMaxAgeMillisecs)) {
                        // It's still fresh enough to use.
                        // Now parse out the data retaining the details of
                        // each item in the playlist.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(FRESH);

                        // Hand the playlist to the audio service.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND; this catch must come before the IOException
                // one because FileNotFoundException is a subclass of it.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
            // Still null unless the fresh branch ran, so stale, missing, failed and cancelled
            // loads all return null.
            return loadedPlaylist;
        }
        return null;
    }

    /**
     * Reads the persisted status instead of a service field, so it works from any component with a
     * context, even when no service instance is running. With no stored value it returns UNKNOWN;
     * a stored string must be a PlaylistStatus constant name, since valueOf accepts nothing else.
     */
    static PlaylistStatus readStatus(final ContextWrapper aContextWrapper) {
        PlaylistStatus newStatus = UNKNOWN;
        SharedPreferences prefs = aContextWrapper.getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                newStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return newStatus;
    }

    public static String getActionPrefix() {
        // Adds a trailing dot to the prefix, the leading part of every action and broadcast string
        // in this class.
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(final Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Saves the given playlist to the given file.
     */
    private void savePlaylist(final Playlist aPlaylist, final String aFilename) {
        // okay turns false only for bad arguments or an IOException; both paths end in
        // ERROR_SAVING plus an error broadcast below.
        boolean okay = true;
        // A null playlist, a null filename or an empty filename skips writing entirely.
        if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
            // Don't allow the process to get cancelled while it's
            // saving.
            // Otherwise it could end up with a half-written, corrupt file.
            setStatus(SAVING);

            // Now save the playlist.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader != null) {
                try {
                    // SAVED is set only when save returns without throwing; an IOException leaves
                    // status at SAVING until ERROR_SAVING is set below.
                    loader.save(this, aFilename);
                    setStatus(SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                    okay = false;
                }

                if (okay) {
                    // Notify anyone who's interested that the playlist
                    // has been saved.
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The saved broadcast carries the filename so receivers can tell which file
                    // was written.
                    intent.putExtra(EXTRA_FILENAME, aFilename);
                    broadcastManager.sendBroadcast(intent);
                }
            } else {
                return;
            }
        } else {
            okay = false;
        }

        if (!okay) {
            // The error broadcast comes after setStatus so that its EXTRA_STATUS reads
            // ERROR_SAVING.
            setStatus(ERROR_SAVING);
            broadcastError(aFilename, null);
        }
    }

    /**
     * Updates status in memory and in persistent storage so that any activity
     * can read it.
     * 
     * @see PlaylistStatus
     */
    private void setStatus(final PlaylistStatus aStatus) {
        // The field is set first, so the error and not-loaded broadcasts, which read status, see
        // the new value.
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, aStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus from another
                // component returns the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the error broadcast with whatever status is current, so callers set the failure status
     * first. The filename and playlist id are added only when non-null, so receivers must treat
     * both as optional.
     */
    private void broadcastError(final String aFilename, final String aPlaylistId) {
        // Report the error back to anyone who's listening.
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (aFilename != null) {
            intent.putExtra(EXTRA_FILENAME, aFilename);
        }
        if (aPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if is currently busy expanding a playlist, false otherwise.
     */
    static boolean isExpanding(final ContextWrapper aContextWrapper) {
        PlaylistStatus status = readStatus(aContextWrapper);
        return status == EXPANDING;
    }

    /**
     * @return true if is currently busy loading or expanding a playlist.
     */
    static boolean isLoading(final ContextWrapper aContextWrapper) {
        PlaylistStatus status = readStatus(aContextWrapper);
        // Expanding also counts as loading here, so this is true for both LOADING and EXPANDING.
        return (status == LOADING || status == EXPANDING);
    }

    /**
     * @return true if is currently busy saving or expanding a playlist, false
     *         otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper aContextWrapper) {
        PlaylistStatus status = readStatus(aContextWrapper);
        // Grouped together because a successful expand can go straight on to a save.
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every load, expand and save path sends its
        // result through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if it's running and this service is shutting down.

        // Do NOT allow the process to get cancelled if it happens to be
        // saving. Otherwise the file could end up in a corrupted state.
        if (status != SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The loader is cancelled by writing its state directly, while the expander
                    // below is cancelled regardless of status.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent aIntent) {
        if (aIntent != null) {
            final String action = aIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even an invalid request
                // passes through LOADING before ERROR_LOADING.
                setStatus(LOADING);

                // Make sure we have a valid filename
                final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
                // An intent from createLoadIntent supplies 0 here; any other load intent without
                // the extra gets the 24-hour limit.
                final long maxAgeMillisecs = aIntent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename,
                            maxAgeMillisecs);

                    // If the service was cancelled while loading the
                    // playlist, report that instead.
                    boolean cancelled = this.cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled());
                    // Any of three sources counts: the service flag, the loader's own cancel or
                    // the expander's cancel. A cancel overrides a returned playlist, which then is
                    // not stored as currentPlaylist and gets no loaded broadcast.
                    if (cancelled) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null here means STALE, NOT_FOUND or ERROR_LOADING, and the broadcast
                        // passes that status so receivers can tell which.
                        if (loadedPlaylist == null) {
                            // Broadcast the error
                            Intent intent = new Intent();
                            intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent);
                        } else {
                            // If the playlist was loaded successfully, tell
                            // anyone who is interested.
                            if (loadedPlaylist != null) {
                                Intent intent = new Intent();
                                intent.setAction(PLAYLIST_LOADED_ACTION);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loadedPlaylist;
                                intent.putExtra(EXTRA_FILENAME, filename);
                                intent.putExtra(EXTRA_PLAYLIST_ID,
                                        loadedPlaylist.id);
                                broadcastManager.sendBroadcast(intent);
                            }

                        }
                    }
                } else {
                    // A null or empty filename ends here with ERROR_LOADING; for a null name the
                    // error broadcast has no filename extra.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand works on the static currentPlaylist, so a load or setCurrentPlaylist must
                // come first; with none, it ends in ERROR_EXPANDING and an error broadcast with
                // neither filename nor id.
                setStatus(EXPANDING);

                // expand the current playlist
                String playlistId = null;
                // Read once into a local so the whole expand works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    // Get the resources.
                    final int filesResId = aIntent.getIntExtra(
                            EXTRA_FILES_RES_ID, NO_ID);
                    final int descriptionsResId = aIntent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, NO_ID);
                    final int titlesResId = aIntent.getIntExtra(
                            EXTRA_TITLES_RES_ID, NO_ID);
                    final int trackTypesResId = aIntent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, NO_ID);

                    // Get the filename to save to (if any)
                    String filename = aIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "", so it still allows saving when the flag
                    // is set; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && aIntent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    boolean cancelled = this.cancelled;
                    // A cancel that arrived before expansion started returns at once, with
                    // CANCELLED_EXPANDING and the original playlist id.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before any work starts, so a
                                // cancel from the main thread can reach it during addTracks.
                                expander = new Playlist.PlaylistExpander(
                                        originalPlaylist.id,
                                        originalPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources
                                            .getStringArray(filesResId);
                                    final String[] titles = resources
                                            .getStringArray(titlesResId);
                                    final String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);

                                    // Now expand the playlist.
                                    expander.folder = originalPlaylist.folder;
                                    expander.author = originalPlaylist.author;
                                    expander.info = originalPlaylist.info;
                                    expander.description = originalPlaylist.description;
                                    expander.location = originalPlaylist.location;
                                    expandedPlaylist = expander.addTracks(files,
                                            titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Checked after build, so a cancel that came in while tracks were being added
                    // discards the result even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order on success: status EXPANDED, audio service notified,
                            // currentPlaylist replaced and broadcast, then the optional save,
                            // which moves status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(EXPANDED);

                            // Let the audio service know about the expansion.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Now tell our broadcast receiver.
                            if (expandedPlaylist != null) {
                                Intent intent = new Intent();
                                intent.setAction(PLAYLIST_EXPANDED_ACTION);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                intent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // No built playlist, for example when getResources returned null, ends
                            // in ERROR_EXPANDING, reported with the original id.
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its arguments; a null
                // currentPlaylist or a missing filename then moves it to ERROR_SAVING.
                setStatus(SAVING);
                String filename = aIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent aIntent, final int aFlags,
            final int aStartId) {
        if (aIntent != null) {
            String action = aIntent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches work
            // already running on the worker thread instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                // Ask the loader and expander to cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Now stop the service.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on to IntentService, which queues it for
        // onHandleIntent, where cancel has no effect.
        return super.onStartCommand(aIntent, aFlags, aStartId);
    }

}
