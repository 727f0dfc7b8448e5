package com.norbevel.adellamp3thebest;

/**
 * Callback that fills in the track information of an AudioItem and shows the track info dialog.
 */
final class Audio500720TrackInfoCallback implements TrackInfoCallback {
    final Audio500720 outer;
    final AudioItem item;      // AudioItem whose track info is shown
    
    Audio500720TrackInfoCallback(Audio500720 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        // The progress dialog is removed before the track info dialog is shown.
        this.outer.removeDialog(Audio501414.DIALOG_GETTING_TRACK_INFO);
        this.outer.stopBlinking();
        this.outer.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are set to empty strings. This keeps values
        // from a previously shown track off the dialog.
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
        // All fields are assigned first because the views are refreshed from them. The dialog is
        // shown only after that refresh.
        this.outer.refreshPlaylistView();
        this.outer.showingTrackInfo = true;
        this.outer.hideRefreshItem();
        this.outer.showDialog(Audio501414.DIALOG_TRACK_INFO);
    }
}
