/*
 * Callback that shows a loaded track's details for one AudioItem: it removes dialog 3, stops the
 * progress and clears the views. It then refills the Audio470668 track-info fields from the item
 * and the TrackInfo, refreshes the views and shows dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class Audio470668$17 implements TrackInfoCallback {
    final Audio470668 outer;
    final AudioItem item;

    Audio470668$17(Audio470668 audio1, AudioItem audioitem) {
        outer = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.stopTrackInfoProgress();
        outer.clearTrackInfoViews();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo gives blank artist, album and year; title and description always come
        // from the item.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
