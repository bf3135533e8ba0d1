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
        Audio470630.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so nothing is
        // left over from an earlier item.
        if(trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The shoutcast field is always cleared here, even when track info was found.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio470630.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio470630.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
