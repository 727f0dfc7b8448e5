package com.norbevel.adellamp3thebest;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that the track info could not be obtained.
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
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
