package com.norbevel.adellamp3thebest;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog. A file lookup hands its tags to
 * its callback, or runs onFailure when it has nothing; a cancelled task reports nothing.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
    final TrackInfoCallback trackInfoCallback;
    /** Runs instead of the callback when the file could not be read at all. */
    Runnable onFailure;

    TrackInfoTask(TrackInfoCallback trackInfoCallback) {
        this.trackInfoCallback = trackInfoCallback;
    }

    /** Reads the tags of the retriever's source; null when it has none or cannot be read. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            final TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            info.details = bitrate != null ? (Integer.parseInt(bitrate) / 1000) + " kbps" : null;
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        final TrackInfo info = (TrackInfo) result;
        if ((info == null) && (onFailure != null)) {
            onFailure.run();
            return;
        }
        if (trackInfoCallback != null) {
            trackInfoCallback.onTrackInfo(info);
        }
    }
}
