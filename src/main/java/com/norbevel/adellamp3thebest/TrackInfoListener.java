package com.norbevel.adellamp3thebest;

/** Receives the result of a track info task. */
interface TrackInfoListener {
    void onTrackInfo(LoadResult result);
}
