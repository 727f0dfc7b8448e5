/*
 * Reads a remote file's tags in the background with MediaMetadataRetriever, passing the opened
 * retriever to TrackInfoTask's readTags. A data source that fails to open gives null.
 */
package com.norbevel.adellamp3thebest;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file at an http(s) address. */
class NetworkInfoTask extends TrackInfoTask {
    NetworkInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] must be the address string, and an empty header map is sent.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            return null;
        }
        return readTags(retriever);
    }
}
