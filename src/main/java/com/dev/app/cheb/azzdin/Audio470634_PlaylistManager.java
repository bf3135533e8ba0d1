/*
 * An IntentService that loads, expands, saves and cancels a playlist in response to action
 * intents, reporting each outcome through local broadcasts. Every setStatus call also writes the
 * status to SharedPreferences, so the static isLoading, isExpanding and isSavingOrExpanding
 * helpers can read it from any component. The loaded or expanded playlist lives in a static field
 * shared across service instances, and expand and save both work on it, so a successful load or a
 * setCurrentPlaylist call must come first. A cancel intent is caught in onStartCommand on the main
 * thread and flags the current loader and expander, which the worker thread checks after each
 * step.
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

public class Audio470634_PlaylistManager extends IntentService {
    private static final String BASE_INTENT_ACTION_NAME = "com.dev.app.cheb.azzdin.Audio470634.PlaylistManager";
    private static final String BASE_INTENT_EXTRA_NAME = "com.dev.app.cheb.azzdin.PlaylistManager";
    public static final String ACTION_LOAD = BASE_INTENT_ACTION_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = BASE_INTENT_ACTION_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = BASE_INTENT_ACTION_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = BASE_INTENT_ACTION_NAME + ".action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = BASE_INTENT_ACTION_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_INTENT_ACTION_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_INTENT_ACTION_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BASE_INTENT_ACTION_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BASE_INTENT_ACTION_NAME + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME = BASE_INTENT_EXTRA_NAME + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = BASE_INTENT_EXTRA_NAME + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = BASE_INTENT_EXTRA_NAME + ".extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = BASE_INTENT_EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_INTENT_EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = BASE_INTENT_EXTRA_NAME + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = BASE_INTENT_EXTRA_NAME + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_INTENT_EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = BASE_INTENT_EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";

    /**
     * The preferences file reuses the action base name and holds only the status entry.
     */
    private static final String PREF_FILE_NAME = BASE_INTENT_ACTION_NAME;
    public static final String PREF_STATUS_NAME = "STATUS";

    /**
     * In-memory copy of the last status; volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel intent and never reset, so once cancelled this instance reports every
     * later load or expand as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * These hold the most recent task so onStartCommand and onDestroy, on the main thread, can
     * cancel it while the worker is busy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives this service instance, which is destroyed when its queue
     * empties.
     */
    private static Playlist currentPlaylist = null;

    public Audio470634_PlaylistManager() {
        super("Audio470634_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcaster is always set when
        // onHandleIntent and the broadcast helpers use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio470634_PlaylistManager.ACTION_LOAD, null, context, Audio470634_PlaylistManager.class);
        intent.putExtra(Audio470634_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio470634_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when loading succeeds and the data is fresh enough; otherwise it
     * returns null and leaves the reason in status, except on cancel, where the caller's LOADING
     * stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist newPlaylist = null;
        PlaylistStatus loadingErrorStatus = PlaylistStatus.UNKNOWN;
        try {
            // Taken before load so the time spent loading does not count toward the playlist's
            // age.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);
            // A cancelled load returns without changing status, a failed one with ERROR_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // For example, with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms old, age
            // exceeds the limit and the result is STALE; a negative age, from a timestamp in the
            // future, is also treated as STALE.
            long ageInMilliSecs = now - loader.timestamp;
            if (maxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                newPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent stores it and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(newPlaylist);
            }
        } catch (FileNotFoundException e) {
            loadingErrorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            loadingErrorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // UNKNOWN serves as the marker for no exception, so the status set inside the try is kept.
        if (loadingErrorStatus != PlaylistStatus.UNKNOWN) {
            setStatus(loadingErrorStatus);
        }
        return newPlaylist;
    }

    /**
     * Reads the persisted status so callers outside the service see the last state; it is UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS_NAME)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return BASE_INTENT_ACTION_NAME + ".";
    }

    /**
     * Lets other code supply the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast whose
     * filename may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a loader makes it reachable from onStartCommand; onDestroy
        // skips cancelling it while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Audio470634_PlaylistManager.EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step runs and
     * getStatus in another component already sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which failure occurred;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio470634_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio470634_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename check, so a missing filename replaces it with
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancel signal, including one on an expander left from an earlier expand,
            // discards even a playlist that did load; the static playlist is then left unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newPlaylist != null) {
                // Notify who is interested that playlist has loaded.
                if (newPlaylist != null) {
                    Intent newPlaylistIntent = new Intent();
                    newPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on success; the not-loaded branch keeps
                    // the previous one.
                    currentPlaylist = newPlaylist;
                    newPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                    newPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(newPlaylistIntent);
                }
            } else {
                // Notify who is interested that playlist has not loaded.
                Intent newPlaylistIntent = new Intent();
                newPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                newPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
                newPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(newPlaylistIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // This local shadows the static field, which is why the assignment below qualifies it
            // with the class name.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null) {
                String originalCurrentPlaylistId = currentPlaylist.id;

                // All four ids default to 0 and each is passed to getStringArray, so callers must
                // supply every one.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // check and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before reading resources so an earlier cancel skips the expansion
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (currentPlaylist != null && resources != null) {
                        // The expander copies the current playlist's id, name and metadata, then
                        // appends tracks built from the four arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.folder = currentPlaylist.folder;
                            expander.title = currentPlaylist.title;
                            expander.location = currentPlaylist.location;
                            expander.description = currentPlaylist.description;
                            expander.type = currentPlaylist.type;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from the main thread can land while tracks are being added, so the
                // result is dropped if the expander was cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalCurrentPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the shared playlist is replaced and the EXPANDED
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Notify who is interested that playlist has expanded.
                    if (expandedPlaylist != null) {
                        Intent expandedPlaylistIntent = new Intent();
                        expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio470634_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedPlaylistIntent);
                    }

                    // Saving follows the broadcast, so receivers get PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalCurrentPlaylistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and may replace it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel all currently running tasks.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also ends the worker's queue, so intents still waiting there
            // are not handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING so an active save is not cut off;
        // otherwise a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
