package com.norbevel.adellamp3thebest;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports that the track info could not be obtained.
 */
final class Audio500720ErrorRunnable implements Runnable {
    final Audio500720 outer;
    
    Audio500720ErrorRunnable(Audio500720 audio) {
        this.outer = audio;
    }
    
    @Override
    public final void run() {
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.removeDialog(Audio501414.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
