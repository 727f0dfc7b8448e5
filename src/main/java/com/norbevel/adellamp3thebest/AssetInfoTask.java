/*
 * Reads a track's tags from a file shipped in the assets. The background step opens a
 * MediaMetadataRetriever on the descriptor's region and hands it to readTags, or returns null when
 * the data source is refused.
 */
package com.norbevel.adellamp3thebest;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a file shipped in the assets. */
class AssetInfoTask extends TrackInfoTask {
    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        final AssetFileDescriptor descriptor = (AssetFileDescriptor) params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to this asset's own region of the file the
            // descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The descriptor is closed on both paths, after setDataSource has either taken it
                // or failed.
                descriptor.close();
            } catch (IOException e) {
                // already closed
            }
        }
        return readTags(retriever);
    }
}
