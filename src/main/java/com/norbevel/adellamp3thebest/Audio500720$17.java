package com.norbevel.adellamp3thebest;

final class Audio500720$17 implements TrackInfoCallback {
    final Audio500720 outer;
    final AudioItem item;
    
    Audio500720$17(Audio500720 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.removeDialog(3);
        this.outer.stopBlinking();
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
        this.outer.refreshPlaylistView();
        this.outer.showingTrackInfo = true;
        this.outer.hideRefreshItem();
        this.outer.showDialog(2);
    }
}
