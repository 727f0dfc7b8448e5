package com.norbevel.adellamp3thebest;

final class Audio501414ShowInfoRunnable implements Runnable {

    final Audio501414 outer;

    final AudioItem item;

    Audio501414ShowInfoRunnable(Audio501414 audio501414, AudioItem ai) {
        outer = audio501414;
        item = ai;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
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
        outer.showDialog(2);
    }
}
