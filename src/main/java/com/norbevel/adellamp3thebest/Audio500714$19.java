package com.norbevel.adellamp3thebest;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that the track info could not be obtained.
 */
final class Audio500714$19 implements Runnable {
    final Audio500720 audio;

    Audio500714$19(Audio500720 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

}
