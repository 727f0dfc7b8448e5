package com.norbevel.adellamp3thebest;

/**
 * Callback that fills in the track information of an AudioItem and shows the track info dialog.
 */
final class Audio500714$17 implements TrackInfoCallback {
    final AudioItem item;      // AudioItem whose track info is shown
    final Audio500720 audio;

    Audio500714$17(Audio500720 audio, AudioItem item) {     // Constructor for Audio500714$17 instance object
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings. This keeps values
        // from a previously shown track off the dialog.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are assigned first because the views are refreshed from them. The dialog is
        // shown only after that refresh.
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.hideRefreshItem();
        audio.showDialog(2);
    }
}
