package com.dev.app.cheb.azzdin;

final class Audio470640$18 implements Runnable {
    final Audio470640 outer;
    final AudioItem val$audioItem;

    Audio470640$18(Audio470640 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$audioItem = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.val$audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$audioItem.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
