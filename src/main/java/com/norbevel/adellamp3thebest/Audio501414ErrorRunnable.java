/*
 * Dismisses the getting-track-info dialog of Audio501414 and shows a long toast saying the track
 * info could not be obtained. It uses the activity as the toast context.
 */
package com.norbevel.adellamp3thebest;

import android.widget.Toast;

final class Audio501414ErrorRunnable implements Runnable {

    final Audio501414 outer;

    Audio501414ErrorRunnable(Audio501414 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio501414.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
