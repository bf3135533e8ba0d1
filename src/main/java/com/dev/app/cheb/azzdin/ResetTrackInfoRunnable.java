/*
 * A Runnable that ends a pending track-info request on outer with no fetched details. It fills the
 * title and description from the item, blanks artist, album, year and shoutcast, resets the
 * scroll, then swaps dialog 3 for dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class ResetTrackInfoRunnable implements Runnable {
	
	final Audio470652 outer;

	AudioItem item;
	
	ResetTrackInfoRunnable(Audio470652 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
	
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
