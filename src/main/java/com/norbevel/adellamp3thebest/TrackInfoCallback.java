package com.norbevel.adellamp3thebest;

/** Receives a file's tags, or null when none could be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
