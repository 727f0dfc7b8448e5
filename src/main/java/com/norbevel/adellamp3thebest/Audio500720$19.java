package com.norbevel.adellamp3thebest;

import android.widget.Toast;

final class Audio500720$19 implements Runnable {
    final Audio500720 outer;
    
    Audio500720$19(Audio500720 audio) {
        this.outer = audio;
    }
    
    @Override
    public final void run() {
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
