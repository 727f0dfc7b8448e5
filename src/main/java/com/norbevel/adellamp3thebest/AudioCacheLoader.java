/*
 * Loads a saved cache map in the background. The FILENAME extra names the app-private file, and
 * the map read from it is registered with AudioCacheService under that same name. A local
 * broadcast then reports LOADED, FILE_NOT_FOUND or ERROR, with the request's extras copied on so
 * the answer carries the file name back.
 */
package com.norbevel.adellamp3thebest;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into an AudioCacheMap, registers it under the file's name with
 * AudioCacheService and answers with LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    static final String PREFIX = "com.norbevel.adellamp3thebest.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent != null ? intent.getStringExtra(PREFIX + "extra.FILENAME") : null;
        // A request without a file name gets no answer at all.
        if (filename == null) {
            return;
        }
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
