/*
 * Takes one item's metadata result and fills the outer activity's track-info fields from it, then
 * opens dialog 2. The task and pending item are cleared first, so the activity no longer sees a
 * lookup as running.
 */
package com.dev.app.cheb.azzdin;

final class Audio470640MetadataResultListener implements TrackInfoCallback {
    final Audio470640 outer;
    final AudioItem audioItem;

    Audio470640MetadataResultListener(Audio470640 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null result leaves artist, album and year as empty strings. Title and description
        // always come from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Metadata results carry no station text, so this field is always emptied.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        // The new dialog starts scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
