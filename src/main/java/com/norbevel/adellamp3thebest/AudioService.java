/*
 * Plays a playlist's tracks with one MediaPlayer at a time. Commands arrive as intents in
 * onStartCommand, from the screens or the notification buttons. play builds a fresh player for the
 * chosen index and prepares it asynchronously, and the player's listeners then lead on to the next
 * track, a retry or a stop. Every state change passes through setState, which copies it into the
 * playlist, broadcasts it and starts or leaves foreground mode with a rebuilt notification. The
 * live instance is kept in a static field so that loaded playlists can be swapped in while
 * playback is stopped.
 */
package com.norbevel.adellamp3thebest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it, with Android's MediaPlayer, and reports
 * its state, track and errors through local broadcasts. While it plays, a notification with the
 * music_controls layout shows the track and its controls.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until onPrepared. isPrepared counts only Playing and
     * Paused, the states in which the player is asked for its position and length.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String PREFIX = "com.norbevel.adellamp3thebest";
    static final String ACTION_START = PREFIX + ".audio.action.START";
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    /** How often a track that fails is tried again before the error is reported. */
    static final int MAX_RETRIES = 2;
    /**
     * The notification channel id, created in buildNotification on API 26 and above.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so an
     * older instance being destroyed cannot clear a newer one.
     */
    private static AudioService running;

    /** Milliseconds into the track where the next play starts. */
    public int startPosition;
    /** Tries of the current track so far; the screens reset it before a new request. */
    public int retryCount;
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcasts;

    /** A loaded playlist replaces the one a stopped service holds under the same id. */
    static void onPlaylistLoaded(Playlist loaded) {
        final AudioService service = running;
        // Only a stopped service takes the replacement, so a playing or paused track keeps the
        // Playlist object that holds its current index.
        if ((service != null) && (loaded != null) && loaded.isSameAs(service.playlist) && service.isStopped()) {
            service.setPlaylist(loaded);
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // PLAY resumes a paused track when no index is given or the index is the current one.
            // Otherwise it starts from scratch. Example: paused at index 2, PLAY with 2 resumes,
            // while PLAY with 3 plays track 3. With no index and no pause, it plays the current
            // index, and a negative current index becomes 0.
            if ((state == PlaybackState.Paused) && ((index == -1) || (playlist != null && playlist.isCurrentIndex(index)))) {
                resume();
            } else {
                play(index != -1 ? index : (playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // advance and previous return the index to play. An index that play rejects, such
                // as -1, stops playback.
                play(playlist.advance(Playlist.AdvanceMode.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        // START_NOT_STICKY: after killing the service, the system does not restart it with a null
        // intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The service's repeatMode follows the new playlist's mode, while a null playlist keeps
        // the old mode.
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // The mode is copied into the current playlist, so the two stay equal until the next
        // setPlaylist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        return isPlaying() && (item != null) && item.isRemote();
    }

    public boolean hasTrack() {
        return (state != PlaybackState.Stopped) && (getCurrentItem() != null);
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** Position in milliseconds, -1 when nothing is prepared. */
    public int getCurrentPosition() {
        // Guarded by isPrepared, because with no player, or one still preparing, there is no
        // position to report.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length in milliseconds, -1 when nothing is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
        }
    }

    /** The current track's title, or its address when it has none; empty with no track. */
    public String getNowPlayingText() {
        final AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return item.title.length() > 0 ? item.title : item.path;
    }

    private void play(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // retryCount resets only when the track changes. A retry of the same index from
        // onPlayError keeps its count, and that is what bounds the retries.
        if (!playlist.isCurrentIndex(index)) {
            retryCount = 0;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is built, so at most one MediaPlayer is held
        // at a time.
        releasePlayer();
        final AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A saved startPosition is applied once and then cleared, so later tracks start
                // from 0.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                    startPosition = 0;
                }
                mp.start();
                retryCount = 0;
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // AUTOMATIC advance at the end of a track; -1 means there is no next track, so
                // playback stops.
                final int next = playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
                if (next == -1) {
                    stop();
                } else {
                    play(next);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Preparation and playback errors take the same retry path as the setDataSource
                // failures below; returning true marks the error as handled.
                onPlayError(index);
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // An asset is opened inside the playlist's asset folder. try-with-resources closes
                // the descriptor once setDataSource has taken it.
                try (AssetFileDescriptor descriptor = getAssets().openFd(
                        AudioItem.assetPath(folder, item.path))) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                // A remote track plays from its downloaded file when the cache has one, and
                // otherwise streams from its address.
                player.setDataSource(cachedPath(item.path));
            }
            // The track change and title are broadcast before preparation starts, so the screens
            // update even if preparing fails afterwards.
            broadcast(new Intent(PREFIX + ".broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + ".extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            setState(PlaybackState.Preparing);
            // onPrepared starts playback, and the state stays Preparing until then.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure here also counts against the retries. With MAX_RETRIES at 2, a track is
            // tried three times in all: the first try plus retries at counts 1 and 2. At count 2
            // the check fails, so the service stops and broadcasts ERROR.
            onPlayError(index);
        }
    }

    /** The downloaded copy of a remote track in the screens' cache, when its file is there. */
    private static String cachedPath(String path) {
        // Looks up the map registered under "audio_cache.dat". With no registered map, or no
        // cached file on disk, the address itself is used.
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return (cache != null) && cache.isCached(path) ? cache.getPath(path) : path;
    }

    /** Tries the track again while retries are left, then reports the error and stops. */
    private void onPlayError(int index) {
        if (retryCount < MAX_RETRIES) {
            ++retryCount;
            play(index);
            return;
        }
        // The count is reset before stopping, so the next request starts with a full set of
        // retries.
        retryCount = 0;
        stop();
        broadcast(new Intent(PREFIX + ".broadcast.ERROR")
                .putExtra(PREFIX + ".extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play)));
    }

    private void pause() {
        // Pausing works only from Playing, and resuming below only from Paused; in any other state
        // the request is ignored.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (isPaused()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        // Skips a repeated STATE_CHANGED broadcast and stopForeground when the service is already
        // stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is also copied into the playlist's playerState.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + ".broadcast.STATE_CHANGED").putExtra(PREFIX + ".extra.STATE", newState.name()));
        // Stopped leaves foreground and removes the notification. Every other state posts it again
        // under the same id, so its play and pause buttons follow each change.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }

    /** The music_controls layout with the track's title; its buttons send this service's actions. */
    Notification buildNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating the same channel id again does not add a
        // second channel, so this can run on every state change.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (manager != null)) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        final RemoteViews controls = new RemoteViews(getPackageName(), R.layout.music_controls);
        controls.setTextViewText(R.id.track_title, getNowPlayingText());
        // Exactly one of play and pause is shown: pause while playing, play otherwise.
        controls.setViewVisibility(R.id.play, isPlaying() ? View.GONE : View.VISIBLE);
        controls.setViewVisibility(R.id.pause, isPlaying() ? View.VISIBLE : View.GONE);
        final int[] buttons = {R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.prev};
        final String[] actions = {ACTION_PLAY, ACTION_PAUSE, ACTION_STOP, ACTION_NEXT, ACTION_PREVIOUS};
        for (int i = 0; i < buttons.length; ++i) {
            // Each button gets its own request code and action, and its PendingIntent starts this
            // service, which handles the action in onStartCommand.
            controls.setOnClickPendingIntent(buttons[i], PendingIntent.getService(this, i,
                    new Intent(actions[i], null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE));
        }
        // The notification is ongoing only while playing, so a paused or preparing notification
        // can be dismissed.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCustomContentView(controls)
                .setOngoing(isPlaying())
                .build();
    }
}
