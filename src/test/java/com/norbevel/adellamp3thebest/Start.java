/*
 * Runs the Screen test once through JUnitCore to open Audio500720 under Robolectric and print its
 * title, each visible row's title and description, and whether the music controls are shown along
 * with the track they name. The process exits with 0 when the test passes and 1 otherwise.
 */
package com.norbevel.adellamp3thebest;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the launcher Audio500720 in Robolectric, its Android host here, and prints its screen. */
public final class Start {
    public static void main(String[] args) {
        // Set before JUnitCore creates any Robolectric runner.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Screen.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() {
            final Audio500720 activity = LauncherTest.open(Audio500720.class);
            System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
            final RecyclerView list = activity.findViewById(R.id.recycler);
            LauncherTest.shownTitles(list);
            for (int i = 0; i < list.getChildCount(); ++i) {
                // Rows are numbered from 1 and printed as title - description.
                System.out.println("  " + (i + 1) + ". " + text(list.getChildAt(i), R.id.row_title)
                        + " - " + text(list.getChildAt(i), R.id.row_description));
            }
            final View controls = activity.findViewById(R.id.music_controls);
            System.out.println("Controls: " + (controls != null && controls.isShown() ? "shown" : "hidden")
                    + ", now playing: " + (controls != null ? text(controls, R.id.track_title) : ""));
        }

        private static String text(View parent, int id) {
            final TextView view = parent.findViewById(id);
            // A missing view yields an empty string, so a screen without a given field still
            // prints.
            return view != null ? view.getText().toString() : "";
        }
    }
}
