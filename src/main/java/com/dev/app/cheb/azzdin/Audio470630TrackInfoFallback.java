/*
 * Shows track info with no metadata: closes dialog 3, clears the pending task and item, and takes
 * title and description from the item with empty artist, album, year and shoutcast values. It ends
 * in the same state as the track-info callback and opens dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class Audio470630TrackInfoFallback implements Runnable {
    final Audio470630 audio;
    final AudioItem item;

    Audio470630TrackInfoFallback(Audio470630 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
