package com.norbevel.adellamp3thebest;

/** The stream metadata lookup, under the name Audio501414 uses. */
final class TrackLookup {
    private TrackLookup() {
    }

    interface LoadCallback extends Callbacks.LoadCallback {
    }
}
