/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a saved playlist
 * through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources, and SAVE writes currentPlaylist to a file.
 * Each step records progress with setStatus, which also commits it to shared preferences so other
 * components can poll it through readStatus and the helpers built on it. Outcomes go out as local
 * broadcasts, and loaded or expanded playlists are kept in the static currentPlaylist. CANCEL is
 * acted on in onStartCommand on the main thread.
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

public class Audio470630_PlaylistManager extends IntentService {
    /**
     * These four fields are volatile because onStartCommand and onDestroy read and cancel them on
     * the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here; once set, any later LOAD or EXPAND handled by
     * this instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so callers can reach it through getCurrentPlaylist; written after a successful LOAD
     * or EXPAND or via setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio470630_PlaylistManager() {
        super("Audio470630_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Common prefix of the action and broadcast names used below; the extra keys use a shorter
     * prefix without Audio470630.
     */
    public static String getPrefix() {
        return "com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into the enum, so it must be a PlaylistStatus constant name as setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE; setStatus writes to the same preferences file.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager", 0);
        return sharedPreferences != null && sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when status is not SAVING and a loader exists that is
        // running or pending, so a save in progress is not flagged as cancelled on destroy.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isRunning() && !this.playlistLoader.isPending()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // True only for a non-null intent whose action is CANCEL. Running on the main thread
        // before queuing lets it stop a job onHandleIntent is still busy with; super still queues
        // the CANCEL intent, and onHandleIntent does nothing with it.
        if (!(intent == null || !"com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME");
                // Default when the extra is absent is 24 hours: 24 × 3,600,000 = 86,400,000 ms.
                // createLoadIntent sends 0, which turns the age check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * ((long) ((((60 * 60) * 1000) * 1))));
                // A null or empty filename fails before any loader is created; broadcastError
                // leaves out the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over a result: even a non-null playlist is discarded and
                // reported as CANCELLED_LOADING.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Published before the broadcast is sent, so receivers can fetch it with
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        intent2.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
                        intent2.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // Null result without cancellation: the status loadPlaylist set, such as
                    // NOT_FOUND, STALE or ERROR_LOADING, goes out by name in the STATUS extra.
                    Intent intent3 = new Intent();
                    intent3.setAction("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            } else if ("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already in currentPlaylist, from a prior LOAD, EXPAND or
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
                Playlist playlist2 = currentPlaylist;
                if (playlist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist2.id;
                // The four resource ids default to 0 when absent; each is loaded with
                // getStringArray and handed to addTracks.
                int filesResId = intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename2 = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME");
                // Saving after expansion is off for an empty filename; a null filename still reads
                // the flag, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = "".equals(filename2) ? false : intent.getBooleanExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist3 = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist2.id);
                } else if (playlist2 != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A fresh expander per job gets the source playlist's id and title here,
                        // then its folder, name, author, description and version, before tracks
                        // are added.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                        if (this.playlistExpander != null) {
                            String[] paths = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.folder = playlist2.folder;
                            this.playlistExpander.name = playlist2.name;
                            this.playlistExpander.author = playlist2.author;
                            this.playlistExpander.description = playlist2.description;
                            this.playlistExpander.version = playlist2.version;
                            playlist3 = this.playlistExpander.addTracks(paths, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after the build because a CANCEL on the main thread can cancel the
                // expander while addTracks or build is running.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist3 != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED broadcast; the optional save comes last and sets its own
                    // SAVING and SAVED status.
                    AudioService.onPlaylistExpanded(playlist3);
                    if (playlist3 != null) {
                        Intent intent4 = new Intent();
                        intent4.setAction("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist3;
                        intent4.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                    if (saveAfterExpand) {
                        savePlaylist(playlist3, filename2);
                    }
                } else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                Playlist playlist4 = currentPlaylist;
                String filename3 = intent.getStringExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist4, filename3);
            } else if (!"com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Loads filename with a fresh PlaylistLoader kept in the field so CANCEL and onDestroy can
     * reach it, and returns the playlist or null. The time is taken before loading, so load time
     * does not add to the age. With maxAge 86,400,000, a file stamped 25 hours earlier gives
     * 90,000,000 and is STALE; a timestamp after now gives a negative age, also STALE. A maxAge of
     * 0 or less skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled load returns null without changing status; onHandleIntent detects it
            // through isCancelled and reports CANCELLED_LOADING.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            if (maxAgeMillisecs > 0) {
                long ageMillis = now - this.playlistLoader.timestamp;
                if (ageMillis < 0 || ageMillis > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            Playlist playlist = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Only a fresh playlist reaches AudioService; stale, missing or failed loads return
            // before this.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Replaces playlistLoader with one wrapping playlist, so onDestroy sees this saver, and status
     * stays SAVING during the write, which onDestroy uses to leave it uncancelled. Success
     * broadcasts PLAYLIST_SAVED with the filename; an IOException gives ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus elsewhere in the process
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status2) {
        this.status = status2;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status2.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the status first; filename and playlist id
     * are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds a LOAD intent for this service; a max age of 0 makes loadPlaylist accept the file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio470630_PlaylistManager.class);
        intent.setAction("com.dev.app.cheb.azzdin.Audio470630.PlaylistManager.action.LOAD");
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dev.app.cheb.azzdin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
