/*
 * Receives a track info result, fills the track info fields of Audio501414 from it, then swaps the
 * progress dialog for the track info dialog. The title and description always come from the
 * AudioItem, and the Shoutcast field is always cleared. Unlike Audio501414ShowInfoRunnable, it
 * starts the refresh spinner only after setting showingTrackInfo.
 */
package com.norbevel.adellamp3thebest;

final class Audio501414TrackInfoCallback implements TrackInfoCallback {

    final Audio501414 outer;

    final AudioItem item;

    Audio501414TrackInfoCallback(Audio501414 audio,
            AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Audio501414.DIALOG_GETTING_TRACK_INFO);
        outer.resetTimeBlink();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings for artist, album and year, so the dialog never
        // reads a leftover value from an earlier item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistAdapter();
        outer.showingTrackInfo = true;
        outer.startRefreshSpinner();
        outer.showDialog(Audio501414.DIALOG_TRACK_INFO);
    }
}
