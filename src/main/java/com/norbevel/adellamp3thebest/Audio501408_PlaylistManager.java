/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent takes queued LOAD, EXPAND and SAVE intents one at a
 * time. CANCEL is caught in onStartCommand on the main thread, so it can flag the loader or
 * builder in use while the worker is still busy. Every step goes through setStatus, which keeps
 * the status in a field and also commits it to shared preferences, so the static status checks can
 * read it without a service instance. EXPAND and SAVE both work on the static currentPlaylist, so
 * a successful load or setCurrentPlaylist must come first.
 */
package com.norbevel.adellamp3thebest;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * This service is created by Audio501408 and performs background operations
 * that are potentially long running or blocking, such as playlist file I/O,
 * playlist expansion and playlist saving.
 * </p>
 * <p>
 * It takes into account stale data when loading playlist files.
 * </p>
 * <p>
 * Requests to this service return immediately and the service performs the
 * actions in its own background worker thread, reporting the results through
 * local broadcasts.
 * </p>
 */
public class Audio501408_PlaylistManager extends IntentService {

    /** The broadcast manager. Used for sending Intents to broadcast receivers. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances and read by EXPAND and SAVE. It is replaced only after a load or
     * expansion that was not cancelled, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * setStatus also mirrors it to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader that is reading or writing right now. It is volatile so the main thread, in
     * onStartCommand and onDestroy, sees the instance the worker created and can set its state to
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the builder of the latest expansion. The main thread cancels it the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL intent and never cleared in this class. While it is set, LOAD reports
     * CANCELLED_LOADING and EXPAND skips building.
     */
    private volatile boolean cancelRequested;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent sent without
     * this extra gets a default of one day in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio501408_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A failed load
     * without an exception is ERROR_LOADING; a cancelled one is reported by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before reading starts, so a CANCEL that arrives mid-read flags this
        // instance.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when reading began, so the time a slow read takes is not
                // counted against the file.
                long loadStart = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a timestamp one hour before loadStart gives fileAge 3 600 000 ms,
                    // which passes a one-day limit of 86 400 000 ms. A negative age, meaning a
                    // timestamp in the future, also counts as stale whenever the limit is above 0.
                    long fileAge = loadStart - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh read builds the Playlist and notifies AudioService. A stale
                        // read returns null, so onHandleIntent broadcasts NOT_LOADED with status
                        // STALE.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING. broadcastError then leaves out a null filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a writer for this playlist. onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                // SAVED is committed before the broadcast, so receivers that check the stored
                // status see the final state.
                setStatus(PlaylistStatus.SAVED);

                // Send local broadcast notifying that playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // We are done!
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we are to reach here, an error has occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the status field, which is ERROR_SAVING at this point.
        broadcastError(filename, null);
    }

    /**
     * Reads the value setStatus commits, using the same private preferences file, so any app
     * context can query it. It returns UNKNOWN if nothing has been stored yet. valueOf reverses
     * the name() that setStatus writes.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences storedState = contextWrapper.getSharedPreferences(
                PACKAGE_NAME, MODE_PRIVATE);
        if (storedState != null && storedState.contains(HDR_STATUS)) {
            status = PlaylistStatus.valueOf(storedState.getString(HDR_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * This check and the two below read the persisted status, not the instance field, so they
     * still answer while no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() blocks until the value is written, so the stored status is current before the next
     * step or broadcast. Every caller here runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store current status in shared preferences
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(HDR_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The receiver learns what went wrong only from the status field, so callers must call
     * setStatus first. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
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

    private static final String PACKAGE_NAME = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager";

    private static final String HDR_STATUS = "STATUS";

    private static final String EXTRA_STATUS = "com.norbevel.adellamp3thebest.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME = "com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.norbevel.adellamp3thebest.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norbevel.adellamp3thebest.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.norbevel.adellamp3thebest.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.norbevel.adellamp3thebest.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norbevel.adellamp3thebest.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norbevel.adellamp3thebest.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norbevel.adellamp3thebest.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVE = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.broadcast.ERROR";

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio501408_PlaylistManager() {
        // IntentService needs a public no-argument constructor. The name passed to super names the
        // worker thread.
        super("Audio501408_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent reaches onHandleIntent, because every result and error broadcast
        // goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued. This lets CANCEL take effect while the
     * worker is blocked in a long read or build, instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle actions that are supposed to be executed out of the sequence
        // of normal processing:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                // Request cancellation of loading playlist file and playlist
                // expansion
                if (loader != null) {
                    // This only changes the loader's state. It does not interrupt the worker
                    // thread.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stop processing as soon as current action is cancelled
                stopSelf();
            }
        }

        // CANCEL is still handed to super, so it is queued and later reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap one another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String playlistId = null;
            Playlist playlist = null;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Asynchronous (requiring final results)
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always sends 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    // Cancellation is checked before the result. A playlist that loadPlaylist
                    // already built and handed to AudioService is still reported as
                    // CANCELLED_LOADING, and currentPlaylist keeps its old value.
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // If service is stopping (or cancellation has been
                    // requested)
                    // broadcast cancellation
                    if (cancelRequested || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send local broadcast notifying that playlist was
                            // loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced here rather than in loadPlaylist, so
                            // only a load that was not cancelled changes it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send local broadcast notifying that playlist was not
                        // loaded (with status)
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported through the error broadcast with
                    // ERROR_LOADING, not through NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Asynchronous (requiring final results)
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist. If there is none, the else branch
                // below reports ERROR_EXPANDING with a null playlist id.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // Each of the four ids defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // pass all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expansion succeeds.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // A cancel that arrived before building starts means no builder is created and
                    // no tracks are read.
                    if (cancelRequested) {
                        // Service was requested to stop or cancel. Broadcast
                        // canceled status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand playlist
                            expander = new Playlist.PlaylistBuilder(
                                    originalPlaylist.id,
                                    originalPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original's id, title, category,
                                // source, description and version. Only the tracks come from the
                                // resource arrays.
                                expander.context = this;
                                expander.category = originalPlaylist.category;
                                expander.source = originalPlaylist.source;
                                expander.description = originalPlaylist.description;
                                expander.version = originalPlaylist.version;
                                playlist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If service is stopping (or cancellation has been
                    // requested)
                    // broadcast cancellation
                    if (expander != null && expander.isCancelled()) {
                        // A builder cancelled during build() reports CANCELLED_EXPANDING, even if
                        // build() returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is told about the new playlist before the broadcast, and
                        // before currentPlaylist changes below.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Send local broadcast notifying that playlist was
                            // expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs right away on the same worker thread, so the status goes
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelRequested) {
                        // The !cancelRequested test keeps a cancel seen before building from being
                        // reported a second time as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Asynchronous (requiring final results)
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist. If none is set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled by onStartCommand()
            }
        }
    }

    /**
     * Also runs after stopSelf from a CANCEL. The loader is flagged only while it is reading or
     * writing and the status is not SAVING, so a save in progress is not flagged.
     */
    @Override
    public void onDestroy() {
        // If loading or expansion is in progress, request termination

        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                // Request termination
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled only while it is pending or running. A finished builder left
        // in the field is not touched.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Request termination
            expander.cancel();
        }

        // Called last, because the IntentService onDestroy stops the worker's looper.
        super.onDestroy();
    }
}
