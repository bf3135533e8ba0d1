/*
 * Opens dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast fields emptied.
 */
package com.dev.app.cheb.azzdin;

final class Audio470653$18 implements Runnable {

	final AudioItem item;
	final Audio470653 audio;

	Audio470653$18(Audio470653 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.prepareTrackInfo();

		// Progress updates are suspended before the dialog opens, as on the TrackInfo callback
		// path.
		audio.suspendProgressUpdates();

		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";

		// set description for display in dialog
		audio.trackDescription = item.description;

		audio.updateTrackInfoText();

		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
