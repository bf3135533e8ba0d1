/*
 * When track metadata arrives, closes dialog 3 and clears the activity's pending task and item. It
 * then fills the track-info fields from the item's title and description and the TrackInfo's
 * artist, album and year, and opens dialog 2 to show them.
 */
package com.dev.app.cheb.azzdin;

final class Audio470630TrackInfoCallback implements TrackInfoCallback {
    final Audio470630 audio;
    final AudioItem item;

    Audio470630TrackInfoCallback(Audio470630 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with empty strings rather than nulls for
        // artist, album and year.
        if(trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Resets the stored scroll offset so a new item does not inherit the previous one's
        // position.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
