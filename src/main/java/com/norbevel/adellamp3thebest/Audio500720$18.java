package com.norbevel.adellamp3thebest;

final class Audio500720$18 implements Runnable {
    final Audio500720 outer;
    final AudioItem item;
    
    Audio500720$18(Audio500720 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio500720.access$5300(this.outer);
        Audio500720.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio500720.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
