package com.norbevel.adellamp3thebest;

final class Audio501408$17 implements TrackInfoCallback {
    final Audio501408 outer;
    final AudioItem item;
    
    Audio501408$17(Audio501408 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio501408.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared whichever branch ran above.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio501408.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio501408.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
