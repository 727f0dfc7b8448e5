package com.norbevel.adellamp3thebest;

final class Audio501408$16 implements Callbacks.LoadCallback {
    final Audio500720 outer;
    final AudioItem item;
    
    Audio501408$16(Audio500720 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.outer.showTrackInfo(this.item, loadResult);
    }
    
    /**
     * Only codes -3 and -1 store the error text in lastBadHtml on the outer activity; every other
     * code is dropped with no effect.
     */
    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3: case -1:
            	this.outer.lastBadHtml = s;
            	return;
            default: return;
        }
    }
}
