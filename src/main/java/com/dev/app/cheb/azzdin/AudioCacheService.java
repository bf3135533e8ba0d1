/*
 * Holds an in-memory map of cached audio entries for one selected cache file and hands the heavy
 * work to worker services: a loader reads cache files, a saver writes them, a file downloader
 * fetches audio, and an updater records a finished download into a cache file that is no longer
 * current. Clients reach it through the AudioCacheApi methods on the bound instance or through
 * action intents in onStartCommand. Every worker reports back by local broadcast to one of four
 * inner receivers, which update the map, the pending-download set and the active-download counter,
 * then rebroadcast AudioCache events to clients. A static registry keyed by file name lets a map
 * be found again after a file switch or a merge. While the counter is above zero the service sits
 * in the foreground with a progress notification, and at zero it saves if the change stamp is
 * newer than the save stamp.
 */
package com.dev.app.cheb.azzdin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both started and bound: onStartCommand and the binder from onBind act on the same fields, so a
 * file switch made through one path is seen by the other.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads handed to FileDownloader by download() and not yet ended. Only download() raises
     * it, and the receivers or finishPending lower it. It is clamped at zero, and reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;

    /**
     * Built once and reused, so download() and every PROGRESS update change the same builder. The
     * channel id must match the channel created in onCreate on Android O and above, and
     * setOnlyAlertOnce keeps the repeated progress notifies silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return this.notificationBuilder;
    }

    // a global static map of look-aside caches per filename
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache file that cacheMap belongs to, or empty before any file is chosen. It is
     * the default for the LOAD_CACHE and SAVE_CACHE actions, and it is stamped on each download as
     * AUDIO_CACHE_FILENAME so the receivers can tell whether a result still belongs to the current
     * map.
     */
    private String currentFileName = "";
    /**
     * File waiting to be loaded once the save in flight reports back. Each saver outcome loads and
     * clears it, and loadCache clears it when it starts that same file, so the load is not started
     * twice.
     */
    private String queuedFileName = "";

    /**
     * A null or empty name is ignored. A null map removes the entry, which is how an entry is
     * dropped, and a second registration under the same name replaces the first.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry != null) {
            if (map != null) {
                cacheRegistry.put(filename, map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry that was never created, or for an
     * unregistered name; callers read null as no map held for that file yet.
     */
    public static AudioCacheMap lookupCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            map = cacheRegistry.get(filename);
        }
        return map;
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * All three stamps are System.currentTimeMillis values. Example: a change at 1000 and a save
     * started at 1200 whose SAVED result arrives give lastSaveTime 1200, so nothing is unsaved; a
     * further change at 1300 while the saver writes makes 1300 > 1200, so it still counts as
     * unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Name whose save is in flight, or empty. startSaver refuses a second save of the same name
     * until a saver receiver result clears it.
     */
    private String savingFileName;
    /**
     * Name whose load is in flight, or empty. loadCache skips a repeat request for it, and the
     * loader receiver clears it when the result for that name arrives.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener externalStatusListener;

    /**
     * Both stamps start at zero, so a fresh instance reports nothing unsaved until a map status
     * change stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName; startSaver drops the call when no file has been chosen yet.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges())
            return;
        startSaver(currentFileName, cacheMap);
    }

    /**
     * Stores a notfound_ flag for the name in the private AudioCacheService preferences.
     * mergeCache reads the same key and skips any name flagged here, and nothing in this class
     * resets the flag to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null) return;
        if (filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Ignores an empty name, a null map and a save already in flight for the same name. The map is
     * registered under the name that the intent carries before the saver is started, and
     * saveStartTime is what a later SAVED copies into lastSaveTime. On Android O and above this
     * start form requires the started service to enter the foreground soon after.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (map == null)
            return;
        if (filename.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.FILENAME", filename);
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When a map is already registered under the name it is reused, given this service's
     * listeners, and, with save true, has the current map folded into it before it becomes
     * current. Otherwise a fresh empty map is made current, registered and loaded. When the
     * loader's LOADED arrives for the same name, the receiver calls this again with save true,
     * which picks up whatever map is then registered under the name and merges the current map
     * into it when the two differ.
     */
    private void switchFile(String filename, boolean save) {
        AudioCacheMap map = lookupCache(filename);
        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            if (save && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        } else {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = internalStatusListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        this.currentFileName = filename;
    }

    /**
     * Given to every map this service makes current, so deletions performed by a map reach clients
     * as DELETED or, with a formatted message, ERROR.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentFileName; it is replaced by switchFile and by a merge, and becomes null in
     * onDestroy. Field initializers run in declaration order, so deleteListener above is already
     * set when this map is built; moving this line above it would pass null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every state change from a map it is attached to stamps lastChangeTime, and that stamp alone
     * drives hasUnsavedChanges. The change is then broadcast as STATUS_CHANGE with the state name
     * and key, and forwarded to externalStatusListener when one is set.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            // broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dev.app.cheb.azzdin.extra.STATUS", status.name());
            intent.putExtra("com.dev.app.cheb.azzdin.extra.FILE", key);
            localBroadcaster.sendBroadcast(intent);
            // forward to external listener
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    // local broadcasts used to talk to the worker services and clients
    LocalBroadcastManager localBroadcaster;

    /**
     * Tells clients which cache file finished loading or merging.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE and no ERROR_MESSAGE. It is used for loader and saver
     * failures and for downloader errors that carry no text; clients can tell it from
     * broadcastError by the missing message.
     */
    final void broadcastLoadError() {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Ignores empty names and a repeat of the load in flight. It uses a plain startService rather
     * than a foreground start, and the result returns through AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        // Clearing a matching queued name stops a saver result from starting this same load a
        // second time.
        if (filename.equals(queuedFileName)) queuedFileName = "";
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED carry the same FROM_URI and TO_PATH extras, so a client can handle
     * both with one extras reader.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", key);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", key);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Error tied to a URI, with a message for display; the key travels in the FILE extra.
     */
    final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dev.app.cheb.azzdin.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * URIs handed to FileDownloader or reported DOWNLOADING. It is set back to null whenever it
     * empties, so every reader tests for null first.
     */
    private Set<String> pendingDownloads;

    private void trackPending(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Acts only on a pending URI, so a result for a download this instance never started leaves
     * the counter alone. Example: with a count of 2 and two URIs pending, ending one leaves 1 and
     * keeps the foreground; ending the second reaches 0, saves if changed, and
     * stopForeground(true) also removes the notification.
     */
    private void finishPending(String uri) {
        if (!isPending(uri))
            return;
        pendingDownloads.remove(uri);
        if (pendingDownloads.isEmpty())
            pendingDownloads = null;
        activeDownloadCount -= 1;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implement AudioCacheApi
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands a new ServiceBinder around this same instance, so all bound clients
        // share one map.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The broadcaster is fetched first because the receiver registrations below and every
        // broadcast helper use it.
        super.onCreate();
        // local broadcast service
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel id matches the builder's,
        // and low importance with no lights, vibration or badge keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // register the download notification channel
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally provides a map already; a null or the shared EMPTY map is
        // replaced so this service's listener is never attached to EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(deleteListener);
        }
        // The initializer gives the map only deleteListener, so the status listener is attached
        // here; without it state changes would neither broadcast nor stamp lastChangeTime.
        this.cacheMap.statusListener = internalStatusListener;
        // register download receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered at most once per instance, and only for the actions it
            // handles.
            IntentFilter downloadFilter = new IntentFilter("com.dev.app.cheb.azzdin.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.dev.app.cheb.azzdin.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.dev.app.cheb.azzdin.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.dev.app.cheb.azzdin.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.dev.app.cheb.azzdin.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        // register saver receiver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dev.app.cheb.azzdin.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dev.app.cheb.azzdin.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dev.app.cheb.azzdin.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // A new instance starts with no save in flight, so a name left over cannot block
                // startSaver.
                savingFileName = "";
            }
        }
        // register loader receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dev.app.cheb.azzdin.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dev.app.cheb.azzdin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dev.app.cheb.azzdin.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dev.app.cheb.azzdin.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Same reset for loads, so loadCache is not blocked by a stale name.
                loadingFileName = "";
            }
        }
        // register downloaded updater receiver
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dev.app.cheb.azzdin.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dev.app.cheb.azzdin.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dev.app.cheb.azzdin.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers go first so that no late worker broadcast reaches a receiver after cacheMap
     * becomes null below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is cleared, since startSaver needs the map to register and save it.
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by exact string; START and SET_ITEM only cause the service to
        // exist, which runs onCreate.
        String action = intent.getAction();
        if (action.equals("com.dev.app.cheb.azzdin.AudioCache.action.START")) {
            // nothing else to do
        } else if (action.equals("com.dev.app.cheb.azzdin.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FILENAME");
            // A missing FILENAME falls back to the current file; when both are empty, loadCache
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0)
                    filename = this.currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.dev.app.cheb.azzdin.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.dev.app.cheb.azzdin.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0)
                    filename = this.currentFileName;
            }
            // check if we have any modification to save
            boolean changesOnly = intent.getBooleanExtra("com.dev.app.cheb.azzdin.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always runs; with it true the save is skipped
            // when the stamps show nothing new.
            if (!changesOnly || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.dev.app.cheb.azzdin.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dev.app.cheb.azzdin.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT");
            // The AUTOPLAY_INTENT is passed through untouched and only sent once the download
            // completes.
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.dev.app.cheb.azzdin.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // Not sticky: after the process is killed the system does not restart the service just to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    /**
     * Always saves the current map, whatever name is given, through the same in-flight guard as
     * every other save.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Skips names flagged not found and the current file; otherwise the loader runs with
     * MERGE_AND_DELETE, and AudioCacheLoaderReceiver folds the result into the current map and
     * deletes the merged file.
     */
    @Override
    public final void mergeCache(String filename) {
        if (filename.length() <= 0) return;
        boolean fileNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                fileNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (!fileNotFound && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dev.app.cheb.azzdin.extra.FILENAME", filename);
            intent.putExtra("com.dev.app.cheb.azzdin.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * A request for the current name does nothing. With no current file the switch merges, so
     * entries gathered before any file was chosen land in the registered map. Example: current a,
     * switching to b registers and saves a, then makes b current, either from the registry or as a
     * new empty map loaded from disk. With cacheMap null, as after onDestroy, it goes straight to
     * a switch without merging.
     */
    @Override
    public final void changeFile(String filename) {
        if (filename.length() <= 0) return;
        if (this.cacheMap != null) {
            if (filename.equals(this.currentFileName))
                return;
            boolean validFile = this.currentFileName != null && this.currentFileName.length() > 0;
            if (!validFile) {
                switchFile(filename, true);
                return;
            }
            registerCache(this.currentFileName, this.cacheMap);
            saveCache(this.currentFileName);
        }
        switchFile(filename, false);
    }

    @Override
    public final boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * A null URI or an empty set counts as not pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(uri)) return true;
        Notification notification = getNotificationBuilder().setContentText("").build();
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // already in cache?
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", uri);
                    intent.putExtra("com.dev.app.cheb.azzdin.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            boolean allowed = CachePreferences.isDownloadAllowed();
            if (allowed) {
                // QUEUED is set before the path is made, so listeners hear of the request straight
                // away.
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // (re)create the cache directory
                File cacheDir = new File(cacheMap.cacheDirectory());
                // The return of mkdirs is not checked; an existing directory makes it return false
                // with no harm.
                cacheDir.mkdirs();
                // update state
                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", uri);
                intent.putExtra("com.dev.app.cheb.azzdin.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.dev.app.cheb.azzdin.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now, which the receiver later
                // compares with the then-current file.
                intent.putExtra("com.dev.app.cheb.azzdin.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.dev.app.cheb.azzdin.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite, whatever overwrite argument this
                // method was given.
                intent.putExtra("com.dev.app.cheb.azzdin.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.dev.app.cheb.azzdin.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Only a download handed to FileDownloader raises the count and enters the
                // foreground under the shared notification id. The receivers lower the count when
                // it ends, and leave the foreground at zero.
                activeDownloadCount += 1;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                trackPending(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dev.app.cheb.azzdin.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", uri);
                intent.putExtra("com.dev.app.cheb.azzdin.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dev.app.cheb.azzdin.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCache(String uri) {
        boolean cacheInitialized = this.cacheMap != null;
        if (!cacheInitialized) return false;
        boolean uriValid = uri != null && uri.length() > 0;
        if (!uriValid) return false;
        boolean allowed = CachePreferences.isDownloadAllowed();
        if (!allowed) return false;
        boolean cached = this.cacheMap.isCached(uri);
        if (!cached) return false;
        String path = this.cacheMap.getPath(uri);
        boolean pathValid = path != null && path.length() > 0;
        if (!pathValid) return true;
        File file = new File(path);
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public final void onResult(boolean success) {
                    if (success) {
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(path);
            return true;
        } else {
            // update state
            cacheMap.setDownloaded(uri, false);
            cacheMap.setState(uri, CacheItem.CacheState.READY);
        }
        return true;
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    @Override
    public final void setProgress2(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final boolean containsEntry(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        // A placeholder item rather than null, so callers can read it without a null test.
        return CacheItem.empty();
    }

    @Override
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getCachePath(String uri) {
        // An empty string, not null, when there is no map.
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(uri);
        }
        return path;
    }

    /**
     * Handles loader results for both a normal load and a merge started by mergeCache, told apart
     * by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.cheb.azzdin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // the cache was loaded
                String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.cheb.azzdin.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    // A merge only acts when a map is registered under the merged file's name and
                    // that name is not the current file; otherwise the result is dropped and
                    // nothing is broadcast.
                    if (mergeAndDelete) {
                        String oldFileName = AudioCacheService.this.currentFileName;
                        boolean merged = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(oldFileName)) {
                                AudioCacheMap looksideCache = lookupCache(filename);
                                if (looksideCache != null) {
                                    looksideCache.deleteListener = deleteListener;
                                    looksideCache.statusListener = internalStatusListener;
                                    if (looksideCache != AudioCacheService.this.cacheMap) {
                                        if (AudioCacheService.this.cacheMap != null) {
                                            // keep the global map and merge into the looksideCache
                                            looksideCache.mergeFrom(AudioCacheService.this.cacheMap);
                                        }
                                    }
                                    // The merged-into map becomes current and is registered under
                                    // the current name, so the registry and cacheMap agree again.
                                    AudioCacheService.this.cacheMap = looksideCache;
                                    registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                    // The merged file lives in the app's private files directory;
                                    // it is deleted off the calling thread and the outcome is
                                    // ignored.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                            @Override
                                            public final void onResult(boolean success) {
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    // drop the registry entry of the merged file
                                    if (filename != null && filename.length() > 0 && cacheRegistry != null)
                                        cacheRegistry.remove(filename);
                                    // Only a real merge stamps lastChangeTime, so the next save
                                    // writes the combined entries.
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file the service has since switched away from is dropped,
                        // so it cannot replace the current map.
                        if (filename.equals(currentFileName)) {
                            // switch to the loaded file and merge with existing
                            switchFile(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.dev.app.cheb.azzdin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // loading cancelled
                String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FILENAME");
                // Results are honoured only for the load in flight, so a stale cancel does not
                // clear a newer load.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.dev.app.cheb.azzdin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // no cache file
                String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.cheb.azzdin.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so mergeCache stops asking for it;
                // clients get no error for it.
                if (mergeAndDelete) {
                    // remember that this file does not exist so it is not merged again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastLoadError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.dev.app.cheb.azzdin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.cheb.azzdin.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are ignored; only a normal load in flight gets the
                // generic ERROR.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastLoadError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome is accepted only for the save in flight. Clearing savingFileName lets the next
     * save start, and a queued load runs after any outcome, success or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.cheb.azzdin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // the cache was saved
                String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only SAVED stamps lastSaveTime, so after a cancel or an error
                    // hasUnsavedChanges stays true. The stamp is the time the save started, so a
                    // change made while the saver was writing still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dev.app.cheb.azzdin.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dev.app.cheb.azzdin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dev.app.cheb.azzdin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // error
                String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save reuses the generic ERROR broadcast that load failures also
                    // use.
                    broadcastLoadError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Completes downloads whose result went to the updater because they belong to a cache file
     * other than the current one. It reads the KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT extras, and
     * only a pending URI affects the set and the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.cheb.azzdin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // the downloaded state was stored
                String uri = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.KEY");
                if (uri == null || uri.length() <= 0)
                    return;
                boolean pendingAutoplay = intent.getBooleanExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
                String path = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.PATH");
                if (pendingAutoplay) {
                    // send the pending intent to autoplay audio (retrieved from the intent)
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            // A pending intent whose target is gone throws CanceledException;
                            // autoplay is then skipped with no error reported.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                boolean pending = isPending(uri);
                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, path);
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Not pending here, so clients still hear DOWNLOADED but the counter is left
                    // alone.
                    broadcastDownloaded(uri, path);
                }
            } else if ("com.dev.app.cheb.azzdin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String uri = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.KEY");
                if (uri == null || uri.length() <= 0)
                    return;
                // A cancel or error at the update step sends nothing to clients; it only ends the
                // pending download.
                boolean pending = isPending(uri);
                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dev.app.cheb.azzdin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // error
                String uri = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.KEY");
                if (uri == null || uri.length() <= 0)
                    return;
                boolean pending = isPending(uri);
                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Maps FileDownloader broadcasts onto the cache map and onto client broadcasts. A URI that
     * belongs to another file is still handled when the current map contains it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.AUDIO_CACHE_FILENAME");
            // A null filename is never current. An empty one was tagged before any file was
            // current and counts as current. The receiver is unregistered in onDestroy before
            // cacheMap becomes null.
            boolean isCurrent = filename != null && (filename.length() == 0 || filename.equals(currentFileName));
            if ("com.dev.app.cheb.azzdin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // the file is being downloaded
                String uri = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                // A download tagged for another file still updates the current map when the map
                // holds that URI.
                if (isCurrent || cacheMap.contains(uri)) {
                    String path = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.TO_PATH");
                    // update the state
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // Adds the URI to the pending set without raising the counter, which only
                    // download() raises.
                    trackPending(uri);
                    // broadcast the state
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dev.app.cheb.azzdin.extra.FROM_URI", uri);
                    broadcast.putExtra("com.dev.app.cheb.azzdin.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(broadcast);
                }
            } else if ("com.dev.app.cheb.azzdin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file downloaded
                String uri = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (isCurrent || cacheMap.contains(uri)) {
                    String path = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.TO_PATH");
                    // update state
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    // When AudioCacheUpdater stores the result in another file, its receiver sends
                    // the autoplay intent and DOWNLOADED, and ends the pending download.
                    boolean viaUpdater = !isCurrent && filename != null && filename.length() > 0 && path != null && path.length() > 0;
                    boolean autoplay = !viaUpdater && intent.getBooleanExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // send the pending intent to autoplay audio (retrieved from the intent)
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.app.cheb.azzdin.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean pending = isPending(uri);
                    // Lowered when the download is for the current file or is pending; via the
                    // updater it is lowered later in AudioCacheUpdaterReceiver, not here.
                    boolean decrementActive = !viaUpdater && (isCurrent || pending);
                    if (decrementActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }
                    if (!viaUpdater)
                        broadcastDownloaded(uri, path);
                    if (decrementActive) {
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the current map does not contain the URI, so the owning cache
                // file is still updated.
                if (!isCurrent) {
                    // store the downloaded state in the cache file the download belongs to
                    String path = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.TO_PATH");
                    if (filename != null && filename.length() > 0) {
                        if (uri != null && uri.length() > 0) {
                            if (path != null && path.length() > 0) {
                                Context appContext = AudioCacheService.this.getApplicationContext();
                                Intent updateIntent = new Intent("com.dev.app.cheb.azzdin.AudioCacheUpdater.action.SET_DOWNLOADED", null, appContext, AudioCacheUpdater.class);
                                if (intent != null) {
                                    Bundle bundle = intent.getExtras();
                                    // Copies every downloader extra, including AUTOPLAY and
                                    // AUTOPLAY_INTENT, before the three lines below set the file
                                    // name, key and path.
                                    updateIntent.putExtras(bundle);
                                }
                                updateIntent.putExtra("com.dev.app.cheb.azzdin.extra.AUDIO_CACHE_FILENAME", filename);
                                updateIntent.putExtra("com.dev.app.cheb.azzdin.extra.KEY", uri);
                                updateIntent.putExtra("com.dev.app.cheb.azzdin.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }
                }
            } else if ("com.dev.app.cheb.azzdin.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // download in progress
                String uri = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (isCurrent || cacheMap.contains(uri)) {
                    long current = intent.getLongExtra("com.dev.app.cheb.azzdin.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dev.app.cheb.azzdin.extra.TOTAL_BYTES", 0);
                    String text = "";
                    String path = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.TO_PATH");
                    if (path != null) {
                        text = path;
                        // Shows only the file name part; example: /x/cache/song.mp3 becomes
                        // song.mp3. A backslash is tried only when there is no forward slash.
                        int index = text.lastIndexOf('/');
                        if (index < 0) index = text.lastIndexOf('\\');
                        if (index >= 0) text = text.substring(index + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) total, (int) current, false)
                            .build();
                    // Same id as startForeground in download(), so each update replaces the
                    // foreground notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dev.app.cheb.azzdin.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // cancelled the download operation
                String uri = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                // An entry in the current map is marked CANCELLED; a URI that is not in the
                // current map only ends a pending download through finishPending.
                if (isCurrent || cacheMap.contains(uri)) {
                    // update state
                    cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    boolean pending = isPending(uri);
                    boolean decrementActive = isCurrent || pending;
                    if (decrementActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else {
                    finishPending(uri);
                }
            } else if ("com.dev.app.cheb.azzdin.FileDownloader.broadcast.ERROR".equals(action)) {
                // error
                String uri = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (isCurrent || cacheMap.contains(uri)) {
                    // update state
                    cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                    // The downloader's own message is passed on with the URI in FILE; without one
                    // the generic ERROR is sent.
                    String message = intent.getStringExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // rebroadcast the downloader's error message
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dev.app.cheb.azzdin.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dev.app.cheb.azzdin.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.dev.app.cheb.azzdin.extra.FILE", uri);
                        localBroadcaster.sendBroadcast(errorIntent);
                    } else {
                        // rebroadcast general error
                        broadcastLoadError();
                    }
                    // Same counter rule as for CANCELLED: lowered when the download is for the
                    // current file or is pending, and the foreground is left at zero.
                    boolean pending = isPending(uri);
                    boolean decrementActive = isCurrent || pending;
                    if (decrementActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else {
                    finishPending(uri);
                }
            }
        }
    }
}
