/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo callback, then swaps
 * dialog 3 for dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class Audio470653$17 implements TrackInfoCallback {

	final AudioItem item;
	final Audio470653 audio;

	Audio470653$17(Audio470653 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.prepareTrackInfo();
		audio.trackTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";

		// set description for display in dialog
		audio.trackDescription = item.description;

		// Called only after every field is assigned, so the text is built from this item's values.
		audio.updateTrackInfoText();

		audio.showingTrackInfo = true;

		audio.suspendProgressUpdates();

		// display the track info dialog
		audio.showDialog(2);
	}
	
}
