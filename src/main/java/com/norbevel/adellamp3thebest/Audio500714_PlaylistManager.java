/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Every step records its progress through setStatus, which persists
 * the status so that getStatus and the is… helpers can read it from any context. The loaded or
 * expanded playlist is kept in a static field shared by later requests: ACTION_LOAD fills it,
 * ACTION_EXPAND rebuilds it from string-array resources (optionally saving it afterwards), and
 * ACTION_SAVE writes it out. ACTION_CANCEL is handled in onStartCommand on the main thread. It
 * marks the current loader and builder cancelled, and the worker checks those flags after each
 * step.
 */
package com.norbevel.adellamp3thebest;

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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio500714_PlaylistManager extends IntentService {

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread. setStatus mirrors every change into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;					// for sending broadcast intents

    /**
     * Action names are built from getPrefix(), which is static so it can be called from these
     * initializers.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, running on the main
     * thread, can cancel the work in progress. Volatile makes the latest instance visible across
     * threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Each of these four extras holds the resource id of a string array used by ACTION_EXPAND, and
     * reads as 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME =                 // filename for loading or saving the playlist
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME";
    /**
     * Maximum accepted age of the playlist file in milliseconds. 0 accepts any age, and an
     * ACTION_LOAD intent without this extra is checked against 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * When true, and EXTRA_FILENAME is not empty, the expanded playlist is saved to that file
     * right after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.STATUS";

    /**
     * All results are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    /* Flag indicating whether the user requested to cancel the action. */
    private volatile boolean cancelRequested = false;

    /**
     * The name given to super is used for the worker thread that runs onHandleIntent.
     */
    public Audio500714_PlaylistManager() {
        super("Audio500714_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every result path ends in a broadcast
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left alone, so destroying the service does not
        // flag a save in progress as cancelled. Loaders and builders in any other active state are
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (builder != null &&
                (builder.isPending() || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * accepting a file of any age.
     *
     * @param context     context for the intent
     * @param filename    name of file from which to load playlist
     * @return	            the load intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        // Explicit intent, so it always reaches this service class.
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio500714_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,             filename);
        // 0 turns off the age check; without this extra, onHandleIntent would apply its 24-hour
        // default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,    0L);
        return intent;
    }

    /**
     * Loads the playlist from the file with the given filename.
     *
     * @param filename    name of file from which to load the playlist
     * @param maxAge            maximum age in milliseconds of file to be accepted (0 to disable checking)
     * @return                    the loaded playlist on success, else null
     */
    private Playlist loadPlaylistFile(String filename,
                                      long maxAge)
    {
        Playlist result = null;

        // Stored in the field before reading starts so that a cancel arriving during the read can
        // reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                loader.read(this, filename);
                // If open was cancelled or failed, result stays null; a failure is ERROR_LOADING, and
                // onHandleIntent reports a cancel.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 and a file written one hour ago give an age of
                    // 3,600,000, which is accepted. A timestamp in the future gives a negative age
                    // and counts as STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    public static String getPrefix() {
        return "com.norbevel.adellamp3thebest.Audio500714.PlaylistManager.";
    }

    /**
     * Reads the status last persisted by setStatus. UNKNOWN is returned when none has been stored.
     * valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result=PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences=contextWrapper.getSharedPreferences("com.norbevel.adellamp3thebest.Audio500714.PlaylistManager",Context.MODE_PRIVATE);

        if (sharedPreferences!=null && sharedPreferences.contains("STATUS")) {
            result=PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // Playlist shared between the requests handled by this service
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the file with the given filename.
     *
     * @param playlist          playlist to save
     * @param filename          name of the file to save
     */
    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        // An invalid request is reported as ERROR_SAVING with an error broadcast and no write is
        // attempted; the filename in that broadcast may be null.
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename,null);
        } else {
            // SAVING is set before the write so that onDestroy will not mark this loader
            // cancelled.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // SAVED and the saved broadcast follow only when write returns without an
                    // IOException.
                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intentBroadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename,null);
                }
            }
        }
    }

    /**
     * Sets the current status of this manager and stores it in the shared preferences.
     * @param status        new status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated before persisting because sendError reads it, so callers set the
        // status first and then send. commit() writes synchronously, so getStatus sees the new
        // value once this returns.
        this.status = status;

        SharedPreferences sharedPreferences=getSharedPreferences("com.norbevel.adellamp3thebest.Audio500714.PlaylistManager",Context.MODE_PRIVATE);
        if (sharedPreferences!=null) {
            SharedPreferences.Editor editor =sharedPreferences.edit();

            if (editor!=null) {
                editor.putString("STATUS",status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status in EXTRA_STATUS.
     *
     * @param filename          filename to include with broadcast, if available, else null
     * @param playlistId        playlist id to include with broadcast, if available, else null
     */
    private void sendError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of failure, such as NOT_FOUND, CANCELLED_LOADING or
        // ERROR_SAVING, from this status name.
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intentBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so load, expand and
     * save never overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work so that isLoadingOrExpanding reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        (24 * 60 * 60 * 1000)); // 24 hrs
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, maxAge);

                    // Cancellation is checked before the result, so a cancelled request is
                    // reported as CANCELLED_LOADING even if a playlist came back.
                    if (cancelRequested ||
                            (loader != null && loader.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting, so receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            localBroadcastManager.sendBroadcast(intentBroadcast);

                        }
                    } else {
                        // Covers NOT_FOUND, STALE and ERROR_LOADING, whose status set by
                        // loadPlaylistFile travels in EXTRA_STATUS.
                        Intent intentBroadcast = new Intent();
                        intentBroadcast
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentBroadcast
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(EXTRA_STATUS,
                                status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once, so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                } else {
                    // Kept for the cancel and error broadcasts, which identify the playlist by its
                    // pre-expansion id.
                    String originalId=playlistToExpand.id;
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filenameToSaveAs = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Requires the flag extra to be true and the filename not to be the empty
                    // string. A missing filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean performSave = (!"".equals(filenameToSaveAs) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist newPlaylist=null;

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null,playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the original id and title and is stored in the
                            // field so a cancel can reach it while tracks are added.
                            builder = new Playlist.PlaylistBuilder(
                                    playlistToExpand.id,
                                    playlistToExpand.title);
                            if (builder != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Folder, owner class name, category and source are copied from
                                // the original, so the expanded playlist keeps its metadata.
                                builder.context = this;
                                builder.folder = playlistToExpand.folder;
                                builder.ownerClassName = playlistToExpand.ownerClassName;
                                builder.category = playlistToExpand.category;
                                builder.source = playlistToExpand.source;

                                // The four arrays are read in the same order as the extras and
                                // handed to addTracks together before build().
                                newPlaylist = builder.addTracks(
                                        files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder wins over any built playlist, so a cancelled expansion
                    // is never published.
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null,originalId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(
                                newPlaylist);

                        if (newPlaylist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBroadcast
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            intentBroadcast.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            localBroadcastManager
                                    .sendBroadcast(intentBroadcast);
                        }

                        // The save runs on the same worker thread right away. The status then
                        // moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
                        if (performSave)
                            savePlaylist(newPlaylist,
                                    filenameToSaveAs);
                    } else if (!cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null,originalId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist; savePlaylist sets SAVING again and checks that both
                // the playlist and the filename are present.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Cancels a currently running load or expand, if there is one, and stops the service.
     *
     * @param intent    may include ACTION_CANCEL
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        // IntentService calls onStartCommand on the main thread before queuing the intent, so a
        // cancel takes effect while the worker is still busy with an earlier request. The cancel
        // intent itself is still passed to super and queued, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays set for the rest of this service instance, so any later load or expand
                // handled by it is reported as cancelled.
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();

                // stopSelf() with no start id stops the service regardless of other queued starts,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relies on the persisted status, so callers need no binding, and the answer reflects the last
     * stored state even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the service associated with the given context is saving
     * or expanding.
     *
     * @param contextWrapper    context of service
     * @return                    true if it is saving or expanding, else false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the service associated with the given context is expanding.
     *
     * @param contextWrapper    context of service
     * @return                    true if it is expanding, else false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

}
