/*
 * Shows track info with no metadata: closes dialog 3 and calls access$5300 and access$5500 before
 * filling the fields. The title and description come from the item, with empty artist, album, year
 * and shoutcast values. It then calls access$5100, sets showingTrackInfo and opens dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class Audio470634TrackInfoFallback implements Runnable {
    final Audio470634 audio;
    final AudioItem item;

    Audio470634TrackInfoFallback(Audio470634 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio470634.access$5300(this.audio);
        Audio470634.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio470634.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
