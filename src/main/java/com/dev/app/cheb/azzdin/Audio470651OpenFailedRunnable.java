/*
 * Runnable that shows the track-info dialog with only the item's title and description. Artist,
 * album, year and the shoutcast text are blank, and the pending task and item are cleared.
 */
package com.dev.app.cheb.azzdin;

final class Audio470651OpenFailedRunnable implements Runnable {
	final Audio470651 outer;
	final AudioItem item;

	Audio470651OpenFailedRunnable(Audio470651 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, as in the metadata listener.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
