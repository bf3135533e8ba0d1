package com.dev.app.cheb.azzdin;

/**
 * An implementation of {@link Runnable} which shows the track information
 * dialog without any retrieved details.
 */
final class Audio470644$18 implements Runnable {
    final Audio470644 audio;
    final AudioItem item;
    
    Audio470644$18(Audio470644 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.stopTitleBlink();
		// Unlike the callback that has track info, the state is reset before the fields are filled
		// in.
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		// The flag is set after the views are updated and before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
