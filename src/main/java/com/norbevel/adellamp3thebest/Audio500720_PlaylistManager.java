/*
 * Runs playlist loading, expansion and saving on the background worker thread that IntentService
 * provides, driven by LOAD, EXPAND and SAVE intents. Each outcome is written both to an in-memory
 * status and to private SharedPreferences, so the static queries can read it from any context.
 * Results reach other components as local broadcasts on LocalBroadcastManager, while the static
 * currentPlaylist hands the loaded or expanded playlist over and AudioService is told directly. A
 * CANCEL intent is handled in onStartCommand on the calling thread, so it can flag the loader and
 * expander while a queued intent is still being handled.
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

public class Audio500720_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it before their
     * broadcast goes out, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Marked volatile because onStartCommand and onDestroy read and change these fields while
     * onHandleIntent runs on the worker thread. The same loader field is reused for reading in
     * loadPlaylist and for writing in savePlaylist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Once set by a CANCEL intent, nothing in this class clears it, so intents handled later by
     * the same instance still see it as true.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast below can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The in-memory status starts as UNKNOWN but is not persisted; readStatus keeps returning
     * whatever an earlier instance last stored until setStatus is called.
     */
    public Audio500720_PlaylistManager() {
        super("Audio500720_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip its age check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.action.LOAD", null, context, Audio500720_PlaylistManager.class);
        intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is too old (STALE), missing (NOT_FOUND) or unreadable
     * (ERROR_LOADING), also after a failed read. After a cancelled read it returns null and leaves
     * the status to onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long millis) {
        // nowMillis is sampled before the read, so the time spent reading is not counted in the
        // file's age.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                final long nowMillis = System.currentTimeMillis();
                this.playlistLoader.read(this, filename);
                if (this.playlistLoader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                // On cancellation no status is set here, which leaves the CANCELLED_LOADING
                // decision to onHandleIntent.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) return null;
                if (millis > 0L) {
                    // For example, with millis of 86400000 (24 hours) and a timestamp 90000000 ms
                    // before now, the age exceeds the limit and the result is STALE. A timestamp
                    // later than now gives a negative age and is also treated as stale.
                    final long actualAge = nowMillis - this.playlistLoader.timestamp;
                    if (actualAge < 0L || actualAge > millis) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                final Playlist loadedPlaylist = this.playlistLoader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before this method returns, which is before the LOAD
                // broadcast and even when onHandleIntent then reports a cancellation.
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Every static status query goes through this method. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not the name of a constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }
    
    public static String getPreferencePrefix() {
        return "com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio500720_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, and a failed write all fall through to
        // ERROR_SAVING and an error broadcast carrying the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Assigning the writer to playlistLoader makes it visible to onStartCommand, but
            // onDestroy leaves it alone while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * The field is set before the preference write, and commit stores it synchronously. Callers
     * set the status before broadcastError, because that broadcast reads this.status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPrefs = this.getSharedPreferences("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio500720_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading here, and also as saving in isSavingOrExpanding.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is not cancelled here, so a save that is in
        // progress is not stopped by this method.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isReading() || this.playlistLoader.isWriting())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
            // hours; createLoadIntent always passes 0 instead.
            final long maxAgeMillis = intent.getLongExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked even when a playlist was returned, so a late cancel still
            // yields CANCELLED_LOADING, and neither PLAYLIST_LOADED nor currentPlaylist is issued.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast is sent, so receivers that call
                // getCurrentPlaylist see the new playlist.
                Audio500720_PlaylistManager.currentPlaylist = loadedPlaylist;
                broadcast.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcast);
            }
            else {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
            }
        }
        else {
            if ("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio500720_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each of the four resource ids defaults to 0 when its extra is absent, and
                    // each one is passed straight to getStringArray.
                    final int filesResId = intent.getIntExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME");
                    // A missing filename gives null, and "".equals(null) is false, so null can
                    // still enable saving; savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // An earlier CANCEL leaves expandedPlaylist null after the error has been
                    // broadcast here. The later check on !cancelled then keeps a second
                    // ERROR_EXPANDING broadcast from being sent.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = null;
                    }
                    else {
                        expandedPlaylist = null;
                        if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            expandedPlaylist = null;
                            if (resources != null) {
                                // The builder copies the id, title, category, source, description
                                // and version of the current playlist, then appends the tracks
                                // from the four parallel resource arrays.
                                this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                if (this.playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.playlistExpander.context = this;
                                    this.playlistExpander.category = currentPlaylist.category;
                                    this.playlistExpander.source = currentPlaylist.source;
                                    this.playlistExpander.description = currentPlaylist.description;
                                    this.playlistExpander.version = currentPlaylist.version;
                                    expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                                else {
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }
                    // A cancel that arrives while the build is running wins over any result it
                    // produced.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    // On success the order is: status EXPANDED, AudioService told, currentPlaylist
                    // replaced, broadcast sent, then the optional save, which changes the status
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio500720_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!this.cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expanding requires a playlist that was loaded or set earlier; without one
                    // the error broadcast carries neither filename nor playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its input is valid, and otherwise replaces
                // it with ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio500720_PlaylistManager.currentPlaylist, intent.getStringExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME"));
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader or expander at once instead of waiting its turn.
        if (intent != null && "com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued by super, but onHandleIntent matches no branch for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
