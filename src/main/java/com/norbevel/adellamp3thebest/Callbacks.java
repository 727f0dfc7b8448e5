package com.norbevel.adellamp3thebest;

/** Callbacks of the stream metadata lookup. */
final class Callbacks {
    private Callbacks() {
    }

    /** onError gets the address and a code: -1 no answer, -3 an answer with no metadata. */
    interface LoadCallback {
        void onLoaded(LoadResult result);

        void onError(String url, int errorCode);
    }
}
