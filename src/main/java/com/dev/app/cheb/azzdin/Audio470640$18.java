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
        Audio470640.access$5300(this.outer);
        Audio470640.access$5500(this.outer);
        this.outer.trackInfoTitle = this.val$audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$audioItem.description;
        Audio470640.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
