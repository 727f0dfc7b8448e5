package com.norbevel.adellamp3thebest;

/**
 * Callback that shows the track information of an AudioItem once it is loaded.
 */
final class Audio500714$16 implements Callbacks.LoadCallback {
    final Audio500720 audio;
    final AudioItem item;      // AudioItem for which the track information is loaded.

    Audio500714$16(Audio500720 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the url in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                audio.lastBadHtml = url;
                break;
            }
        }
        return;
    }

}
