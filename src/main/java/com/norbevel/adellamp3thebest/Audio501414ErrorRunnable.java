package com.norbevel.adellamp3thebest;

import android.widget.Toast;

final class Audio501414ErrorRunnable implements Runnable {

    final Audio501414 outer;

    Audio501414ErrorRunnable(Audio501414 audio501414) {
        outer = audio501414;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
