/*
 * Runnable that removes dialog 3, stops the progress and opens dialog 2 showing only the
 * AudioItem's title and description, with artist, album, year and Shoutcast text blanked.
 */
package com.dev.app.cheb.azzdin;

final class Audio470668$18 implements Runnable {
    final Audio470668 outer;
    final AudioItem item;

    Audio470668$18(Audio470668 audio1, AudioItem audioitem) {
        outer = audio1;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoProgress();
        outer.clearTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The refresh follows every field write, so no value from an earlier track is shown.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
