/*
 * Shows one audio playlist in a RecyclerView and drives a bound AudioService for playback and an
 * AudioCacheService for downloads. It mirrors their state in the play and pause buttons, the seek
 * bar, the time labels and the title. A fixed playlist is built here from resource arrays. An
 * expandable one is requested from Audio501414_PlaylistManager, which first loads a saved copy and
 * falls back to expansion. The result arrives through PlaylistManagerReceiver, which adopts the
 * manager's current playlist, reapplies the saved repeat and shuffle modes and hands the list to
 * the service. onStart binds both services and registers four local broadcast receivers, and
 * onStop undoes all of it, so the code reading audioService or audioCacheService checks them for
 * null. Playback events come back through AudioServiceReceiver, and cache events restart a
 * CacheUpdateTask that reconciles cache records with files on disk.
 */
package com.norbevel.adellamp3thebest;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity represents a list of audio tracks.
 */
public class Audio501414 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabledFlag = true;

    /**
     * Keys for extras on intents this screen sends to AudioService and AudioCacheService.
     * EXTRA_TRACK_INDEX carries a playlist position, and EXTRA_PLAYER_TYPE is put as 0 at every
     * place this class sends it.
     */
    private static final String EXTRA_TRACK_INDEX = "com.norbevel.adellamp3thebest.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.norbevel.adellamp3thebest.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.norbevel.adellamp3thebest.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.norbevel.adellamp3thebest.extra.AUTOPLAY";
    /**
     * Action for starting AudioCacheService by intent. The download entries use it when no cache
     * service is bound yet, putting the item path under EXTRA_FROM_URI along with an
     * EXTRA_AUTOPLAY flag.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.norbevel.adellamp3thebest.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME";
    /**
     * The file the playlist manager is told to load from and save to. It travels under
     * EXTRA_PLAYLIST_FILENAME on load, save and expand requests, and it is also passed to
     * loadIntent on the download-and-play path.
     */
    private static final String PLAYLIST_FILENAME = "Audio501414_playlist.json";
    /**
     * Maximum age sent with load requests: 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
     * onCreate sends 0 instead when a track info dialog was showing or being fetched. onRestart
     * uses this value when the manager reports a saved playlist.
     */
    private static final long PLAYLIST_REFRESH_INTERVAL_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen. onActivityResult acts only on this code,
     * which keeps it apart from the context menu group ids that double as runtime permission
     * request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Receives notifications when the playback state changes.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // isPlayingThisPlaylist is also false while the service is unbound, so broadcasts that
            // arrive before onServiceConnected are dropped as well.
            if (!isPlayingThisPlaylist()) {
                // Ignore events that do not concern this playlist.
                return;
            }

            if ("com.norbevel.adellamp3thebest.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs the extra to hold the exact name of a PlaybackState constant; a
                // missing extra or an unknown name throws inside the receiver.
                final String stateString = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.STATE");
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // While a track is preparing, its length is not yet known. The pause button is
                    // shown, the blink stops, and the seek bar and current time go back to zero;
                    // the title comes from the service when it is bound.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the title is blanked unless it currently reads no_track, so the
                    // placeholder set by refreshPlaybackUi is kept rather than replaced with an
                    // empty string.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi reads the duration and position and, because the service
                    // is now playing, schedules progressRunnable to advance the seek bar each
                    // second.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // A paused track keeps its position on screen, and the current time label
                    // blinks until a later Preparing, Stopped or Playing state calls
                    // resetTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Whatever the new state, all rows are redrawn so the row marking the current
                // track matches the service. recyclerView is set in onCreate, before onStart
                // registers any receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.norbevel.adellamp3thebest.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. The same value feeds both the
                // seek bar progress and the formatted current time, so both stay on the scale of
                // the duration that refreshPlaybackUi sets as the maximum.
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra("com.norbevel.adellamp3thebest.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.norbevel.adellamp3thebest.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.norbevel.adellamp3thebest.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is shown as no_track. A real text is still blanked
                // while the service is stopped and the title is not already no_track, matching the
                // Stopped case, so a stopped player does not show a stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.norbevel.adellamp3thebest.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norbevel.adellamp3thebest.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // current title in place.
                final String error = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    /**
     * Each receiver field is non-null only between onStart and onStop: onStart creates and
     * registers it when it is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Receives notifications from the AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache errors only raise a long toast and return, so they never restart the
            // reconciliation task below; an empty message shows nothing.
            if ("com.norbevel.adellamp3thebest.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                final String message = AudioCacheService.errorMessageOf(intent);
                if (message != null && message.length() > 0) {
                    Toast.makeText(Audio501414.this, message, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Any other cache event brings the rows' cache states up to date.
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            // The activity field has to be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheUpdateTask.activity = Audio501414.this;
            cacheUpdateTask.execute();
        }
    }
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Receives notifications from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.norbevel.adellamp3thebest.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norbevel.adellamp3thebest.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }
    private SetRingtoneReceiver ringtoneReceiver;

    // Receives notifications from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // serviceHasItems is worked out before playlist is replaced. It is true when the bound
            // service has no playlist or holds the one this screen showed until now; in those
            // cases the loaded list is also set on the service below.
            if ("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean serviceHasItems =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // The repeat and shuffle modes are read from the preferences store before the
                // loaded playlist is adopted, so the user's saved choices override whatever the
                // saved file carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlayMode playMode = getShuffleMode();
                final Playlist playlistFromService = Audio501414_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;

                    // Apply the user's most recently chosen repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // Because playlist already points at the loaded list, syncServicePlaylist
                    // copies the service's player state onto it and hands it over when the service
                    // holds the same list or none. It returns without handing anything over when
                    // the service holds a different list.
                    syncServicePlaylist(playlist);

                    // Repopulate the list, or populate it for the first time.
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // Only this branch saves straight away; the expansion request carries
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (serviceHasItems) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The controls are rebuilt from the service, and the time label is set
                    // blinking again when the service is paused on this list, as
                    // onServiceConnected also does.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTimeBlink();
                            }
                        }
                    }

                }
            } else if ("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand it instead.
                startPlaylistExpansion();
            } else if ("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is adopted the same way as a loaded one, without a save
                // here. The spinner is stopped whether or not the manager returned a playlist.
                boolean serviceHasItems =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlayMode playMode = getShuffleMode();
                final Playlist playlistFromService = Audio501414_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;

                    // Apply the user's most recently chosen repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);

                    // Repopulate the list, or populate it for the first time.
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (serviceHasItems) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (
                    "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so it must be a PlaylistStatus name.
                // Only ERROR_EXPANDING acts, stopping the spinner that startPlaylistExpansion
                // started.
                final String statusString = intent.getStringExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate. Every receiver above registers with it, so they get only broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Text for the five sections of the track info dialog, filled by setTrackInfo and read by
     * onPrepareDialog. All of it goes into the saved instance state, so the dialog can be refilled
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch for the track info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the info dialog's description. It is captured in onSaveInstanceState and
     * reapplied after the next layout in onPrepareDialog; showTrackInfo sets it to 0 for a new
     * result.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. A non-null value marks a fetch in progress; it is
     * saved as a parcelable and makes onCreate treat track info as pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * isNewTrackInfo compares an item's path with this field. It is volatile, so a write made on
     * any thread is seen by that UI thread check.
     */
    volatile String lastBadUrl;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. onPrepareDialog fills the
     * info view only while it is set, and it is restored after recreation.
     */
    boolean showingTrackInfo;

    // Task to update download status of cache items.
    final class CacheUpdateTask extends AsyncTask<Object,Integer,Boolean> {
        /**
         * Set by the receiver before execute; every read of the playlist and of both services goes
         * through this reference.
         */
        Audio501414 activity;

        /**
         * Brings each playlist row's cache record in line with the files on disk and, when the
         * playback service is bound, with what that service is playing. Returns true when any
         * record changed, so onPostExecute knows to redraw.
         */
        @Override
        protected Boolean doInBackground(Object... params) {

            final Playlist currentPlaylist = activity.playlist;
            boolean itemsChanged = false;
            // Nothing is compared while there is no playlist or the cache service is not bound,
            // and the false result means no redraw.
            if (currentPlaylist == null || activity.audioCacheService == null) {
                return itemsChanged;
            }
            // Both preferences are read once per run. With keepCachedFiles off, every record
            // flagged cached loses that flag even when its file is still present.
            final boolean keepCachedItems = CachePrefs.keepCachedFiles();
            final boolean downloadQueuedItems = CachePrefs.resumeQueuedDownloads();

            if (activity.audioService != null) {

                final boolean playingThisPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another list is playing, a placeholder item stands in. The current-item
                // step at the end of the loop also tests playingThisPlaylist, so it never fires in
                // that case.
                final AudioItem currentItem =
                        playingThisPlaylist ? activity.audioService.getCurrentItem() :
                                AudioItem.empty();

                // Update the status of any cached items currently in the playlist to reflect
                // their current state on disk
                int playlistSize = activity.playlist.size();
                // The size is read once, and the loop checks isCancelled on each step, so a task
                // replaced by a newer cache event stops early.
                for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String uri = item.path;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                            // A record flagged cached keeps the flag only when files are kept and
                            // the local file exists; otherwise the flag is cleared and the run
                            // counts as changed.
                            if (cacheItem.cached) {
                                if (!(keepCachedItems && activity.isCachedFileExisting(cacheItem.localPath))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCachedItems && activity.isCachedFileExisting(cacheItem.localPath)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;

                            // Resume queued downloads if the preference allows it
                            if (downloadQueuedItems &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() &&
                                        !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.path);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !isCurrentItem)) {
                                // The cache record says playing, but the service is not playing it.
                                activity.audioCacheService.setItemState(
                                        uri, CacheItem.CacheState.STOPPED);
                                itemsChanged = true;
                            }
                        }
                        // This step runs for the current track whether or not hasItem found a
                        // record. The state becomes STREAMING or PLAYING while playing and PAUSED
                        // when paused. Any other service state hits continue, so neither the
                        // record nor the change flag is touched.
                        if (playingThisPlaylist && isCurrentItem) {
                            final CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(uri, newState);
                            itemsChanged = true;
                        }
                    }
                }
            } else {
                // Service is not running, so ensure all files are shown correctly
                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String uri = item.path;
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                            // Without the playback service, only the cached flag and the
                            // DOWNLOADED state are reconciled, by the same rules as above. The
                            // continue statements skip rows that need no change, so itemsChanged
                            // stays false for them.
                            if (cacheItem.cached) {
                                if (keepCachedItems && activity.isCachedFileExisting(cacheItem.localPath)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCachedItems && activity.isCachedFileExisting(cacheItem.localPath)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            itemsChanged = true;
                        }
                    }
                }
            }
            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Boolean itemsChanged) {
            // The list is redrawn only after a run that was not cancelled and changed something,
            // and only when the view and its adapter exist.
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * The latest reconciliation task. It is replaced on each cache broadcast, and onStop cancels
     * and clears it.
     */
    private CacheUpdateTask cacheUpdateTask;

    // Various flags
    private boolean playlistIsExpandable;
    /**
     * Static, so all instances share one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Asks for playTrack(0) once both a playlist and a service exist. refreshPlaylistAdapter and
     * onServiceConnected clear it after acting, and onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * The context menu group id and track index waiting on a write-settings or storage permission
     * answer, with -1 when nothing waits. Every refusal, cancel or final result puts both back to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Fallback colours used until applyThemeColors computes colours from the toolbar theme or the
     * toolbar swatch.
     */
    final private int defaultControlColor = 0xdfffffff;
    final private int defaultIndicatorColor = 0xdfffffff;
    /**
     * Starts at -1. onCreate fills it from AppInfo.getLabelId, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int themeColor = -1;
    private int controlColor = defaultControlColor;
    private int indicatorColor = defaultIndicatorColor;

    /**
     * Builds the share text for one item: the title, then a bracket holding whichever of album,
     * artist and year are non-empty, then the path for remote items. Example: title T, album A and
     * year Y with no artist give "T (A, Y)", plus a space and the path if the item is remote.
     * Without a title the path alone is used. A null item, or one with neither title nor path,
     * gives an empty string; every case is wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            final String name =
                    item.title != null && item.title.length() > 0 ?
                            item.title : null;
            if (name != null) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                title = name;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.path;
                }
            } else {
                final String path =
                        item.path != null && item.path.length() > 0 ?
                                item.path : null;
                if (path != null) {
                    title = item.path;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Runs the storage permission step for a SET_* request. The request code and track index are
     * stored first, because the answer comes back later through onRequestPermissionsResult. When
     * the permission is missing, a rationale dialog or a direct request is shown and nothing else
     * happens now. When it is already held, the sound is set at once.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            final String message = getString(R.string.file_save_permission_request);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button asks for the permission with the stored request
                // code. Cancel, any other button and dismissal clear the pending values, so a
                // later answer cannot act on a stale index.
                showConfirmDialog (message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio501414.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // Permission has already been granted
        switch (requestCode) {
            case Audio500720.CTX_MENU_GROUP_SET_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case Audio500720.CTX_MENU_GROUP_SET_NOTIFICATION_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case Audio500720.CTX_MENU_GROUP_SET_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAgeMillis. The
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches of PlaylistManagerReceiver handle the
     * reply; the second one starts an expansion.
     */
    private void loadPlaylistFromCache(final long maxAgeMillis) {
        final Intent intent = new Intent("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.action.LOAD",
                null, this, Audio501414_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    final private Handler uiHandler = new Handler();

    /**
     * Fills the fields that onPrepareDialog shows. result is compared by identity with
     * LoadResult.none(). With a song title the text is the item title, a blank line, then the
     * song title. The status block lists online state, current and unique listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are always cleared, so those sections stay
     * hidden.
     */
    private void setTrackInfo(final AudioItem item, final LoadResult result) {
        String status;
        if (result != null && result != LoadResult.none()) {
            final String LS = System.getProperty("line.separator");

            // Build the strings to be displayed from the retrieved track info.
            trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + LS + LS +
                    result.getStreamTitle() : item.title;
            status = getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            status += LS + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners),
                    Integer.valueOf(result.listenerCapacity));
            status += LS + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners));
            status += LS + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners));
            status += LS + getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate));
        } else {
            // Nothing useful was retrieved, so only the title is shown
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the UI work. Removing the progress dialog,
     * filling the fields through setTrackInfo, resetting the scroll and showing the info dialog
     * then happen in that order on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.path);
                }
            });
        }
    }

    /**
     * Applies a play mode to this screen's playlist and to the service's, saves it and optionally
     * shows a toast. The service's list is shuffled separately only when it is not the same
     * playlist as this screen's, which was just shuffled above. The mode name is saved under
     * SETTINGS_PLAYLIST_MODE with commit, which writes synchronously. The options menu passes a
     * null message, so no toast appears.
     */
    private void setPlaylistMode(final Playlist.PlayMode mode, final String message) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE &&
                    (playlist == null || !serviceList.isSameAs(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTINGS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat drawable and its tint: the repeat-one icon for ONE_TRACK and the plain icon
     * otherwise. The filter applied last is controlColor for ONE_TRACK and ALL_TRACKS and
     * indicatorColor for OFF, so an active mode shows in the control colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, updates the icon, and saves the mode
     * name under SETTINGS_REPEAT_MODE with a synchronous commit. getRepeatMode reads it back from
     * the same store; a null or empty message skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTINGS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when the caller reports the player readying or playing and
     * the service holds this screen's playlist; in any other case play is shown. Both buttons are
     * looked up on first use and kept.
     */
    private void updatePlayPauseButtons(boolean playerReadying) {
        boolean playing = playerReadying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose item path, as returned by
     * getItemPath, exists on disk.
     */
    private boolean isCachedFileExisting(final String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * null never counts as changed; the url is compared with lastBadUrl, which is kept across
     * recreation.
     */
    private boolean isNewTrackInfo(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step of the SET_* flow on API 23 and later. It stores the request, then asks before
     * opening the system screen that lets this package write settings. The answer arrives in
     * onActivityResult under REQUEST_WRITE_SETTINGS, where the stored values carry on to the
     * storage permission step; Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norbevel.adellamp3thebest"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the playback service, keeping the service's current track.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshAll();
                // A service playlist that is neither this screen's nor the new one is left alone,
                // and the method returns without handing anything over.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service holds the new list but not this screen's, its current track
                    // is carried over. The service's index is kept if it still points at the
                    // service's current item; otherwise that item is looked up in the new list,
                    // first by item and then by path. Example: index 4 no longer matches and the
                    // item is found at 6, so 6 is used. If it is not found, -1 results and
                    // isValidIndex rejects it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.path);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list, and the retry count is reset along with it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One toast is created lazily and reused, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Works out controlColor and indicatorColor, then tints the control views. With -1, the
     * control colour is the text colour of the toolbar_theme attribute; it keeps its previous
     * value when that attribute resolves to 0. Any other value is used as it is. The indicator
     * colour is derived from the toolbar theme and the control colour, or equals the control
     * colour when there is no toolbar theme.
     */
    private    void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getTextColor(
                        ThemeUtils.obtainTheme(this, toolbarTheme));
                controlColor = textColor;
            }
        } else {
            controlColor = color;
        }
        indicatorColor = controlColor;
        final int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getIndicatorColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme), controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView1 = (ImageView) findViewById(R.id.pause);
        if (imageView1 != null) {
            imageView1.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        TextView textView1 = (TextView) findViewById(R.id.time_current);
        if (textView1 != null) {
            textView1.setTextColor(controlColor);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.prev);
        if (imageView2 != null) {
            imageView2.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.next);
        if (imageView3 != null) {
            imageView3.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView4 != null) {
            imageView4.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView5 != null) {
            imageView5.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_total);
        if (textView2 != null) {
            textView2.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in order, and each failure ends with a long toast: external storage mounted, a
     * playlist with a valid index, not a live stream, and telephony when a ringtone is wanted.
     * Only after all of them pass is SetRingtoneService started with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
        // First check for external storage availability. If this is not available we cannot proceed.
        final String state = Environment.getExternalStorageState();
        final boolean mExternalStorageAvailable;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
        }
        if (!mExternalStorageAvailable) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // Launch an intent to set the ringtone
                final Intent intent =
                        new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.norbevel.adellamp3thebest.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.norbevel.adellamp3thebest.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.norbevel.adellamp3thebest.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private TextView totalTimeView;

    /**
     * Looks the label up once and keeps it; onStop does not clear this reference, unlike
     * trackTitleView and seekBar.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * On return from the write-settings screen: if the permission is now held and a request is
     * still pending, the flow continues with the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the current index, then looks the item up through the adapter. Without an adapter, an
     * item or a bound service, nothing starts, though the index has already moved. Otherwise the
     * service gets this playlist first, then a play intent with the index, and the title view is
     * dropped so the next setTrackTitle looks it up again.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Play the current item
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            final Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);

            startService(intent);

            trackTitleView = null;

            // Now bind to the service so we can monitor it while it runs
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their names for messages. Any other type throws
     * IllegalArgumentException, and setTrackAsSound passes only these three.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int id;
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * The last text given to setTrackTitle. Several places compare it with the no_track string to
     * decide whether to overwrite the title, and it is saved in the instance state.
     */
    private String statusText;

    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a fresh expansion. A playlist built without the resource arrays, carrying the saved
     * modes, becomes the manager's current playlist. The resource array ids for files, titles,
     * descriptions and track types are passed so the manager can fill it. The manager is asked to
     * save after expanding, and PlaylistManagerReceiver's EXPANDED or ERROR branch stops the
     * spinner started here.
     */
    private void startPlaylistExpansion() {
        final Intent intent = new Intent(
                "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio501414_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio501414/playlist_938700_816879_501414";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio501414_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501414_track_files);
        intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501414_track_titles);
        intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501414_track_descriptions);
        intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501414_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time, then scrolls
     * to the row saved by savePlaybackState. When both a playlist and a service exist, a pending
     * auto-play starts only if the service is stopped, or paused on another list.
     */
    void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create new adapter with the results.
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio501414);
            recyclerView.setAdapter(adapter);

        } else {
            // Modify items in the existing adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The scroll row lives in the activity's own preferences, not in the SETTINGS_TAG
            // store used for the modes; it is 0 when nothing was saved.
            final int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrack from the launching intent is consumed on this check whether or not it
            // played, and autoPlayPending plays track 0. With neither set, the method returns
            // before clearing anything. Without a playlist or a service, these values stay as they
            // are for onServiceConnected to act on.
            if (autoPlayTrack >= 0) {
                final boolean isPlayingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isPlayingThisPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named store that every screen opening SETTINGS_TAG shares; it holds the play and repeat
     * modes.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences(SETTINGS_TAG, Context.MODE_PRIVATE);
    }

    private static final String KEY_LIST_INDEX = "listIndex";
    protected LinearLayoutManager layoutManager;

    /**
     * Reads the saved repeat mode, with OFF when none was saved. A stored name that is not a
     * RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks apply only
     * when no preferences store is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String modeString = prefs.getString(
                    SETTINGS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode for the play mode, with SEQUENTIAL as the default.
     */
    private Playlist.PlayMode getShuffleMode() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.PlayMode playMode = null;
        if (prefs != null) {
            String modeString = prefs.getString(
                    SETTINGS_PLAYLIST_MODE, Playlist.PlayMode.SEQUENTIAL.name());
            playMode = Playlist.PlayMode.valueOf(modeString);
        }
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playMode;
            } else if (audioService != null) {
                playMode = audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the player
     * state name and current index when a playlist exists. Runs in onPause and before a refresh,
     * so refreshPlaylistAdapter can scroll back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The track to start once the playlist and service are ready, taken from the launching
     * intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * Preference file name and keys for the play and repeat modes, opened through
     * getPreferencesStore.
     */
    private static final String SETTINGS_TAG = "com.norbevel.adellamp3thebest.AudioActivity";
    private static final String SETTINGS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SETTINGS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys savePlaybackState writes into the activity's own preferences, next to KEY_LIST_INDEX.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private boolean configurationChanging;
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills it
     * or starts its work.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist. Callers use it to gate playback commands and incoming playback broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the answer is true; from
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     * A device reporting no phone type loses the ringtone menu entry, and setTrackAsSound refuses
     * ringtones on it.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * SEQUENTIAL sets the shuffle drawable in indicatorColor, and SHUFFLE recolours the current
     * drawable with controlColor.
     */
    private void updateShuffleIcon(final Playlist.PlayMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both icons follow the saved preferences rather than the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    protected RecyclerView recyclerView;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * Expanding the refresh item's action view shows the spinner. When the menu item does not
     * exist yet, refreshSpinning stays true, and onCreateOptionsMenu calls this method again once
     * the item is found. With the item present, the flag goes back to false.
     */
    void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the spinner if the menu item exists, and always clears the pending flag.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows position zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * The list this screen shows. onServiceConnected swaps in the service's instance when both are
     * the same playlist, and the manager broadcasts replace it with the loaded or expanded list.
     */
    private Playlist playlist;
    private CacheController cacheHandle;
    private SeekBar seekBar;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBindRequested is set when bindService is called, and serviceBound when the connection
     * arrives. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onPlaylistItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * The group id picks the action in onContextItemSelected (1 ringtone, 2 notification, 3 alarm,
     * 4 share, 6 track info, 11 to 19 playback and cache), and the item id carries the track index. The ringtone entry is
     * offered only with telephony. An invalid index adds nothing.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int index) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Audio500720.CTX_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Audio500720.CTX_MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(Audio500720.CTX_MENU_GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(Audio500720.CTX_MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Audio500720.CTX_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // Each entry below is offered only when its handler can act on this row.
            final boolean isCurrent = audioService != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (isCurrent && audioService.isPaused()) {
                menu.add(Audio500720.CTX_MENU_GROUP_PLAY_FROM_CURRENT_POSITION, index, 0, R.string.audio_context_menu_play_from_current_position);
            } else {
                menu.add(Audio500720.CTX_MENU_GROUP_PLAY_FROM_BEGINNING, index, 0, R.string.audio_context_menu_play_from_beginning);
            }
            if (isCurrent && audioService.isPlaying()) {
                menu.add(Audio500720.CTX_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrent && audioService.isPrepared()) {
                menu.add(Audio500720.CTX_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                menu.add(Audio500720.CTX_MENU_GROUP_RESET, index, 0, R.string.audio_context_menu_reset);
            }
            // The cache entries depend on the record. Neither cached nor pending offers download
            // and download-and-play, pending offers cancel, and cached offers delete. With no
            // cache service bound, both checks are false, so only the download entries appear.
            if (item != null && item.isCacheable()) {
                final boolean cached = audioCacheService != null && audioCacheService.isCached(item.path);
                final boolean pending = audioCacheService != null && audioCacheService.isPending(item.path);
                if (!cached && !pending) {
                    menu.add(Audio500720.CTX_MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(Audio500720.CTX_MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                }
                if (pending) {
                    menu.add(Audio500720.CTX_MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cached) {
                    menu.add(Audio500720.CTX_MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Adopts the bound service; each use below checks audioService for null. The controls are
        // rebuilt first, and the time blinks again if the service is paused on this list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            // If the service already has a non-empty playlist that is the same as this one, the
            // screen adopts the service's instance, so both share one object. A missing or empty
            // service playlist is replaced with this screen's list, and a service holding a
            // different list is left as it is.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Service is not playing anything, so sync it to our list
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    // Auto-play requests that waited for the connection run here: the track from
                    // the intent first, otherwise track 0.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The cache service is told which cache file to use, then loads this screen's cache
            // file, in that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio501414_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private void startTimeBlink() {
        if (blinkScheduler != null) {
            blinkScheduler.start();
        }
    }

    /**
     * Stops the blink and leaves the label visible. Both the scheduler and the looked-up
     * currentTimeView are needed, so a call before setCurrentTimeText has run changes nothing.
     */
    void resetTimeBlink() {
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current time label and then flips blinkVisible, so the label
     * alternates on every tick.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Polls the position once a second while playing. The bar and label take the position, and the
     * label shows 0:00 when it is -1. The runnable posts itself again only while the service still
     * plays, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newProgress = audioService.getCurrentPosition();
                    if (newProgress != -1) {
                        seekBar.setProgress(newProgress);
                        setCurrentTimeText(TimeFormat.format(newProgress));
                    } else {
                        seekBar.setProgress(newProgress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Rebuilds the controls from the service. When the service holds this playlist, the bar is
     * enabled. A prepared player also sets the bar's maximum to the duration, shows the position
     * and both time labels, and starts the one-second progress loop when playing. The title comes
     * from the service only when none is set or it reads no_track. Otherwise the bar is disabled,
     * both times read 0:00, the title shows no_track and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String posString = "";
                    String duration = "";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        posString = "0:00";
                    }
                    setCurrentTimeText(posString);
                    int lengthInMilliseconds = audioService.getDuration();
                    duration = lengthInMilliseconds != -1 ?
                            TimeFormat.format(lengthInMilliseconds) : "0:00";
                    setTotalTimeText(duration);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist. The
                // label follows a drag whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * The playlist reaches the manager through Audio501414_PlaylistManager.setCurrentPlaylist
     * rather than through the intent, which carries only the file name, so it is set before the
     * save request is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.action.SAVE",
                null, this, Audio501414_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio501414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501414_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and asks it to play
     * the current index, or 0 without a playlist. Pause and stop only send the matching service
     * action.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    final Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    int resumeTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            resumeTrack);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it holds this playlist. Otherwise
                // they just move this list's current index and redraw, so a later Play starts from
                // there.
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move the target item, but do nothing with it
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(intent);

                } else {
                    // Move the target item, but do nothing with it
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode. Example: ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Key for the playlist manager prefix, put on the download-and-play start intent.
     */
    final private static String KEY_PLAYLIST_MANAGER_PREFIX = "com.norbevel.adellamp3thebest.extra.PLAYLIST_MANAGER_PREFIX";

    /**
     * The item id is the track index set in onCreateContextMenu; -1 goes to the base class.
     * Handled groups return true even when their checks stop them from doing anything, while
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupID = item.getGroupId();
        switch (groupID) {
            // The SET_* groups need the write-settings permission first on API 23 and later. The
            // pending values carry the request through onActivityResult and then the storage
            // permission.
            case Audio500720.CTX_MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(Audio500720.CTX_MENU_GROUP_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(Audio500720.CTX_MENU_GROUP_SET_RINGTONE, index);
                    }
                    return true;
                }
                break;

            case Audio500720.CTX_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(Audio500720.CTX_MENU_GROUP_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(Audio500720.CTX_MENU_GROUP_SET_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;

            case Audio500720.CTX_MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(Audio500720.CTX_MENU_GROUP_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(Audio500720.CTX_MENU_GROUP_SET_ALARM, index);
                    }
                    return true;
                }
                break;

            // Shares describeItem's text as plain text; a missing item or playlist shows a toast
            // instead.
            case Audio500720.CTX_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent targetIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String title = describeItem(selectedItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            targetIntent = new Intent(Intent.ACTION_SEND);
                            targetIntent.setType("text/plain");
                            targetIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (targetIntent != null) {
                        startActivity(targetIntent);
                        return true;
                    }
                }
                break;

            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch for gettingTrackInfoItem.
            case Audio500720.CTX_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        gettingTrackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Builds a PendingIntent that starts AudioService on this track, carrying the playlist
            // id, the manager prefix, the title and a second PendingIntent that reloads the saved
            // playlist. It is then handed to the cache service along with the download. Each
            // PendingIntent gets its own IdGenerator request code, because the platform reuses
            // PendingIntents that share a request code and an equal intent.
            case Audio500720.CTX_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent startPlaybackIntent =
                                new Intent(
                                        "com.norbevel.adellamp3thebest.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        startPlaybackIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        startPlaybackIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            startPlaybackIntent.putExtra(
                                    "com.norbevel.adellamp3thebest.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startPlaybackIntent.putExtra(
                                KEY_PLAYLIST_MANAGER_PREFIX,
                                Audio501414_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            startPlaybackIntent.putExtra(
                                    "com.norbevel.adellamp3thebest.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent =
                                Audio501414_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
                        startPlaybackIntent.putExtra(
                                "com.norbevel.adellamp3thebest.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        final PendingIntent autoStartPendingIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        startPlaybackIntent,
                                        0);

                        if (autoStartPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise AudioCacheService is
                        // started with the path, autoplay set to true and the start PendingIntent
                        // as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.path, false, true, autoStartPendingIntent);
                        } else {
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.path);
                            intent.putExtra(EXTRA_AUTOPLAY, true);

                            // Setting up an automatic start
                            intent.putExtra("com.norbevel.adellamp3thebest.extra.AUTOPLAY_INTENT",
                                    autoStartPendingIntent);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case Audio500720.CTX_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // A plain download with no playback, again calling the bound service or
                        // starting it with EXTRA_AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.path);
                        } else {
                            Intent intent =
                                    new Intent(ACTION_CACHE_DOWNLOAD,
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.path);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case Audio500720.CTX_MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.path);
                    }
                }
                break;
            }

            // Both play entries restart the row through playTrack.
            case Audio500720.CTX_MENU_GROUP_PLAY_FROM_BEGINNING:
            case Audio500720.CTX_MENU_GROUP_PLAY_FROM_CURRENT_POSITION:
                playTrack(index);
                break;

            case Audio500720.CTX_MENU_GROUP_PAUSE:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist, after resetting retries and auto-resume.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case Audio500720.CTX_MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // On the playing row, the player seeks to 0 and the saved progress is zeroed. On any
            // other row only the cache service's saved progress is zeroed, which needs the service
            // bound. Rows are redrawn when something changed.
            case Audio500720.CTX_MENU_GROUP_RESET: {   // Reset progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    final boolean isPlayingThisItem =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlayingThisItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackPath(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getTrackPath(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service, or by starting AudioCacheService
            // with the DELETE action.
            case Audio500720.CTX_MENU_GROUP_DELETE: {   // Remove local file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.path);
                        } else {
                            Intent intent =
                                    new Intent("com.norbevel.adellamp3thebest.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.path);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in this order: toolbar title, the music controls inflated from their
     * ViewStub, click listeners, the recycler, restored instance state, the auto-play track from
     * the launching intent, then the playlist, ads, the display rotation and finally the control
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501414_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // setInflatedId(View.NO_ID) keeps the id that the inflated layout declares instead of
            // replacing it.
            controlStub.setInflatedId(View.NO_ID);
            View stubView = controlStub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (stubView == null) {
                // don't show the controls
                controlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; the next line and later handlers use it without a
        // null check.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getLabelId(this);
        }
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote under the same keys. A saved
        // gettingTrackInfoItem marks a fetch as pending, which changes the load age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // handled by PlaylistManagerReceiver. A fixed playlist is built here from the resource
        // arrays with the saved modes and shown at once.
        if (!Audio501414_PlaylistManager.isLoading(this)) {
            // Determine whether the playlist is expandable
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio501414_track_types, R.array.Audio501414_track_files);
            if (playlistIsExpandable) {
                refreshNeeded = true;
                // The maximum age is one day normally, and 0 while a track info dialog is showing
                // or pending.
                loadPlaylistFromCache(!showingTrackInfo && !trackInfoPending ?
                        PLAYLIST_REFRESH_INTERVAL_MILLISECS :
                        0L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio501414/playlist_938700_816879_501414";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio501414_track_files,
                        R.array.Audio501414_track_titles, R.array.Audio501414_track_descriptions,
                        R.array.Audio501414_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Populate the list with the new playlist
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist manager is already loading the playlist.
            if (savedInstanceState == null) {
                // Expandability is worked out again only on a fresh start, because a restored
                // state already holds it; the spinner comes back if the manager is expanding.
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio501414_track_types, R.array.Audio501414_track_files);
                refreshNeeded = playlistIsExpandable;
            }
            if (Audio501414_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation seen at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);

    }

    /**
     * Creates the two dialogs. The track info view is kept in trackInfoView so onPrepareDialog can
     * fill it on each show, and OK or cancel clears showingTrackInfo so a recreation does not
     * reopen it. Cancelling the progress dialog cancels the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Callback function when user cancels dialog
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share stays as an action when enabled, and refresh is kept only
     * when refreshNeeded, as for expandable playlists. A spinner requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // We have a valid reference to the menu item, we can simply start the spinner
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. While the player is prepared, share uses the service's now-playing
     * text plus the path for remote items; otherwise it uses describeItem of the current track,
     * falling back to the app name. Refresh saves the scroll row, then expands the playlist again.
     * The shuffle entries leave result false, so the base class also sees them after the mode is
     * set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.path;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = describeItem(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                result = true;
                break;

            case R.id.refresh:
                // Save the playback state before expanding the playlist
                savePlaybackState();

                // Start expanding the playlist
                startPlaylistExpansion();

                result = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            // Allow default behaviors to take place
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    /**
     * Fills the info dialog or starts a fetch. For DIALOG_TRACK_INFO, each section's heading, line
     * and text are shown only when its text is non-empty. The description's scroll offset is
     * applied after layout through post.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title =
                                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                            trackInfoTitle :
                                            getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistHeadingBar = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistHeadingBar != null) {
                                artistHeadingBar.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistHeadingBar != null) {
                                artistHeadingBar.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumHeadingBar = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumHeadingBar != null) {
                                albumHeadingBar.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumHeadingBar != null) {
                                albumHeadingBar.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearHeadingBar = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearHeadingBar != null) {
                                yearHeadingBar.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearHeadingBar != null) {
                                yearHeadingBar.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastHeadingBar = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastHeadingBar != null) {
                                shoutcastHeadingBar.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastHeadingBar != null) {
                                shoutcastHeadingBar.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionHeadingBar = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionHeadingBar != null) {
                                descriptionHeadingBar.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            scrollView.scrollTo(0, trackInfoScrollY);
                                                        }
                                                    }
                                    );
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionHeadingBar != null) {
                                descriptionHeadingBar.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // For DIALOG_GETTING_TRACK_INFO, the fetch depends on the item: live streams use
            // StreamInfoTask, assets use AssetInfoTask and anything else uses NetworkInfoTask.
            // Each task is stored in trackInfoTask, so the progress dialog's cancel can stop it.
            case DIALOG_GETTING_TRACK_INFO:
                if (gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from lastBadUrl.
                        // Otherwise an empty result is shown straight away.
                        if (isNewTrackInfo(item.path)) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(new Audio501414LoadCallback(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.path);
                        } else {
                            gettingTrackInfoItem = null;
                            uiHandler.post(new Audio501414ShowInfoRunnable(this, item));
                        }
                        break;
                    }
                    gettingTrackInfoItem = item;
                    final TrackInfoCallback listener = new Audio501414TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(listener);
                        assetInfoTask.onFailure = new Audio501414ErrorRunnable(this);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset items are opened inside the playlist's asset folder when one
                            // is set. If the file cannot be opened, unable_to_get_track_info
                            // is shown.
                            final String folder = playlist.folder;
                            final String fileName =
                                    folder != null && !"".equals(folder) ?
                                            folder + "/" + item.path : item.path;
                            assetInfoTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio501414ErrorRunnable(this));
                            }
                        }
                    } else {
                        NetworkInfoTask networkInfoTask =
                                new NetworkInfoTask(listener);
                        networkInfoTask.onFailure = new Audio501414ErrorRunnable(this);
                        trackInfoTask = networkInfoTask;
                        networkInfoTask.execute(item.path);
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted runnable
                    // that runs after onPrepareDialog has returned.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem theItem;
        SubMenu itemMenu;
        theItem = menu.findItem(R.id.shuffle_mode);
        if (theItem != null) {
            itemMenu = theItem.getSubMenu();
            if (itemMenu != null) {
                int mode = getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                theItem = itemMenu.findItem(mode);
                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }
        theItem = menu.findItem(R.id.repeat_mode);
        if (theItem != null) {
            itemMenu = theItem.getSubMenu();
            if (itemMenu != null) {
                int mode = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                theItem = itemMenu.findItem(mode);
                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission step with the track index stored by
     * ensureStoragePermission. Only the first grant result is checked, and the pending values are
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {

        int trackIndex = this.pendingTrackIndex;
        switch (requestCode) {
            case Audio500720.CTX_MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case Audio500720.CTX_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case Audio500720.CTX_MENU_GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back after a stop repeats the manager's last step: an
     * expanded list is expanded again and a saved one is reloaded with the one-day age. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.refresh();

            // Expand the playlist again if it had been expanded, or reload it if it was saved.
            PlaylistStatus status = Audio501414_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(PLAYLIST_REFRESH_INTERVAL_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, including LastBad7Html for lastBadUrl. The info
     * dialog's scroll offset is read from its live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers, each step guarded so a second
     * onStart without onStop neither binds nor registers twice. refreshPlaybackUi runs at once
     * with whatever service reference is held, and onServiceConnected refreshes again when the
     * binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent =
                    new Intent("com.norbevel.adellamp3thebest.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.norbevel.adellamp3thebest.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.norbevel.adellamp3thebest.broadcast.STATE_CHANGED");
            filter.addAction("com.norbevel.adellamp3thebest.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norbevel.adellamp3thebest.broadcast.POSITION_CHANGED");
            filter.addAction("com.norbevel.adellamp3thebest.broadcast.TRACK_CHANGED");
            filter.addAction("com.norbevel.adellamp3thebest.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.norbevel.adellamp3thebest.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norbevel.adellamp3thebest.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(audioCacheServiceReceiver, AudioCacheService.screenEventFilter());
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving and
     * cancels cache reconciliation. It unbinds the playback service if a bind was requested or
     * made, unregisters all receivers and unbinds the cache service. Finally it drops the title
     * and seek bar views, so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio501414_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding also resets serviceBindRequested, so the next onStart binds again. A bind that
        // has not connected yet, or whose service disconnected, is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A toolbar colour other than -1 is remembered and painted behind the music controls. The
     * items colour goes to applyThemeColors, where -1 again means it is taken from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int itemsColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(itemsColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, in which onCreate finds the controls stub, the recycler and
     * the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
