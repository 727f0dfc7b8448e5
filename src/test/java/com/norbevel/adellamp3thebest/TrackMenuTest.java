/*
 * Tests the long-press menu of track rows on the Audio500720 and Audio501414 screens, and supplies
 * PlaybackTest with its menu helpers. longPress builds a ContextMenuBuilder and has the row view
 * fill it, entries reads the titles, and choose finds an entry by title, hands it to
 * onContextItemSelected and then runs any started services. Tests that need background work make
 * AsyncTask run inline, while ShadowMediaMetadataRetriever, DataSource and a local HTTP server
 * supply file tags and a stream's status page.
 */
package com.norbevel.adellamp3thebest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {

    /** The row's menu, as a long press opens it. */
    static ContextMenuBuilder longPress(Activity activity, int row) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Its returned titles are dropped; it is called before getChildAt reads the row view.
        LauncherTest.shownTitles(list);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu makes the row run its own context-menu listener, filling the builder
        // the way a long press would.
        list.getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** The titles of the row's menu entries. */
    static List<String> entries(Activity activity, int row) {
        final ContextMenuBuilder menu = longPress(activity, row);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); ++i) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Opens the row's menu as a long press does, and picks the entry with the given title. */
    static void choose(Activity activity, int row, int titleId) {
        final ContextMenuBuilder menu = longPress(activity, row);
        for (int i = 0; i < menu.size(); ++i) {
            final MenuItem item = menu.getItem(i);
            // Titles are compared as resolved strings, so the first entry with matching text is
            // the one chosen.
            if (item.getTitle().toString().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(item);
                // Services started by the action run before returning, so callers can read the
                // service state at once.
                LauncherTest.runStartedServices();
                return;
            }
        }
        // Fails the test with the missing title when no entry matches.
        throw new AssertionError("no menu entry " + activity.getString(titleId));
    }

    private static void writeSettings(Activity activity, int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package, which the alarm-sound
        // test flips between refused and allowed.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    @After
    public void tearDown() {
        // The file descriptor transform set in the track-info test is global, so it is cleared
        // here to keep it out of other tests.
        DataSource.reset();
    }

    @Test
    public void rowsShowTitlesAndAPlaceholderForAnUntitledTrack() {
        final Audio501414 activity = LauncherTest.open(Audio501414.class);
        // The third track has no title, so its row shows the track_has_no_title placeholder.
        assertEquals(java.util.Arrays.asList("Tone A", "Tone B", activity.getString(R.string.track_has_no_title)),
                LauncherTest.shownTitles(activity.findViewById(R.id.recycler)));
    }

    @Test
    public void trackInfoShowsTheFileTagsOrReportsTheFailureOnBothScreens() {
        // AsyncTasks run on the calling thread, so the dialog or toast exists once the looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final DataSource asset = DataSource.toDataSource("asset");
        for (Class<? extends Activity> screen : List.of(Audio500720.class, Audio501414.class)) {
            // Reset at the start of each screen, so the exception added for the first screen does
            // not reach the second.
            ShadowMediaMetadataRetriever.reset();
            ShadowToast.reset();
            // Every file descriptor is mapped to the key "asset", so all tracks share the tags,
            // and later the exception, registered under it.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
            final Activity activity = LauncherTest.open(screen);
            choose(activity, 0, R.string.audio_context_menu_track_info);
            shadowOf(Looper.getMainLooper()).idle();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            final int[] fields = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text};
            // Tone A matches row 0's title even though no title tag is registered; artist, album
            // and year come from the tags above.
            final String[] shown = {"Tone A", "Test Artist", "Test Album", "2001"};
            for (int i = 0; i < fields.length; ++i) {
                assertEquals(screen.getSimpleName(), shown[i], ((TextView) dialog.findViewById(fields[i])).getText().toString());
            }

            // From here on every asset read throws, so row 1's info request must end in the
            // unable_to_get_track_info toast.
            ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException("bad file"));
            choose(activity, 1, R.string.audio_context_menu_track_info);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void secondScreenTrackInfoOnALiveStreamShowsItsStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the track URL.
        final com.sun.net.httpserver.HttpServer server =
                com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The page carries the numbers 12, 50 and 128 that the status text must include
            // through the listeners and bitrate strings.
            final byte[] page = "<html><body>12,1,40,100,50,128,Live Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // A single track of type stream, pointing at the local server.
            final Audio501414 activity = LauncherTest.openWithTracks(Audio501414.class, new String[]{"stream"},
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            // This screen's list is fixed, so it loads the saved one only when its manager sends it.
            final android.app.Application app = RuntimeEnvironment.getApplication();
            app.startService(new Intent("com.norbevel.adellamp3thebest.Audio501414.PlaylistManager.action.LOAD", null, app,
                    Audio501414_PlaylistManager.class).putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME", "Audio501414_playlist.json"));
            LauncherTest.runStartedServices();
            choose(activity, 0, R.string.audio_context_menu_track_info);
            shadowOf(Looper.getMainLooper()).idle();
            final String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
            assertEquals(true, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 50)));
            assertEquals(true, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void secondScreenCurrentRowOffersAndRunsPauseAndStop() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        final Audio501414 activity = LauncherTest.open(Audio501414.class);
        final RecyclerView list = activity.findViewById(R.id.recycler);
        LauncherTest.shownTitles(list);
        // Tapping row 0 starts it, after which its menu offers reset and play-from-beginning
        // alongside the pause entry chosen next.
        list.getChildAt(0).performClick();
        LauncherTest.runStartedServices();
        assertEquals(true, entries(activity, 0).containsAll(List.of(activity.getString(R.string.audio_context_menu_reset),
                activity.getString(R.string.audio_context_menu_play_from_beginning))));
        choose(activity, 0, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, LauncherTest.audioService.getState());
        choose(activity, 0, R.string.audio_context_menu_play_from_current_position);
        choose(activity, 0, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, LauncherTest.audioService.getState());
    }

    @Test
    public void upReturnsToTheParentScreen() {
        final Audio501414 activity = LauncherTest.open(Audio501414.class);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        final Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio500720.class.getName(), up.getComponent().getClassName());
        // The flag is masked out, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void shareSendsTheTrack() {
        final Audio500720 activity = LauncherTest.open(Audio500720.class);
        choose(activity, 0, R.string.audio_context_menu_share);
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text must carry the track's title.
        assertEquals(true, sent.getStringExtra(Intent.EXTRA_TEXT).contains("Tone A"));
    }

    @Test
    public void alarmSoundAsksForWriteSettingsThenIsSet() {
        final Audio500720 activity = LauncherTest.open(Audio500720.class);
        // With the app op refused, choosing alarm sound opens a dialog whose positive button,
        // button1, starts the manage-write-settings screen.
        writeSettings(activity, AppOpsManager.MODE_ERRORED);
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With the op allowed, storage permission granted and storage mounted, the same entry sets
        // a default alarm ringtone.
        writeSettings(activity, AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }
}
