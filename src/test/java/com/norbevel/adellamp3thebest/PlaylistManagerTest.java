/*
 * Exercises the IntentService playlist managers of several screens by calling their onHandleIntent
 * directly and recording which local broadcasts each request produces. Requests use a
 * screen-specific action prefix but a shared extra prefix, and each one carries the same four
 * resource arrays, so every expansion is expected to yield three tracks. Each manager's current
 * playlist is set and read through static methods, and the tests seed it with an unexpanded list
 * built from those arrays before running requests.
 */
package com.norbevel.adellamp3thebest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix for every manager, unlike action and broadcast names, which
     * include the screen.
     */
    private static final String EXTRA = "com.norbevel.adellamp3thebest.PlaylistManager.extra.";

    /** Serves each intent with a fresh manager, as Android starts it, and returns the broadcasts' last words. */
    private static List<String> serve(Class<? extends IntentService> manager, String prefix, Intent... intents) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> answers = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver listens for all five outcomes, so an unexpected reply still shows up in the
        // returned list.
        for (String answer : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + answer);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after prefix plus "broadcast.", so a saved broadcast is
                // recorded as PLAYLIST_SAVED.
                answers.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
            }
        }, filter);
        // onHandleIntent is protected, so it is reached by reflection and runs on this thread
        // instead of on IntentService's worker.
        final java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent : intents) {
            // A new service is built and created for each intent, so between requests only the
            // managers' static state carries over.
            handle.invoke(Robolectric.buildService(manager, intent).create().get(), intent);
            // LocalBroadcastManager delivers its asynchronous broadcasts from the main looper, so
            // idling after each intent records the answers in request order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers;
    }

    private static Intent request(String prefix, String action, String filename) {
        // SAVE_AFTER_EXPANDING is set on every request; together with a file name, the tests below
        // expect EXPAND to answer EXPANDED and then SAVED.
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio500720_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio500720_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio500720_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio500720_track_types);
    }

    /**
     * A playlist built straight from the resource arrays, as a manager holds it before any EXPAND.
     */
    private static Playlist unexpanded() {
        return new Playlist.PlaylistBuilder("tones", "Tones").fromResources(RuntimeEnvironment.getApplication(),
                R.array.Audio500720_track_files, R.array.Audio500720_track_titles,
                R.array.Audio500720_track_descriptions, R.array.Audio500720_track_types).build();
    }

    @Test
    public void audio500714ManagerExpandsSavesLoadsAndRefusesABadRequest() throws Exception {
        final String prefix = "com.norbevel.adellamp3thebest.Audio500714.PlaylistManager.";
        Audio500714_PlaylistManager.setCurrentPlaylist(unexpanded());
        // Five answers for four requests: EXPAND of a.json answers twice, SAVE and LOAD of b.json
        // once each, and a LOAD with an empty name yields ERROR.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR"),
                serve(Audio500714_PlaylistManager.class, prefix, request(prefix, "EXPAND", "a.json"),
                        request(prefix, "SAVE", "b.json"), request(prefix, "LOAD", "b.json"), request(prefix, "LOAD", "")));
        // The refused load leaves the three-track list from b.json in place.
        assertEquals(3, Audio500714_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void audio501408ManagerExpandsSavesLoadsAndRefusesABadRequest() throws Exception {
        final String prefix = "com.norbevel.adellamp3thebest.Audio501408.PlaylistManager.";
        Audio501408_PlaylistManager.setCurrentPlaylist(unexpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR"),
                serve(Audio501408_PlaylistManager.class, prefix, request(prefix, "EXPAND", "a.json"),
                        request(prefix, "SAVE", "b.json"), request(prefix, "LOAD", "b.json"), request(prefix, "LOAD", "")));
        assertEquals(3, Audio501408_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void eachManagerHandsTheExpandedPlaylistToAStoppedPlayer() throws Exception {
        // One stopped player shared by all four managers; its playlist is reset to the unexpanded
        // one before each manager runs.
        final AudioService player = Robolectric.buildService(AudioService.class).create().get();
        final java.util.Map<Class<? extends IntentService>, java.util.function.Consumer<Playlist>> managers = java.util.Map.of(
                Audio500714_PlaylistManager.class, Audio500714_PlaylistManager::setCurrentPlaylist,
                Audio501408_PlaylistManager.class, Audio501408_PlaylistManager::setCurrentPlaylist,
                Audio501414_PlaylistManager.class, Audio501414_PlaylistManager::setCurrentPlaylist,
                Audio500720_PlaylistManager.class, Audio500720_PlaylistManager::setCurrentPlaylist);
        for (java.util.Map.Entry<Class<? extends IntentService>, java.util.function.Consumer<Playlist>> manager : managers.entrySet()) {
            // For example, Audio500714_PlaylistManager gives
            // com.norbevel.adellamp3thebest.Audio500714.PlaylistManager., the same prefix the
            // first test spells out.
            final String prefix = "com.norbevel.adellamp3thebest." + manager.getKey().getSimpleName().replace('_', '.') + ".";
            player.setPlaylist(unexpanded());
            manager.getValue().accept(unexpanded());
            assertEquals(List.of("PLAYLIST_EXPANDED"), serve(manager.getKey(), prefix, request(prefix, "EXPAND", "")));
            // The class name is the assertion message, so a failure names the manager that did not
            // hand over the three-track list.
            assertEquals(manager.getKey().getSimpleName(), 3, player.getPlaylist().size());
        }
    }
}
