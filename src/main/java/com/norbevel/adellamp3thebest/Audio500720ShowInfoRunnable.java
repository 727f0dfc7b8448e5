package com.norbevel.adellamp3thebest;

/**
 * Shows the track info dialog with only the title and description of an AudioItem.
 */
final class Audio500720ShowInfoRunnable implements Runnable {
    final Audio500720 outer;
    final AudioItem item;
    
    Audio500720ShowInfoRunnable(Audio500720 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The progress dialog is removed before the track info dialog is shown.
        this.outer.removeDialog(Audio501414.DIALOG_GETTING_TRACK_INFO);
        this.outer.stopBlinking();
        this.outer.hideRefreshItem();
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are cleared so that values from an earlier track are
        // not shown.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The fields must be set before this refresh, and the refresh must happen before the track
        // info dialog is shown.
        this.outer.refreshPlaylistView();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio501414.DIALOG_TRACK_INFO);
    }
}
