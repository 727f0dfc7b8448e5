package com.norbevel.adellamp3thebest;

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
 * Manages caches of audio files downloaded with FileDownloader.
 * <p>
 * The caches are implemented using AudioCacheMap.
 * <p>
 * The service coordinates operations requested through intents with these
 * classes:
 * <ul>
 *     <li>{@link FileDownloader}: Downloads files</li>
 *     <li>{@link AudioCacheSaver}: Saves the cache to internal storage</li>
 *     <li>{@link AudioCacheLoader}: Loads the cache from internal storage</li>
 *     <li>{@link AudioCacheUpdater}: Updates a cache that is not the current one</li>
 * </ul>
 * Clients bind to this service to communicate with it.
 */
public class AudioCacheService extends Service implements CacheController {
    // region Private fields

    // Registered cache maps by name
    private static Map<String, AudioCacheMap> _cacheMaps;
    // Name of the current audio cache map
    private String _currentFileName = "";
    // Local broadcast manager for communication with other components.
    LocalBroadcastManager _broadcastManager;
    // Files pending to be downloaded
    private Set<String> _pendingDownloads;
    // Broadcast receivers registered for events broadcast by other classes.
    private FileDownloaderReceiver _downloaderReceiver;
    private AudioCacheSaverReceiver _saverReceiver;
    private AudioCacheLoaderReceiver _loaderReceiver;
    private AudioCacheUpdaterReceiver _updaterReceiver;
    private CacheController.StatusListener _listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder _notificationBuilder;
    /**
     * Number of downloads keeping the service in foreground; reset to zero whenever a finished
     * download would take it to zero or below.
     */
    private int _activeDownloads;

    //region Event listeners: Broadcast changes
    private AudioCacheMap.EntryRemovalListener _mapListener = new AudioCacheMap.EntryRemovalListener() {
        @Override
        public void onEntryRemoved(final String downloadUri, final String filePath, final boolean fileDeleted) {
            // A failed delete reaches listeners as an ERROR broadcast with a localized message,
            // not as DELETED.
            if (fileDeleted)
                broadcastDeleted(downloadUri, filePath);
            else
                // TEXT: File '%1$s' cannot be deleted.
                broadcastFileError(downloadUri, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Every state change marks the cache as changed, which makes hasUnsavedChanges true until the
     * next SAVED result.
     */
    private CacheController.StatusListener _statusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(final String uri,
                                    final CacheItem.CacheState newValue) {
            // Remember when the cache last changed, so unsaved changes can be detected.
            _lastChangeTime = System.currentTimeMillis();
            // Broadcast the status change
            Intent broadcast = new Intent();
            // The state goes out as its enum name; CacheItem.CacheState.valueOf turns it back into
            // the enum.
            broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.norbevel.adellamp3thebest.extra.STATUS", newValue.name());
            broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FILE", uri);
            _broadcastManager.sendBroadcast(broadcast);
            // Notify the registered listener
            if (_listener != null)
                _listener.onStatusChanged(uri, newValue);
        }
    };
    // endregion

    /**
     * Current cache map. If there are changes, it is saved to its file.
     */
    AudioCacheMap _cacheMap = new AudioCacheMap(_mapListener);
    // Queues
    private String _queuedFileName = "";
    /**
     * Name whose save is running; blocks another save of the same name until the saver reports
     * back.
     */
    private String _savingFileName;
    /**
     * Name whose load is running; blocks another load of the same name until the loader receiver
     * clears it.
     */
    private String _loadingFileName;
    // Save timers
    private long _lastChangeTime;
    /**
     * Time of the last SAVED result; compared with _lastChangeTime by hasUnsavedChanges.
     */
    private long _lastSaveTime;

    // endregion

    // region Public static methods

    /**
     * Registers a cache map, so that other service components can obtain it by name.
     * A null map removes the registration.
     *
     * @param key      Name of the cache.
     * @param cacheMap Map.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. The registry is static, so registrations are shared by
        // every instance of the service and outlive it. A null map removes the entry, as
        // ConcurrentHashMap does not accept null values.
        if (key == null || key.length() <= 0)
            return;

        if (_cacheMaps == null)
            _cacheMaps = new ConcurrentHashMap<>();
        if (_cacheMaps == null)
            return;

        if (cacheMap != null)
            _cacheMaps.put(key, cacheMap);
        else
            _cacheMaps.remove(key);
    }

    /**
     * Gets a previously registered cache map.
     *
     * @param key Name of the cache.
     * @return Map or null if it does not exist.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0)
            return null;
        // Before the first registration there is no registry, so every lookup returns null.
        if (_cacheMaps == null)
            // No cache maps.
            return null;

        return _cacheMaps.get(key);
    }
    // endregion

    // region Private methods

    /**
     * If there are any changes not saved, these changes are saved to the current cache file.
     */
    private void saveIfChanged() {
        // Saves under the current name. Nothing happens when no change is newer than the last
        // save, or when a save of that name is already running.
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();

            startSaver(_currentFileName, _cacheMap);
        }
    }

    /**
     * Saves the "not found" flag of a cache file, so that {@link #loadCache(String)} won't try
     * to load the file again.
     *
     * @param context              Used to obtain shared preferences.
     * @param cacheCurrentFilename Filename of the cache.
     */
    private static void markNotFound(final Context context, final String cacheCurrentFilename) {
        // Writes the same "notfound_" + name key that loadCache reads; the prefix and the
        // "AudioCacheService" preferences name must stay the same in both places. apply() writes
        // in the background.
        if (cacheCurrentFilename == null || cacheCurrentFilename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + cacheCurrentFilename, true);
        editor.apply();
    }

    private void startSaver(final String key, final AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0 || cacheMap == null ||
                key.equals(_savingFileName)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name, so the map is registered under that name before the
        // saver is started.
        registerCacheMap(key, cacheMap);
        saverIntent.putExtra("com.norbevel.adellamp3thebest.extra.FILENAME", key);
        _savingFileName = key;
        // Started as a foreground service; on Android 8 and later the saver has to call
        // startForeground shortly after it starts.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Set the cache that handles the specified filename as the service's cache map.
     *
     * @param filename   Cache to activate.
     * @param newAndMark If true and the cache is already registered, the current map is
     *                   merged into it.
     */
    private void setCurrentCache(String filename, boolean newAndMark) {
        // A registered map is reused as is; only an unregistered name starts from an empty map
        // that loadCache fills in the background.
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            // Is not yet registered
            _cacheMap = new AudioCacheMap(_mapListener);
            _cacheMap.statusListener = _statusListener;
            // Registered before loading, so another selection of the same name finds this map.
            // The loader's result for the current name is merged into it by the loader receiver.
            registerCacheMap(filename, _cacheMap);
            startLoader(filename);
        } else {
            // Listeners are attached again because onDestroy detaches them from the map it held.
            map.removalListener = _mapListener;
            map.statusListener = _statusListener;
            if (newAndMark && _cacheMap != null && map != _cacheMap) {
                // Apply any modifications done to the current cache
                map.merge(_cacheMap);
            }
            _cacheMap = map;
        }
        _currentFileName = filename;
    }

    /**
     * Returns true if there are changes that have not been saved yet to the current file.
     */
    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis(). Example: a status change at 5000 and
        // the last SAVED result at 4000 give true; a SAVED result at 6000 makes it false until the
        // next change.
        return _lastChangeTime > _lastSaveTime;
    }

    /**
     * Returns a notification builder.
     *
     * @return Builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Created once and reused, so text and progress set for one download stay on the builder
        // until overwritten; download() resets the text to empty.
        if (_notificationBuilder == null) {
            // TEXT: Downloading...
            _notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return _notificationBuilder;
    }

    /**
     * Saves the current map under key; startSaver also registers it under that name.
     */
    private void saveCache(final String key) {
        startSaver(key, _cacheMap);
    }

    /**
     * Marks the specified key as pending.
     *
     * @param key Key of pending record.
     */
    private void addPending(String key) {
        // Created on demand. The receivers set it back to null once it empties, and isPending
        // treats null as empty.
        if (_pendingDownloads == null)
            _pendingDownloads = new ArraySet<>();
        _pendingDownloads.add(key);
    }
    // endregion

    /**
     * Sends an error broadcast without a message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        // FILE is empty here, so listeners cannot tie this error to a file.
        broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FILE", "");
        _broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Loads the specified cache file if it is not currently being loaded.
     *
     * @param filename Cache file to load.
     */
    final void startLoader(final String filename) {
        // One load at a time per name: a request equal to _loadingFileName is dropped until the
        // loader receiver clears it.
        if (filename == null || filename.length() <= 0 ||
                filename.equals(_loadingFileName)) {
            return;
        }

        Intent loaderIntent = new Intent(this,
                AudioCacheLoader.class);
        loaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.FILENAME", filename);
        _loadingFileName = filename;
        startService(loaderIntent);
        // Starting the queued file here empties the queue, so the saver receiver does not start it
        // a second time.
        if (filename.equals(_queuedFileName))
            _queuedFileName = "";
    }

    /**
     * Sets the progress of the item with key 'key' of current cache map if exists.
     *
     * @param key      Name of the Map entry to update.
     * @param progress Progress value.
     */
    @Override
    public final void setItemProgress(String key, int progress) {
        if (_cacheMap != null)
            _cacheMap.setProgress(key, progress);
    }

    /**
     * Sets the state of the item with key 'key' of current cache map if exists.
     *
     * @param key   Name of the Map entry to update.
     * @param value State.
     */
    @Override
    public final void setItemState(final String key, final CacheItem.CacheState value) {
        if (_cacheMap != null)
            _cacheMap.setState(key, value);
    }

    /**
     * Sends a "downloaded" broadcast.
     *
     * @param downloadUri Download URI.
     * @param path        Local filename.
     */
    final void broadcastDownloaded(final String downloadUri, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", downloadUri);
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.TO_PATH", path);
        _broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets the cached flag of the item with key 'key' of current cache map if exists.
     *
     * @param key  Name of the Map entry to update.
     * @param flag Boolean to set true or false.
     */
    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (_cacheMap != null)
            _cacheMap.setCached(key, flag);
    }

    /**
     * Starts downloading a file to the cache.
     *
     * @param key         Name of the Map entry to download.
     * @param overwrite   Forces download even if cached entry already exists.
     * @param startPlayer If true, the player is started when the file is downloaded.
     * @param doneIntent  Intent to be sent when done downloading.
     */
    @Override
    public final boolean download(final String key, final boolean overwrite, final boolean startPlayer, final PendingIntent doneIntent) {
        // A key already in the pending set returns before the notification and the counter are
        // touched, so a repeated request is not counted twice.
        if (isPending(key)) {
            // Already downloading or queued.
            return true;
        }

        // Show status of download
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Every call that gets past the pending check adds one here. The DOWNLOADED, CANCELLED and
        // ERROR handlers, and the updater handlers, take one back off for keys they count as
        // pending, and foreground mode ends only when the count reaches zero.
        _activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (_cacheMap != null && key != null && key.length() > 0) {
            String path;
            if (!overwrite &&
                    _cacheMap.isCached(key)) {
                path = _cacheMap.getPath(key);
                if ((new File(path)).exists()) {
                    _cacheMap.setState(key, CacheItem.CacheState.READY);
                    // File is already downloaded
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", key);
                    broadcast.putExtra("com.norbevel.adellamp3thebest.extra.TO_PATH", path);
                    _broadcastManager.sendBroadcast(broadcast);
                    // The file is done: the player is started as after a download.
                    if (startPlayer && doneIntent != null) {
                        try {
                            doneIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored
                        }
                    }
                    releaseActiveDownload();
                    return true;
                }
            }
            // Without storage the entry is left unchanged and false is returned.
            if (CachePrefs.isStorageAvailable()) {
                // Mark as queued
                _cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                // Start service
                // - Create folder if it doesn't exist
                File folder = new File(_cacheMap.getFolder());
                folder.mkdirs();
                // - Obtain path
                path = _cacheMap.generatePath(key);
                _cacheMap.setPath(key, path);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.TO_PATH", _cacheMap.getPath(key));
                downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY", startPlayer);
                // Lets the receivers tell whether a result still belongs to the current cache
                // after selectCache has switched to another one.
                downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.AUDIO_CACHE_FILENAME", _currentFileName);
                downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.TIMESTAMP", System.currentTimeMillis());
                if (doneIntent != null)
                    downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY_INTENT", doneIntent);
                // The downloader is always told not to overwrite; the overwrite argument only
                // skips the already-cached check above.
                downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.OVERWRITE", false);
                ArrayList<String> disallowTypes = new ArrayList<>();
                disallowTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.norbevel.adellamp3thebest.extra.UNACCEPTABLE_MIME_TYPES", disallowTypes);
                startService(downloaderIntent);

                // The key is added only after the downloader has been started; the DOWNLOADING
                // event adds it again, which the set ignores.
                addPending(key);
                return true;
            }
        }
        releaseActiveDownload();
        return false;
    }

    /** The cache events a screen follows: DOWNLOADING, DOWNLOADED, DELETED, LOADED and ERROR. */
    static IntentFilter screenEventFilter() {
        final IntentFilter filter = new IntentFilter("com.norbevel.adellamp3thebest.AudioCache.broadcast.DOWNLOADING");
        filter.addAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.DELETED");
        filter.addAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.LOADED");
        filter.addAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** The text of an ERROR broadcast, which a delete or download error carries in ERROR_MESSAGE. */
    static String errorMessageOf(Intent intent) {
        return intent.getStringExtra("com.norbevel.adellamp3thebest.extra.ERROR_MESSAGE");
    }

    /**
     * Takes one active download back off. Clamped at zero so extra results cannot drive the count
     * negative; at zero, pending changes are saved before foreground mode is dropped.
     */
    private void releaseActiveDownload() {
        _activeDownloads--;
        if (_activeDownloads <= 0) {
            _activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Sends a "deleted" broadcast.
     *
     * @param uri      Download URI.
     * @param filename Local filename.
     */
    final void broadcastDeleted(final String uri, final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", uri);
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.TO_PATH", filename);
        _broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Loads a cache from disk (asynchronously), unless it was marked as not found.
     * <p>
     * The loaded cache is then merged with the currently loaded cache.
     *
     * @param filename Filename of cache to load.
     */
    @Override
    public final void loadCache(final String filename) {
        // Load cache if it isn't the current one.
        if (filename.length() > 0) {
            // Checks if the file is not found
            boolean fileNotFound = false;
            if (filename.length() > 0) {
                // filename must not be null, since its length is read before any check.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    fileNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // A name flagged by markNotFound, or equal to the current cache name, is never loaded
            // here.
            if (!fileNotFound &&
                    !filename.equals(_currentFileName)) {
                // Try to load and merge the cache.
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.FILENAME", filename);
                loaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.MERGE_AND_DELETE", true);
                // Started with startService, not as a foreground service. The loader receiver
                // tells these loads apart by the MERGE_AND_DELETE extra.
                startService(loaderIntent);
            }
        }
    }

    /**
     * Sends an error broadcast with the specified message.
     *
     * @param filename Name of the file that caused the error.
     * @param message  Error message.
     * @see #broadcastError()
     */
    final void broadcastFileError(final String filename, final String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FILE", filename);
        _broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Selects the cache to use. If the new cache is not registered, it loads it and uses an empty
     * map in the meantime. The previous cache is saved first.
     *
     * @param filename Filename of cache file to select.
     */
    @Override
    public final void selectCache(final String filename) {
        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0) {
            if (_cacheMap != null) {
                if (filename.equals(_currentFileName))
                    // Nothing to do.
                    return;
                // With no current name the map built so far has no file of its own, so it is
                // merged into the selected cache instead of being saved.
                if (_currentFileName == null || _currentFileName.length() <= 0) {
                    // No previous cache: merge the current map into the selected one.
                    setCurrentCache(filename, true);
                    return;
                }
                // Update cache map in map list in case changes are still pending to be applied.
                registerCacheMap(_currentFileName, _cacheMap);
                // The outgoing map is registered under its name before the save, so selecting that
                // name again reuses this map instead of loading it from disk.
                saveCache(_currentFileName);
            }
            setCurrentCache(filename, false);
        }
    }

    /**
     * Returns true if the download of the specified entry is pending or in progress.
     *
     * @param key Name of the Map entry to check.
     */
    final boolean isPending(final String key) {
        // A null key, or no pending set at all, counts as not pending.
        return _pendingDownloads != null && key != null && _pendingDownloads.contains(key);
    }

    /**
     * Equivalent to calling {@link #download(String, boolean, boolean, PendingIntent)}
     * with parameters {@code overwrite=false}, {@code startPlayer=false} and no intent.
     *
     * @param key Unique name of the cache map entry to download.
     */
    @Override
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Cancels the download of the specified entry if it is in progress or queued.
     *
     * @param key Unique name of the cache map entry to cancel its download.
     */
    @Override
    public final void cancelDownload(String key) {
        if (_cacheMap == null || key == null || key.length() <= 0) {
            return;
        }

        // Only queued or running downloads are cancelled. The counter and the pending set are
        // updated later, when the CANCELLED broadcast arrives.
        CacheItem.CacheState action = _cacheMap.getState(key);
        if (action == CacheItem.CacheState.QUEUED ||
                action == CacheItem.CacheState.DOWNLOADING) {
            Intent downloaderIntent = new Intent(
                    "com.norbevel.adellamp3thebest.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", key);
            downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.TIMESTAMP", System.currentTimeMillis());
            downloaderIntent.putExtra("com.norbevel.adellamp3thebest.extra.AUDIO_CACHE_FILENAME", _currentFileName);
            startService(downloaderIntent);
        }
    }

    /**
     * Deletes a file from the audio cache. Clears the cached flag and deletes the file.
     *
     * @param key Unique name of the cache map entry to delete.
     */
    @Override
    public final boolean deleteFile(final String key) {
        // Returns false only when nothing is cached, the key is empty or storage is missing; true
        // means the delete was started or the entry had no file. A queued or running download is
        // left alone.
        if (_cacheMap == null || key == null || key.length() <= 0 ||
                !CachePrefs.isStorageAvailable() ||
                !_cacheMap.isCached(key)) {
            // Nothing to delete if it is not downloaded or there is no storage. This function does
            // not cancel an in-progress or queued download.
            return false;
        }

        // Find out if the path to local file exists
        final String path = _cacheMap.getPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // Delete file asynchronously
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleted) {
                            // Clear the cached flag and set the state to READY.
                            _cacheMap.setCached(key, false);
                            _cacheMap.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else // TEXT: File '%1$s' cannot be deleted.
                            broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                    }
                });
                task.execute(path);
                return true;
            }
            // File doesn't exist. Clear the cached flag and set the state.
            _cacheMap.setCached(key, false);
            _cacheMap.setState(key, CacheItem.CacheState.READY);
            return true;
        }
        // The path is missing: there is no file to delete.
        return true;
    }

    /**
     * Returns the cache item with the specified download URI from the current cache;
     * an empty cache item if there is no current cache.
     *
     * @param key Unique name of the cache map entry to get.
     */
    @Override
    public final CacheItem getItem(final String key) {
        // Never returns null: without a map an empty item is returned.
        if (_cacheMap != null)
            return _cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * If there is a cache and it has download info for the specified 'key', returns true; false otherwise.
     *
     * @param key Unique name of the cache map entry to check.
     */
    @Override
    public final boolean hasItem(final String key) {
        return _cacheMap != null &&
                _cacheMap.hasItem(key);
    }

    /**
     * If there is a cache and it has download info for the specified 'key' and the cached
     * flag is set, returns true; false otherwise.
     *
     * @param key Unique name of the cache map entry to check.
     */
    @Override
    public final boolean isCached(final String key) {
        return _cacheMap != null &&
                _cacheMap.isCached(key);
    }

    /**
     * Returns the path to the downloaded file from the current cache; empty string if there
     * is no current cache.
     *
     * @param key Unique name of the cache map entry to get.
     */
    @Override
    public final String getItemPath(final String key) {
        // Returns "" rather than null when there is no map.
        return _cacheMap != null ? _cacheMap.getPath(key) : "";
    }

    // region Event broadcasts

    /**
     * Sends a "loaded" broadcast.
     *
     * @param filename Name of the file that was loaded.
     */
    final void broadcastLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FILENAME", filename);
        _broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a "cancelled" broadcast.
     *
     * @param filename Name of the file whose operation was cancelled.
     */
    final void broadcastCancelled(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FILENAME", filename);
        _broadcastManager.sendBroadcast(broadcast);
    }

    // endregion

    // region Overrides

    /**
     * Binds to the service. Other components can call any method to ask the service to perform
     * operations.
     *
     * @param intent Intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for every bind; each one wraps this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is used to send broadcast intents about the state of the operations.
        _broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 (API 26). IMPORTANCE_LOW keeps the
        // ongoing download notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY instance is never kept as the current map; a fresh map receives the
        // status listener instead.
        if (_cacheMap == null ||
                _cacheMap == AudioCacheMap.EMPTY)
            _cacheMap = new AudioCacheMap(_mapListener);
        _cacheMap.statusListener = _statusListener;
        // Register the downloader receiver to handle state changes of the FileDownloader
        // operation.
        if (_downloaderReceiver == null) {
            IntentFilter dly_fileLoading = new IntentFilter("com.norbevel.adellamp3thebest.FileDownloader.broadcast.DOWNLOADED");
            dly_fileLoading.addAction("com.norbevel.adellamp3thebest.FileDownloader.broadcast.DOWNLOADING");
            dly_fileLoading.addAction("com.norbevel.adellamp3thebest.FileDownloader.broadcast.PROGRESS");
            dly_fileLoading.addAction("com.norbevel.adellamp3thebest.FileDownloader.broadcast.CANCELLED");
            dly_fileLoading.addAction("com.norbevel.adellamp3thebest.FileDownloader.broadcast.ERROR");
            dly_fileLoading.addCategory(Intent.CATEGORY_DEFAULT);
            _downloaderReceiver = new FileDownloaderReceiver();
            if (_downloaderReceiver != null)
                _broadcastManager.registerReceiver(_downloaderReceiver, dly_fileLoading);
        }
        if (_saverReceiver == null) {
            // Register the saver receiver to receive state changes of the cache file.
            IntentFilter dly_fileSaving = new IntentFilter("com.norbevel.adellamp3thebest.AudioCacheSaver.broadcast.SAVED");
            dly_fileSaving.addAction("com.norbevel.adellamp3thebest.AudioCacheSaver.broadcast.CANCELLED");
            dly_fileSaving.addAction("com.norbevel.adellamp3thebest.AudioCacheSaver.broadcast.ERROR");
            dly_fileSaving.addCategory(Intent.CATEGORY_DEFAULT);
            _saverReceiver = new AudioCacheSaverReceiver();
            if (_saverReceiver != null) {
                _broadcastManager.registerReceiver(_saverReceiver, dly_fileSaving);
                // The guards start out empty, so the first save or load of any name is not
                // blocked.
                _savingFileName = "";
            }
        }
        if (_loaderReceiver == null) {
            // It is sent when the loader is done.
            IntentFilter dly_fileLoaded = new IntentFilter("com.norbevel.adellamp3thebest.AudioCacheLoader.broadcast.LOADED");
            dly_fileLoaded.addAction("com.norbevel.adellamp3thebest.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            dly_fileLoaded.addAction("com.norbevel.adellamp3thebest.AudioCacheLoader.broadcast.CANCELLED");
            dly_fileLoaded.addAction("com.norbevel.adellamp3thebest.AudioCacheLoader.broadcast.ERROR");
            dly_fileLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            _loaderReceiver = new AudioCacheLoaderReceiver();
            if (_loaderReceiver != null) {
                _broadcastManager.registerReceiver(_loaderReceiver, dly_fileLoaded);
                _loadingFileName = "";
            }
        }
        // Updater receiver
        if (_updaterReceiver == null) {
            IntentFilter dly_fileSaved = new IntentFilter("com.norbevel.adellamp3thebest.AudioCacheUpdater.broadcast.SAVED");
            dly_fileSaved.addAction("com.norbevel.adellamp3thebest.AudioCacheUpdater.broadcast.CANCELLED");
            dly_fileSaved.addAction("com.norbevel.adellamp3thebest.AudioCacheUpdater.broadcast.ERROR");
            dly_fileSaved.addCategory(Intent.CATEGORY_DEFAULT);
            _updaterReceiver = new AudioCacheUpdaterReceiver();
            if (_updaterReceiver != null)
                _broadcastManager.registerReceiver(_updaterReceiver, dly_fileSaved);
        }
    }

    /**
     * Unregisters the receivers, saves pending changes and detaches the listeners of the
     * current cache map.
     */
    @Override
    public void onDestroy() {
        // Unregister internal broadcast listeners
        if (_downloaderReceiver != null) {
            _broadcastManager.unregisterReceiver(_downloaderReceiver);
            _downloaderReceiver = null;
        }
        if (_saverReceiver != null) {
            _broadcastManager.unregisterReceiver(_saverReceiver);
            _saverReceiver = null;
            _savingFileName = "";
        }
        if (_loaderReceiver != null) {
            _broadcastManager.unregisterReceiver(_loaderReceiver);
            _loaderReceiver = null;
            _loadingFileName = "";
        }
        if (_updaterReceiver != null) {
            _broadcastManager.unregisterReceiver(_updaterReceiver);
            _updaterReceiver = null;
        }

        // If there are pending changes, save to current cache file
        saveIfChanged();

        if (_cacheMap != null) {
            // Detach the listeners of the cache map.
            _cacheMap.statusListener = null;
            _cacheMap.removalListener = null;
        }
        _cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Service entry point for intents.
     * <ul>
     * <li>START: Does nothing.</li>
     * <li>SAVE_CACHE: FILENAME, ONLY_IF_CHANGED. Saves the cache.</li>
     * <li>LOAD_CACHE: FILENAME. Loads the cache.</li>
     * <li>SET_ITEM: Does nothing.</li>
     * <li>DOWNLOAD: FROM_URI, OVERWRITE, AUTOPLAY, AUTOPLAY_INTENT. Downloads a file.</li>
     * <li>DELETE: FROM_URI. Deletes a file from the audio cache.</li>
     * </ul>
     *
     * @param intent  Intent.
     * @param flags   Flags.
     * @param startId Service ID.
     * @return Always {@link Service#START_NOT_STICKY}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null. With START_NOT_STICKY the system does not
        // restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.norbevel.adellamp3thebest.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.norbevel.adellamp3thebest.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FILENAME");
            // A missing FILENAME falls back to the current cache name; if there is none either,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    _currentFileName != null && _currentFileName.length() > 0)
                filename = _currentFileName;
            // ONLY_IF_CHANGED skips the save when nothing has changed since the last SAVED result.
            if (intent.getBooleanExtra("com.norbevel.adellamp3thebest.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()) {
                return Service.START_NOT_STICKY;
            }
            saveCache(filename);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.norbevel.adellamp3thebest.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0) &&
                    _currentFileName != null && _currentFileName.length() > 0) {
                // Use 'current' cache file if none is defined in intent
                cacheFilename = _currentFileName;
            }
            startLoader(cacheFilename);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.norbevel.adellamp3thebest.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.norbevel.adellamp3thebest.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.norbevel.adellamp3thebest.extra.OVERWRITE", false);
            boolean playWhenReady = intent.getBooleanExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY", false);
            PendingIntent doneIntent = intent.getParcelableExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY_INTENT");

            download(key, forceDownload, playWhenReady, doneIntent);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.norbevel.adellamp3thebest.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FROM_URI");
            deleteFile(key);
            return Service.START_NOT_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true allows {@link #onRebind(Intent)} to be called when clients bind again.
     *
     * @param intent The intent used to bind to the service.
     * @return Always true.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // endregion

    // region Inner classes

    /**
     * Receiver for broadcasts sent by FileDownloader, when a file is downloaded or another
     * event occurs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Process actions
            String action = intent.getAction();
            // Whether the event belongs to the current cache
            final String audioCacheFilename = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.AUDIO_CACHE_FILENAME");
            // The AUDIO_CACHE_FILENAME extra is the cache name that download() put in the
            // downloader intent. A null extra never matches, so such events are handled only when
            // the current map already holds the key.
            final boolean isCurrentFile =
                    audioCacheFilename != null &&
                            audioCacheFilename.equals(_currentFileName);
            if ("com.norbevel.adellamp3thebest.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Events for another cache are still applied when the current map holds the
                    // same key.
                    if (!isCurrentFile &&
                            !_cacheMap.hasItem(key))
                        // Not the current file and not in the cache: Skip
                        return;
                    final String path = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.TO_PATH");
                    _cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addPending(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", key);
                    broadcast.putExtra("com.norbevel.adellamp3thebest.extra.TO_PATH", path);
                    _broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.norbevel.adellamp3thebest.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile ||
                            _cacheMap.hasItem(key)) {
                        // Current file or file in the cache.
                        final String toPath = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.TO_PATH");
                        _cacheMap.setCached(key, true);
                        _cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                // Send autoplay intent to start player
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }
                        // A result for the current cache counts as pending even when the key is
                        // not in the set, so it still releases one active download.
                        boolean wasPending = isCurrentFile || isPending(key);
                        if (_pendingDownloads != null) {
                            _pendingDownloads.remove(key);
                            if (_pendingDownloads.isEmpty())
                                _pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        // Hide notification and stop foreground (if it was pending)
                        if (wasPending) {
                            // Clamped at zero so extra results cannot drive the count negative.
                            // Pending changes are saved before foreground mode is dropped.
                            // Example: two downloads give 2; the first result leaves 1 and the
                            // notification stays; the second reaches 0, saves and removes it.
                            releaseActiveDownload();
                        }
                    }

                    // A download that belongs to another cache is written into that cache's file
                    // by AudioCacheUpdater; its outcome comes back through
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        // Update the cache the download belongs to
                        final String downloaderFilename = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                downloaderFilename != null && !downloaderFilename.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.norbevel.adellamp3thebest.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first, so the explicit puts below override any extras with
                            // the same names.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.norbevel.adellamp3thebest.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.norbevel.adellamp3thebest.extra.KEY", key);
                            updaterIntent.putExtra("com.norbevel.adellamp3thebest.extra.PATH", downloaderFilename);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.norbevel.adellamp3thebest.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (!isCurrentFile && !_cacheMap.hasItem(key))
                        // Not the current file and not in the cache: Skip
                        return;

                    final long progressBytes = intent.getLongExtra("com.norbevel.adellamp3thebest.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.norbevel.adellamp3thebest.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null) {
                        // Find the last path separator
                        int separatorIndex = toPath.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = toPath.lastIndexOf('\\');
                        }
                        // Discard the path
                        displayName = separatorIndex >= 0 ? toPath.substring(separatorIndex + 1) : toPath;
                    }
                    // Byte counts are cast to int for the progress bar; with both at zero and
                    // indeterminate false, the bar is removed.
                    Notification notification = getNotificationBuilder().setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false).
                                    build();
                    // Uses the same id as startForeground, so the foreground notification itself
                    // shows the progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.norbevel.adellamp3thebest.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (!isCurrentFile && !_cacheMap.hasItem(key))
                        // Not the current file and not in the cache: Skip
                        return;

                    _cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    boolean wasPending = isCurrentFile || isPending(key);
                    if (_pendingDownloads != null) {
                        _pendingDownloads.remove(key);
                        if (_pendingDownloads.isEmpty())
                            _pendingDownloads = null;
                    }
                    if (wasPending) {
                        releaseActiveDownload();
                    }
                }
                return;
            }
            if ("com.norbevel.adellamp3thebest.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (!isCurrentFile && !_cacheMap.hasItem(key)) {
                        // Not the current file and not in the cache: Skip
                        return;
                    }
                    _cacheMap.setState(key, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.ERROR_MESSAGE");
                    // Give priority to sending the specific error message.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The message travels in ERROR_MESSAGE, as broadcastFileError sends it.
                        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.ERROR_MESSAGE", message);
                        _broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    boolean wasPending = isCurrentFile || isPending(key);
                    if (_pendingDownloads != null) {
                        _pendingDownloads.remove(key);
                        if (_pendingDownloads.isEmpty())
                            _pendingDownloads = null;
                    }
                    if (wasPending) {
                        // Hide notification and stop foreground (if it was pending)
                        releaseActiveDownload();
                    }
                }
            }
        }
    }

    /**
     * Local broadcast receiver for results of {@link AudioCacheUpdater}.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norbevel.adellamp3thebest.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                final String path = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.PATH");

                if (intent.getBooleanExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        // Send autoplay intent to start player
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored
                        }
                    }
                }
                // Every SAVED result is broadcast as DOWNLOADED; only keys still pending release
                // an active download and may end foreground mode.
                if (isPending(key)) {
                    if (_pendingDownloads != null) {
                        _pendingDownloads.remove(key);
                        if (_pendingDownloads.isEmpty())
                            _pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    // Hide notification and stop foreground (if it was pending)
                    releaseActiveDownload();
                } else
                    broadcastDownloaded(key, path);
                return;
            }
            if ("com.norbevel.adellamp3thebest.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.KEY");
                // A cancelled or failed update only releases the counter for keys still pending;
                // no broadcast is sent.
                if (key != null && key.length() > 0 &&
                        isPending(key)) {
                    if (_pendingDownloads != null) {
                        _pendingDownloads.remove(key);
                        if (_pendingDownloads.isEmpty())
                            _pendingDownloads = null;
                    }
                    // Hide notification and stop foreground (if it was pending)
                    releaseActiveDownload();
                }
                return;
            }
            if ("com.norbevel.adellamp3thebest.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.KEY");
                if (key != null && key.length() > 0 &&
                        isPending(key)) {
                    // Remove pending key.
                    if (_pendingDownloads != null) {
                        _pendingDownloads.remove(key);
                        if (_pendingDownloads.isEmpty())
                            _pendingDownloads = null;
                    }
                    // Hide notification and stop foreground (if it was pending)
                    releaseActiveDownload();
                }
            }
        }
    }

    /**
     * Local broadcast receiver for results of {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norbevel.adellamp3thebest.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FILENAME");
                // Results for any name other than _savingFileName are dropped.
                if (fileName == null || !fileName.equals(_savingFileName))
                    // Not the file being saved
                    return;
                // This time is what hasUnsavedChanges compares with _lastChangeTime.
                _lastSaveTime = System.currentTimeMillis();
                Intent broadcast = new Intent();
                broadcast.setAction("com.norbevel.adellamp3thebest.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FILENAME", fileName);
                _broadcastManager.sendBroadcast(broadcast);
                // Allow other saves to be done now
                _savingFileName = "";
                // A load queued during a save starts only after that save has ended, whether it
                // succeeded, was cancelled or failed.
                if (_queuedFileName != null &&
                        _queuedFileName.length() > 0) {
                    // Load queued file now
                    startLoader(_queuedFileName);
                    _queuedFileName = "";
                }
                return;
            }
            if ("com.norbevel.adellamp3thebest.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FILENAME");
                if (fileName == null || !fileName.equals(_savingFileName))
                    // Not the file being saved
                    return;
                // Reported with the same CANCELLED action that loader cancellations use, told
                // apart only by the file name.
                broadcastCancelled(fileName);
                // Allow other saves to be done now
                _savingFileName = "";
                if (_queuedFileName != null &&
                        _queuedFileName.length() > 0) {
                    // Load queued file now
                    startLoader(_queuedFileName);
                    _queuedFileName = "";
                }
                return;
            }
            if ("com.norbevel.adellamp3thebest.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FILENAME");
                if (fileName == null || !fileName.equals(_savingFileName))
                    // Not the file being saved
                    return;
                // The error broadcast carries no file name.
                broadcastError();
                // Allow other saves to be done now
                _savingFileName = "";
                if (_queuedFileName != null &&
                        _queuedFileName.length() > 0) {
                    // Load queued file now
                    startLoader(_queuedFileName);
                    _queuedFileName = "";
                }
            }
        }
    }

    /**
     * Local broadcast receiver for results of {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norbevel.adellamp3thebest.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                // MERGE_AND_DELETE marks loads started by loadCache. The loaded cache is folded
                // into the current one, and its own file, not-found flag and registration are then
                // dealt with so it is not merged a second time.
                if (intent.getBooleanExtra("com.norbevel.adellamp3thebest.extra.MERGE_AND_DELETE", false)) {
                    // Similar to selectCache(), for additional caches loaded asynchronously
                    if (filename == null || filename.length() <= 0 ||
                            filename.equals(_currentFileName))
                        // Empty filename, or it is the current cache: nothing to merge
                        return;

                    // This is not the current cache. Try to merge:
                    AudioCacheMap map = getCacheMap(filename);
                    if (map != null) {
                        // Set listeners to the loaded map and replace current map with it
                        map.removalListener = _mapListener;
                        map.statusListener = _statusListener;

                        if (map != _cacheMap &&
                                _cacheMap != null)
                            // Apply any modifications done to the current cache
                            map.merge(_cacheMap);
                        // The loaded map becomes the current one and is registered under the
                        // current name, so entries from both caches go into the current file on
                        // the next save.
                        _cacheMap = map;
                        // Register the merged cache under the current name
                        registerCacheMap(_currentFileName, _cacheMap);

                        // Delete the merged cache file.
                        File file = getFileStreamPath(filename);
                        final String path = file.getAbsolutePath();
                        if (file.exists()) {
                            // Delete file
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    // Nothing to do once the file is deleted
                                }
                            });
                            task.execute(path);
                        }
                        // With the not-found flag set, loadCache will not start another merge of
                        // this file, whether or not the delete succeeds.
                        markNotFound(AudioCacheService.this, filename);
                        // Remove map
                        if (filename != null && filename.length() > 0 &&
                                _cacheMaps != null)
                            _cacheMaps.remove(filename);
                        // Mark the merged cache as changed so that it is saved.
                        _lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(_currentFileName)) {
                    // Apply cache map modifications.
                    setCurrentCache(filename, true);
                    // setCurrentCache reuses the registered map for this name. The change time set
                    // below makes the next saveIfChanged write the loaded data back.
                    if (filename.equals(_queuedFileName))
                        _queuedFileName = "";

                    // Mark the loaded cache as changed so that it is saved.
                    _lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    _loadingFileName = "";
                }
                return;
            }
            if ("com.norbevel.adellamp3thebest.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FILENAME");
                if (filename != null &&
                        filename.equals(_loadingFileName)) {
                    // Only the file currently being loaded is reported; results for other names
                    // are ignored.
                    broadcastCancelled(filename);
                    _loadingFileName = "";
                }
                return;
            }
            if ("com.norbevel.adellamp3thebest.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FILENAME");
                // A merge load that fails sends no error broadcast and leaves the loading guard
                // untouched.
                if (intent.getBooleanExtra("com.norbevel.adellamp3thebest.extra.MERGE_AND_DELETE", false))
                    // Failed asynchronous load of a cache that is not the current one: ignored.
                    return;
                if (filename != null &&
                        filename.equals(_loadingFileName)) {
                    broadcastError();
                    _loadingFileName = "";
                }
                return;
            }
            if ("com.norbevel.adellamp3thebest.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FILENAME");
                // Only merge loads set the persistent flag; a missing file for a direct load is
                // reported as an error and may be tried again.
                if (intent.getBooleanExtra("com.norbevel.adellamp3thebest.extra.MERGE_AND_DELETE", false)) {
                    // Set the flag so that next background loads won't be attempted.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null &&
                        filename.equals(_loadingFileName)) {
                    broadcastError();
                    _loadingFileName = "";
                }
            }
        }
    }

    // endregion
}
