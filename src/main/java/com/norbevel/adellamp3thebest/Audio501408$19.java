package com.norbevel.adellamp3thebest;

import android.widget.Toast;

final class Audio501408$19 implements Runnable {
    final Audio500720 outer;
    
    Audio501408$19(Audio500720 audio) {
        this.outer = audio;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
