/*
 * Fills the track-info fields of an Audio470650 from an AudioItem's title and description, leaves
 * artist, album, year and shoutcast blank, then removes dialog 3 and shows dialog 2.
 */
package com.dev.app.cheb.azzdin;

class ShowTrackInfoRunnable implements Runnable {
	final Audio470650 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio470650 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	public final void run() {
		activity.removeDialog(3);
		Audio470650.onTrackInfoLoadingFinished(activity);
		Audio470650.prepareTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio470650.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
