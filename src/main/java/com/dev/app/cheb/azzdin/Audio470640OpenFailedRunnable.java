/*
 * Runnable that removes dialog 3, clears the task and pending item, and opens dialog 2 with only
 * the item's title and description.
 */
package com.dev.app.cheb.azzdin;

final class Audio470640OpenFailedRunnable implements Runnable {
    final Audio470640 outer;
    final AudioItem audioItem;

    Audio470640OpenFailedRunnable(Audio470640 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        // Every other field is emptied, which is the same state a null metadata result produces.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
