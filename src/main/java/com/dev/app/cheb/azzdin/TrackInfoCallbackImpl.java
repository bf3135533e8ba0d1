/*
 * Receives track-info results and fills the fields on outer from them. Artist, album and year come
 * from trackInfo, or become empty strings when it is null, while title and description always come
 * from the item. It then clears the pending request, resets the scroll, removes dialog 3 and shows
 * dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class TrackInfoCallbackImpl
		implements
			TrackInfoCallback {
	Audio470652 outer;

	AudioItem item;

	TrackInfoCallbackImpl(Audio470652 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;

		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
