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
 * This is a  IntentService which performs loading, expansion and saving of playlists. It reports
 * status information when it finishes, errors or is cancelled.
 *
 * @see IntentService
 *
 */

public class Audio501414_PlaylistManager extends IntentService {

    /**
     * Defines intent actions that are handled by this IntentService.
     *
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     * @see #ACTION_SAVE
     * @see #ACTION_CANCEL
     *
     */

    private static final String ACTION_LOAD =
            "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.action.CANCEL";

    /**
     * Defines intent extra keys for {@link #ACTION_LOAD}.
     */
    private static final String EXTRA_FILENAME =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Defines intent extra keys for {@link #ACTION_EXPAND}.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // EXTRA_FILENAME is also used by ACTION_SAVE

    /**
     * Defines broadcast actions that are sent on {@link #ACTION_LOAD}.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Defines intent extra keys for broadcasts that are sent on {@link #ACTION_LOAD}
     * ({@link #BROADCAST_PLAYLIST_LOADED}), on  {@link #ACTION_EXPAND} or on errors.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Defines the broadcast action that is sent on {@link #ACTION_EXPAND}.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Defines the broadcast action that is sent when a playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Defines the broadcast action that is sent on errors on any intent action.
     */
    private static final String BROADCAST_ERROR =
            "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.ERROR";

    /**
     * Defines the intent extra key for the status in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS =
            "com.norbevel.adellamp3thebest.PlaylistManager.extra.STATUS";

    /**
     * Defines {@link SharedPreferences} file name.
     */
    private static final String PREFS_MANAGER_FILENAME =
            "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager";

    /**
     * Defines {@link SharedPreferences} key that stores the {@link #status}.
     */
    private static final String MANAGER_STATUS_PREF =
            "STATUS";

    private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it in
     * setStatus.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader pLoader;
    private volatile Playlist.PlaylistBuilder pBuilder;
    /**
     * Static, so the playlist outlives this IntentService instance, which stops after its queue
     * empties, and it is shared with other components through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it must stay
     * volatile. It is never reset, so once set, every later intent handled by this instance
     * reports a cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Associates {@link #DEFAULT_STATUS} with this instance.
     */
    public Audio501414_PlaylistManager() {
        // The name given to super is used for the worker thread that runs onHandleIntent.
        super("Audio501414_PlaylistManager");
        status = DEFAULT_STATUS;
    }

    /**
     * Initializes {@link #broadcastManager} = {@link LocalBroadcastManager#getInstance}{@code (this)}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here rather than in the constructor, because the service has no attached Context
        // until onCreate. Every broadcast relies on it being non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If {@link #pLoader} is still pending or running and nothing is being saved, marks it as
     * cancelled; if {@link #pBuilder} is still pending or running, cancels it.
     */
    @Override
    public void onDestroy() {
        // While SAVING, pLoader holds the wrapper created by savePlaylist, so it is not marked
        // cancelled during a save. A loader or builder that has already finished is left
        // untouched.
        if (status != PlaylistStatus.SAVING &&
                pLoader != null &&
                (pLoader.isReading() || pLoader.isWriting())) {
            pLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (pBuilder != null &&
                (pBuilder.isPending() || pBuilder.isRunning())) {
            pBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates a load {@link Intent} for {@link Audio501414_PlaylistManager}
     * @param context A context to embed in the returned intent.
     * @param filename The filename of the playlist to load.
     * @return an intent to configure an action on {@link Audio501414_PlaylistManager} to
     * load a playlist from disk into {@link #currentPlaylist}, with no age filtering.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio501414_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables age filtering in loadPlaylist. Omitting the extra would apply the one-day
        // default from onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates a new {@link Playlist.PlaylistLoader}, stores it in {@link #pLoader} and loads
     * {@code filename} with it, catching any {@link IOException} and updating {@link #status}
     * accordingly. No AsyncTask is needed, as an {@link IntentService} runs in a single separate
     * worker thread.<br/>
     * If loading completes and the loader was neither cancelled nor modified, builds the
     * {@link Playlist}, marks {@link #status} as {@link PlaylistStatus#FRESH} and calls
     * {@link AudioService#onPlaylistLoaded(Playlist)}.
     *
     * @param filename The filename of the playlist to load.
     * @param maxAge The maximum age in milliseconds, measured from the loader's timestamp. If it
     *               is zero or negative, no age filtering is performed.
     *
     * @return {@code null} if the file does not exist, cannot be read, loading was cancelled or
     *         modified, or the playlist is too old. Sets {@link #status} accordingly. Otherwise,
     *         returns the {@link Playlist} read from disk.
     * @see #readStatus(ContextWrapper)
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        pLoader = new Playlist.PlaylistLoader();
        if (pLoader != null) {
            try {
                // now is taken before loading, so age is measured from when the request started.
                // Example: with maxAge 86400000 (one day) and a timestamp 90000000 ms before now,
                // age exceeds maxAge and the result is STALE.
                long now = System.currentTimeMillis();
                pLoader.read(this, filename);
                // A failed loader is ERROR_LOADING; a cancelled one returns null without changing
                // status, and the caller detects the cancellation itself.
                if (pLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (pLoader.isCancelled() || pLoader.isFailed())
                    return playlist;
                long age = now - pLoader.timestamp;
                // A negative age means the stored timestamp is later than now, and it is treated
                // as stale too. A maxAge of zero or less skips the check.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = pLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Reads {@link #MANAGER_STATUS_PREF} from {@link #PREFS_MANAGER_FILENAME}
     * {@link android.content.SharedPreferences} with default {@link #DEFAULT_STATUS}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = DEFAULT_STATUS;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_MANAGER_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(MANAGER_STATUS_PREF)) {
            // valueOf throws IllegalArgumentException for a stored string that is not a
            // PlaylistStatus name, so renaming an enum constant breaks values already persisted.
            status = PlaylistStatus.valueOf(
                    prefs.getString(MANAGER_STATUS_PREF,
                            DEFAULT_STATUS.name()));
        }
        return status;
    }


    /**
     * Matches the prefix of the ACTION_ and BROADCAST_ strings only. The extra keys use a prefix
     * without "Audio501414".
     */
    public static String getPrefix() {
        return "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.";
    }

    /**
     * Returns {@link #currentPlaylist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * returns {@link #readStatus(ContextWrapper)} == {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * returns {@link #readStatus(ContextWrapper)} == {@link PlaylistStatus#LOADING} ||
     *         {@link #readStatus(ContextWrapper)} == {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving, since an expansion may
        // end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * returns {@link #readStatus(ContextWrapper)} == {@link PlaylistStatus#SAVING} ||
     *         {@link #readStatus(ContextWrapper)} == {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Hidden setter for changing {@link #currentPlaylist}.
     *
     * @param playlist The playlist to assign.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist passed as argument at {@code filename}, wrapping the playlist in a
     * {@link Playlist.PlaylistLoader} and calling its save method.<br/>
     *
     * Broadcasts {@link #BROADCAST_PLAYLIST_SAVED} on success, otherwise sets
     * {@link PlaylistStatus#ERROR_SAVING} and broadcasts {@link #BROADCAST_ERROR}.
     *
     * @param playlist will be written to {@code filename}
     * @param filename filename of the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // A null playlist, null filename or empty filename skips writing and falls through to
        // ERROR_SAVING with an error broadcast.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            pLoader = new Playlist.PlaylistLoader(playlist);
            if (pLoader != null) {
                try {
                    pLoader.write(this, filename);
                    saved = true;
                    // On success the status goes SAVING, then SAVED. Any IOException leaves saved
                    // false, so the block below reports the error.
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlist_saved = new Intent();
                    playlist_saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlist_saved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlist_saved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlist_saved);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Using an {@link SharedPreferences.Editor}, sets the current status to {@code status} and
     * {@link android.content.SharedPreferences.Editor#commit()} changes.
     *
     * @param status the status to be set
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // SharedPreferences - Context.MODE_PRIVATE write current/new status
        SharedPreferences prefs =
                getSharedPreferences(PREFS_MANAGER_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        // commit() writes synchronously, so a readStatus call made after setStatus returns already
        // sees the new value. The volatile field is updated as well for use inside this instance.
        if (null != prefs && null != (editor = prefs.edit())) {
            editor.putString(MANAGER_STATUS_PREF, status.name());
            editor.commit();
        }
    }


    /**
     * Method broadcasts an error/cancellation message.
     *
     * @param filename The filename of the playlist, if any
     * @param playlist_id the playlist identifier, if any
     * @see #ACTION_EXPAND
     * @see #ACTION_LOAD
     *
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent notify_error = new Intent();
        notify_error.setAction(BROADCAST_ERROR);
        notify_error.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries this.status, so every caller must call setStatus before
        // broadcastError.
        notify_error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            notify_error.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            notify_error.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(notify_error);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Defined actions are:
     * <ul>
     * <li>{@link #ACTION_LOAD}: A playlist is loaded from disk, with a maximum age.
     * If it is loaded, the current playlist is set to it and
     * {@link #BROADCAST_PLAYLIST_LOADED} is broadcasted; if it is not,
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED} is broadcasted. On a missing filename or
     * cancellation a {@link #BROADCAST_ERROR} message is broadcasted.</li>
     *
     * <li>{@link #ACTION_EXPAND}: The current playlist is expanded with tracks read from
     * string array resources. When expansion finishes status is set to
     * {@link PlaylistStatus#EXPANDED}, {@link AudioService#onPlaylistExpanded(Playlist)} is
     * called and {@link #BROADCAST_PLAYLIST_EXPANDED} is broadcasted; the result is saved if
     * requested. Otherwise, {@link #status} is set to {@link PlaylistStatus#ERROR_EXPANDING}
     * or {@link PlaylistStatus#CANCELLED_EXPANDING} and a {@link #BROADCAST_ERROR}
     * is broadcasted.
     * </li>
     *
     * <li>{@link #ACTION_SAVE}: The current playlist is saved to the given filename.</li>
     *
     * <li>{@link #ACTION_CANCEL}: handled in {@link #onStartCommand(Intent, int, int)}.
     * </li>
     *</ul>
     *
     * @param intent the intent that is received on each new action
     * @see #loadPlaylist(String, long)
     * @see #broadcastError(String, String)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (1 * 86400 * 1000 = 86400000 ms) applies only when the extra
                // is absent. loadIntent always sends 0, which disables the age check.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 86400L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = this.loadPlaylist(filename, max_age);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING with an error broadcast instead of PLAYLIST_NOT_LOADED.
                    // This also overrides a load that finished while the cancel arrived.
                    if (cancelled || (pLoader != null && pLoader.isCancelled()) ||
                            (pBuilder != null && pBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent playlist_not_loaded = new Intent();
                        playlist_not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlist_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the loader reported a modification.
                        playlist_not_loaded.putExtra(EXTRA_STATUS, status.name());
                        playlist_not_loaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlist_not_loaded);
                    } else if (playlist != null) {
                        Intent playlist_loaded = new Intent();
                        playlist_loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlist_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned only when loading succeeded. NOT_LOADED and error paths keep
                        // the previous playlist.
                        currentPlaylist = playlist;
                        playlist_loaded.putExtra(EXTRA_FILENAME, filename);
                        playlist_loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlist_loaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                    // Written before any checks, so isLoading and isSaving report true for the
                    // whole expansion, including the optional save.
                    setStatus(PlaylistStatus.EXPANDING);

                    final boolean ok;
                    playlist = null;
                    final Playlist current = currentPlaylist;
                    if (current == null) {
                        ok = false;
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        String playlist_id = current.id;

                        // A missing resource id extra defaults to 0, and getStringArray(0) throws
                        // Resources.NotFoundException, so callers must supply all four ids.
                        final int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                        final int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);

                        // Saving happens only when the flag is true and the filename is not empty.
                        // savePlaylist reports ERROR_SAVING for a null filename.
                        final boolean save_after_expanding = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        if (cancelled) {
                            ok = false;
                            playlist = null;
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, current.id);
                        } else if (null == current) {
                            ok = false;
                            playlist = null;
                        } else {
                            Resources resources = getResources();
                            if (null == resources) {
                                ok = false;
                                playlist = null;
                            } else {
                                pBuilder = new Playlist.PlaylistBuilder(current.id, current.title);
                                if (pBuilder != null) {
                                    String[] files = resources.getStringArray(files_id);
                                    String[] titles = resources.getStringArray(titles_id);
                                    String[] descrip = resources.getStringArray(descriptions_id);
                                    String[] types = resources.getStringArray(types_id);

                                    // Carry the current playlist's settings over to the builder
                                    pBuilder.context = this;
                                    pBuilder.category = current.category;
                                    pBuilder.source = current.source;
                                    pBuilder.description = current.description;
                                    pBuilder.version = current.version;

                                    playlist = pBuilder.addTracks(files, titles, descrip, types).build();
                                    ok = true;
                                } else {
                                    ok = false;
                                    playlist = null; // not necessary but for uniformity
                                }
                            }
                        }

                        // Builder cancellation is tested first, so a cancel that arrives during
                        // build reports CANCELLED_EXPANDING even if a playlist was produced.
                        if (pBuilder != null && pBuilder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist_id);
                        } else if (ok && playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent playlist_expanded = new Intent();
                                playlist_expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlist_expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful expansion.
                                // On error or cancellation the previous playlist stays current.
                                currentPlaylist = playlist;
                                playlist_expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlist_expanded);
                            }
                            if (save_after_expanding)
                                savePlaylist(playlist, filename);
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // EXTRA_FILENAME is also defined for ACTION_SAVE
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * On {@link #ACTION_CANCEL}, sets {@link #cancelled}, marks {@link #pLoader} as cancelled
     * and cancels {@link #pBuilder} when they exist, and stops the service.
     *
     * @param intent The intent for performing the asked action
     * @param flags data on the exact request received
     * @param startId sequential identifier for this request
     * @return the return value of reference implementation
     * {@link android.app.IntentService#onStartCommand(Intent, int, int)}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time on the worker thread and would only see a cancel after the
            // running load or expansion had finished. The intent is still passed to super below,
            // so it is queued too, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (pLoader != null) {
                    pLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (pBuilder != null) {
                    pBuilder.cancel();
                }
                // stopSelf() with no start id ends the service even if other intents are still
                // queued, and onDestroy then runs.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
