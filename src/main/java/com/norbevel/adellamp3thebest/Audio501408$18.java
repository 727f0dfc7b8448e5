package com.norbevel.adellamp3thebest;

final class Audio501408$18 implements Runnable {
    final Audio500720 outer;
    final AudioItem item;
    
    Audio501408$18(Audio500720 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopBlinking();
        this.outer.hideRefreshItem();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshPlaylistView();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
