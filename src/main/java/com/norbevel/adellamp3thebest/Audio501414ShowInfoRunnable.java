/*
 * Shows the track info dialog for an item without fetched tags. It first closes the progress
 * dialog. Title and description come from the AudioItem, and artist, album, year and Shoutcast are
 * set to empty strings. The playlist adapter is refreshed and showingTrackInfo is set before the
 * dialog opens.
 */
package com.norbevel.adellamp3thebest;

final class Audio501414ShowInfoRunnable implements Runnable {

    final Audio501414 outer;

    final AudioItem item;

    Audio501414ShowInfoRunnable(Audio501414 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio501414.DIALOG_GETTING_TRACK_INFO);
        outer.resetTimeBlink();
        outer.startRefreshSpinner();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistAdapter();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio501414.DIALOG_TRACK_INFO);
    }
}
