package com.dev.app.cheb.azzdin;

/**
 * An implementation of {@link TrackInfoCallback} which shows the track
 * information dialog filled in with the retrieved {@link TrackInfo}.
 */
final class Audio470644MetadataResultListener implements TrackInfoCallback {
    final Audio470644 audio;
    final AudioItem item;
    
    Audio470644MetadataResultListener(Audio470644 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for a track.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before showDialog.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
