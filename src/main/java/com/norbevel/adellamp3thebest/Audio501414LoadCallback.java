package com.norbevel.adellamp3thebest;

final class Audio501414LoadCallback implements Callbacks.LoadCallback {

    final Audio501414 outer;

    final AudioItem item;

    Audio501414LoadCallback(Audio501414 audio,
            AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errCode) {
        // Only error codes -3 and -1 store the url in lastBadUrl. Every other code is
        // ignored.
        if (errCode != -3
                && errCode != -1) {
            return;
        }
        outer.lastBadUrl = url;
    }
}
