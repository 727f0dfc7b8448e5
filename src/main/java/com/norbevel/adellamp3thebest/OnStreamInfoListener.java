package com.norbevel.adellamp3thebest;

/** Receives a stream's metadata; LoadResult.none() when there is none. */
interface OnStreamInfoListener {
    void onStreamInfoLoaded(LoadResult result);
}
