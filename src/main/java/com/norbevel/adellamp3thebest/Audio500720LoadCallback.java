package com.norbevel.adellamp3thebest;

/**
 * Callback that shows the track information of an AudioItem once it is loaded.
 */
final class Audio500720LoadCallback implements Callbacks.LoadCallback {
    final Audio500720 outer;
    final AudioItem item;      // AudioItem for which the track information is loaded.
    
    Audio500720LoadCallback(Audio500720 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.outer.showTrackInfo(this.item, loadResult);
    }
    
    /**
     * Only codes -3 and -1 record the url in lastBadUrl on the outer activity; every other
     * code is dropped with no effect.
     */
    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3: case -1:
            	this.outer.lastBadUrl = url;
            	return;
            default: return;
        }
    }
}
