/*
 * Fills Audio470650's track-info fields from the item's title and description and from any
 * TrackInfo received, then removes dialog 3, refreshes the view and shows dialog 2.
 */
package com.dev.app.cheb.azzdin;

class TrackInfoCallbackHandler implements TrackInfoCallback {
	private final Audio470650 activity;
	private final AudioItem item;
	
	TrackInfoCallbackHandler(Audio470650 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio470650.onTrackInfoLoadingFinished(activity);
		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio470650.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio470650.prepareTrackInfo(activity);
		activity.showDialog(2);
	}
}
