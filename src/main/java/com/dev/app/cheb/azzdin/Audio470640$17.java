package com.dev.app.cheb.azzdin;

final class Audio470640$17 implements TrackInfoCallback {
    final Audio470640 outer;
    final AudioItem val$audioItem;

    Audio470640$17(Audio470640 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$audioItem = audioItem;
    }

    @Override // TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$audioItem.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
