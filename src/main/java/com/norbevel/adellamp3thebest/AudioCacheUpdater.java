/*
 * Records a finished download straight in a cache file, without touching any registered map. It
 * reads the file named by AUDIO_CACHE_FILENAME and marks the KEY entry as cached at PATH with
 * state DOWNLOADED. It then writes the file back and broadcasts SAVED or ERROR with the request's
 * extras.
 */
package com.norbevel.adellamp3thebest;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download as DOWNLOADED in a cache file that is not the current one, and
 * answers with SAVED or ERROR, carrying the request's extras on.
 */
public class AudioCacheUpdater extends IntentService {
    static final String PREFIX = "com.norbevel.adellamp3thebest.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests with any other action are ignored, and no answer is sent.
        if ((intent == null) || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(PREFIX + "extra.KEY");
        final String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result;
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheMap.read(this, filename);
            } catch (FileNotFoundException e) {
                // A missing file starts an empty map, so the first finished download creates the
                // file.
                map = new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setCached(key, true);
            // This map has no statusListener, so setState notifies no one; only the written file
            // changes.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent answer = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
