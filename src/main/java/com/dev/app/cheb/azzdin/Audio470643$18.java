package com.dev.app.cheb.azzdin;

/**
 * Shows the track info dialog with the item's basic track info only.
 */
final class Audio470643$18 implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.disableEditTrackInfo();
        // Called before the fields below are overwritten, unlike Audio470643$17, which calls it
        // after setting them.
        owner.saveTrackInfo();
        owner.trackInfoTitle = item.title;
        // No fetched data here, so every fetched field is blanked.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.enableEditTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    /** Item whose track info is shown. */
    final AudioItem item;

    Audio470643$18(Audio470643 c, AudioItem audioitem) {
        owner = c;
        item = audioitem;
    }

    final Audio470643 owner;
}
