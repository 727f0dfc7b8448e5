/*
 * Drives the Audio500720 screen and the AudioService behind it under Robolectric, with
 * ShadowMediaPlayer reporting every track as 125000 ms long unless a test swaps the provider. Each
 * test taps a row or a control, then runs the services that tap started through
 * LauncherTest.runStartedServices, so the service has acted before the assertions read its state.
 * Time passes only when a test advances the main looper with idleFor, and that is how tracks reach
 * their end: 126 seconds is one second past a track's length. The row-menu helpers come from
 * TrackMenuTest.
 */
package com.norbevel.adellamp3thebest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The service LauncherTest exposes after opening the screen; tests that reopen the screen
     * reassign it together with the activity so both belong to the same run.
     */
    private AudioService service;
    private Audio500720 activity;

    @Before
    public void setUp() {
        // The shadow player stands in for the audio device: each track lasts 2:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        // The provider is set before the screen opens, so any source the player loads already sees
        // the 2:05 length.
        activity = LauncherTest.open(Audio500720.class);
        service = LauncherTest.audioService;
    }

    /**
     * Reads a TextView on the screen; an id with no view there ends in a NullPointerException at
     * getText.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The index picks a child view of the list, not an adapter position, and the tap's started
     * services run before returning.
     */
    private void tapRow(int index) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Its returned titles are dropped; it is called before getChildAt reads the row view.
        LauncherTest.shownTitles(list);
        list.getChildAt(index).performClick();
        LauncherTest.runStartedServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        LauncherTest.runStartedServices();
    }

    @Test
    public void tappedTrackPlaysAndShowsItsTimeAndNotification() throws Exception {
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        // 125000 ms is 2 minutes 5 seconds, shown as 2:05.
        assertEquals("2:05", text(R.id.time_total));
        // Advances 66.5 seconds of playback; the elapsed label is expected to read 1:05 at that
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(66500));
        assertEquals("1:05", text(R.id.time_current));

        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflating the notification's RemoteViews against the activity turns them into real
        // views, so its title can be read and its pause button clicked like any other view.
        final View controls = notification.contentView.apply(activity, null);
        assertEquals("Tone A", ((TextView) controls.findViewById(R.id.track_title)).getText().toString());
        controls.findViewById(R.id.pause).performClick();
        LauncherTest.runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void controlsDriveTheServiceAndTheScreenFollows() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // After 600 ms in the paused state the elapsed-time label must be INVISIBLE, and pressing
        // play must make it VISIBLE again at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Next moves from Tone A to Tone B and prev returns to Tone A, following playlist order.
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void theCurrentRowsMenuPausesResetsResumesAndStops() {
        tapRow(0);
        // Thirty seconds into row 0, row 1, which is not the current track, offers only
        // play-from-beginning, while row 0 offers four playback actions in a fixed order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(titles(R.string.audio_context_menu_play_from_beginning), rowActions(1));
        assertEquals(titles(R.string.audio_context_menu_play_from_beginning, R.string.audio_context_menu_pause,
                R.string.audio_context_menu_stop, R.string.audio_context_menu_reset), rowActions(0));
        // Pausing swaps play-from-beginning and pause for play-from-current-position, keeping stop
        // and reset.
        TrackMenuTest.choose(activity, 0, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(titles(R.string.audio_context_menu_play_from_current_position,
                R.string.audio_context_menu_stop, R.string.audio_context_menu_reset), rowActions(0));
        TrackMenuTest.choose(activity, 0, R.string.audio_context_menu_reset);
        // Idling runs any work posted to the main looper before the position is read, and that
        // position must then be 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getCurrentPosition());
        TrackMenuTest.choose(activity, 0, R.string.audio_context_menu_play_from_current_position);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        TrackMenuTest.choose(activity, 0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Once stopped, the current row falls back to the single entry a non-current row shows.
        assertEquals(titles(R.string.audio_context_menu_play_from_beginning), rowActions(0));
    }

    /** The row's menu entries after Share: its playback and cache actions. */
    private List<String> rowActions(int row) {
        final List<String> entries = TrackMenuTest.entries(activity, row);
        // If Share is absent, indexOf returns -1, so the sublist starts at 0 and the whole menu is
        // returned.
        return entries.subList(entries.indexOf(activity.getString(R.string.audio_context_menu_share)) + 1, entries.size());
    }

    /**
     * Resolves the ids in the order given, so comparisons with rowActions also check entry order.
     */
    private List<String> titles(int... ids) {
        final List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(activity.getString(id));
        }
        return titles;
    }

    @Test
    public void seekbarSeeksThePlayer() {
        tapRow(0);
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 90000 ms is 1 minute 30
        // seconds, so the label must read 1:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90000, service.getCurrentPosition());
        assertEquals("1:30", text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleChangeTheNextTrackAndIndicators() {
        tapRow(0);
        // The first tap on the repeat indicator selects ONE_TRACK, so after 126 seconds, one past
        // the track's 125, Tone A is playing again.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(126));
        LauncherTest.runStartedServices();
        assertEquals("Tone A", text(R.id.track_title));
        // A second tap switches to repeating all songs; the options menu then turns repeat off
        // directly, and at the next track end playback moves on to Tone B.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(126));
        assertEquals("Tone B", text(R.id.track_title));

        // Shuffle is turned on from its indicator and off again through the options menu.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
    }

    @Test
    public void repeatingOneTrackHoldsAfterANewStart() {
        // Repeat is set before the screen is reopened, so this checks that ONE_TRACK still holds
        // afterwards: when the track ends, playback goes on at index 0.
        click(R.id.indicator_repeat);
        activity = LauncherTest.open(Audio500720.class);
        service = LauncherTest.audioService;
        tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(126));
        LauncherTest.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aNewlyStartedPlaylistPlaysInAShuffledOrderWhenShuffleIsOn() {
        click(R.id.indicator_shuffle);
        // Ten copies of one file give ten rows that differ only by position, so only the order of
        // indices can tell shuffled play from sequential play.
        final String[] tracks = new String[10];
        Arrays.fill(tracks, "tone_a.wav");
        activity = LauncherTest.openWithTracks(Audio500720.class, null, tracks);
        service = LauncherTest.audioService;
        tapRow(0);
        final List<Integer> played = new ArrayList<>();
        // Records the current index before each of ten next presses.
        for (int i = 0; i < tracks.length; ++i) {
            played.add(service.getPlaylist().getCurrentIndex());
            click(R.id.next);
        }
        final List<Integer> listOrder = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        // Sorted, the indices must be exactly 0 to 9 with each appearing once; unsorted, they must
        // differ from list order.
        assertEquals(listOrder, played.stream().sorted().collect(Collectors.toList()));
        assertNotEquals(listOrder, played);
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() {
        // With nothing played yet, the menu item only raises the no_current_track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapRow(0);
        // Two next presses starting from row 0 make row 2 current.
        click(R.id.next);
        click(R.id.next);
        // A list one row high shows only the top row.
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // A list one pixel tall has room only for its top row, so the first visible position shows
        // where the scroll landed; measuring and laying out again after the menu item applies the
        // pending scroll.
        list.layout(0, 0, 1080, 1);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void unplayableTrackIsRetriedThenReported() {
        // Counts how often the player asks for media info; the provider throws each time, so every
        // attempt fails.
        final AtomicInteger tries = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            tries.incrementAndGet();
            throw new IllegalArgumentException("no audio");
        });
        tapRow(0);
        // One first attempt plus MAX_RETRIES retries, after which the service stops and the title
        // shows the error text.
        assertEquals(1 + AudioService.MAX_RETRIES, tries.get());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.error_unable_to_play), text(R.id.track_title));

        // The second track fails once, then plays; the third, reached at its end, never plays.
        tries.set(0);
        // The counter starts again at 0 and only the second call succeeds: row 1 fails on try 1
        // and plays on try 2, and when it ends after 126 seconds the next track fails all 1 +
        // MAX_RETRIES tries, for a total of 2 + 1 + MAX_RETRIES.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (tries.incrementAndGet() != 2) {
                throw new IllegalArgumentException("no audio");
            }
            return new ShadowMediaPlayer.MediaInfo(125000, 0);
        });
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(126));
        assertEquals(2 + 1 + AudioService.MAX_RETRIES, tries.get());
    }
}
