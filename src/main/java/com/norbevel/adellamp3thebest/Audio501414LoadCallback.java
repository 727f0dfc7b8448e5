package com.norbevel.adellamp3thebest;

final class Audio501414LoadCallback implements TrackLookup.LoadCallback {

    final Audio501414 outer;

    final AudioItem item;

    Audio501414LoadCallback(Audio501414 audio501414,
            AudioItem ai) {
        outer = audio501414;
        item = ai;
    }

    @Override
    public final void onLoaded(LoadResult trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Only error codes -3 and -1 store the returned html in lastHtml. Every other code is
        // ignored.
        if (errCode != -3
                && errCode != -1) {
            return;
        }
        outer.lastHtml = html;
    }
}
