package com.dev.app.cheb.azzdin;

/**
 * Handles notifications of tasks completing successfully or not.
 */
final class Audio470643$17 implements TrackInfoCallback {

    /**
     * @param result The fetched track info, or null if none.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown. Editing stays disabled while the fields
        // are replaced.
        owner.removeDialog(3);
        owner.disableEditTrackInfo();

        // Title and description always come from the item. Artist, album and year come from the
        // result, or are empty when it is null.
        owner.trackInfoTitle = item.title;
        if (null != result) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.enableEditTrackInfo();
        owner.showingTrackInfo = true;
        // Called after all fields are set, unlike Audio470643$18, which calls it before.
        owner.saveTrackInfo();

        owner.showDialog(2);
    }

    /** Item whose track info is shown. */
    final AudioItem item;

    Audio470643$17(Audio470643 c, AudioItem audioitem) {
        owner = c;
        item = audioitem;
    }

    final Audio470643 owner;
}
