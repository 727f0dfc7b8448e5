package com.norbevel.adellamp3thebest;

/**
 * Shows the track info dialog with only the title and description of an AudioItem.
 */
final class Audio500714$18 implements Runnable {
    final Audio500720 audio;
    final AudioItem item;

    Audio500714$18(Audio500720 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.hideRefreshItem();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared so that values from an earlier track are
        // not shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields must be set before this refresh, and the refresh must happen before dialog 2
        // is shown.
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
