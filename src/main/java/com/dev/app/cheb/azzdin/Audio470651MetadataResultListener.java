/*
 * Track-info callback that closes dialog 3, clears the outer object's pending task and item, fills
 * its track-info fields from the item and result, resets the scroll position and opens dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class Audio470651MetadataResultListener implements TrackInfoCallback {
	final Audio470651 outer;
	final AudioItem item;

	Audio470651MetadataResultListener(Audio470651 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with empty artist, album and year; the title and
		// description always come from the item.
		if(info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
