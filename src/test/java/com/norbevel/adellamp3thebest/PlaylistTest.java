/*
 * Checks how the Audio500720 screen asks its playlist manager to load, expand and refresh the
 * track list, by collecting the action suffixes of the services each step started. A list saved
 * during the first open carries into a second open within the same test, and that is how the
 * restart case is built.
 */
package com.norbevel.adellamp3thebest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String ACTION = "com.norbevel.adellamp3thebest.Audio500720.PlaylistManager.action.";

    /** The playlist manager actions that the started services asked for. */
    private static List<String> runManagers() {
        final List<String> actions = new ArrayList<>();
        for (String action : LauncherTest.runStartedServices()) {
            // Null actions and services of other components are skipped, and the prefix is cut
            // off, leaving names such as LOAD.
            if (action != null && action.startsWith(ACTION)) {
                actions.add(action.substring(ACTION.length()));
            }
        }
        return actions;
    }

    private static Audio500720 open() {
        LauncherTest.bindAudioService();
        return Robolectric.buildActivity(Audio500720.class).setup().get();
    }

    @Test
    public void firstStartExpandsAndSavesThenARestartLoadsTheSavedList() {
        open();
        // A first open asks to LOAD and then to EXPAND, in that order.
        assertEquals(java.util.Arrays.asList("LOAD", "EXPAND"), runManagers());

        final Audio500720 restarted = open();
        final List<String> restart = runManagers();
        // On restart LOAD comes first and no EXPAND follows, yet the list still shows the three
        // saved tracks.
        assertEquals("LOAD", restart.get(0));
        assertEquals(false, restart.contains("EXPAND"));
        final RecyclerView list = restarted.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void nextBeforeAnyPlaylistIsLoadedReportsNoPlaylist() {
        final Audio500720 activity = open();
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsTheSpinnerAndExpandsTheListAgain() {
        final Audio500720 activity = open();
        runManagers();
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh request is pending, the menu item shows a ProgressBar as its expanded
        // action view; running the manager collapses it again.
        assertEquals(true, refresh.isActionViewExpanded());
        assertEquals(ProgressBar.class, refresh.getActionView().getClass());
        assertEquals(java.util.Collections.singletonList("EXPAND"), runManagers());
        assertEquals(false, refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
