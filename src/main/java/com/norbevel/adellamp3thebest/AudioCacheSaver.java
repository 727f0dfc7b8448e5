/*
 * Writes a registered cache map back to its file. The FILENAME extra names both the
 * AudioCacheService registration and the app-private file. A local broadcast that carries the
 * request's extras reports SAVED or ERROR.
 */
package com.norbevel.adellamp3thebest;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered under a file name into that file and answers with SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String PREFIX = "com.norbevel.adellamp3thebest.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent != null ? intent.getStringExtra(PREFIX + "extra.FILENAME") : null;
        final AudioCacheMap map = filename != null ? AudioCacheService.getCacheMap(filename) : null;
        // No broadcast is sent when the name is missing or no map is registered under it, so a
        // caller waiting for an answer gets none.
        if (map == null) {
            return;
        }
        String result;
        try {
            // A JSON or file failure inside write arrives here as IOException and turns into
            // ERROR.
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
