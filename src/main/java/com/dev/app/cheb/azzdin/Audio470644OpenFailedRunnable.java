package com.dev.app.cheb.azzdin;

/**
 * An implementation of {@link Runnable} which shows the track information
 * dialog without any retrieved details.
 */
final class Audio470644OpenFailedRunnable implements Runnable {
    final Audio470644 audio;
    final AudioItem item;
    
    Audio470644OpenFailedRunnable(Audio470644 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
