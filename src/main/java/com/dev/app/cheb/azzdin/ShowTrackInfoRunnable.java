package com.dev.app.cheb.azzdin;

/**
 * Shows the track info dialog with only the station name and bitrate filled in.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio470645 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio470645 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}	
	
    @Override
    public final void run() {
    	owner.removeDialog(3);
    	owner.clearTrackInfoTask();
    	owner.updateTransportControls();
    	owner.stationName = item.name;
		// Clearing these fields stops a title, artist or album from an earlier station from
		// showing in the metadata.
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackArtUrl = ""; // no art url
		owner.trackBitrate = item.bitrate;
		owner.updateMetadata();
		owner.hasTrackInfo = true;
		owner.showDialog(2);

    }
}
