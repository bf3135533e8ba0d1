/*
 * Handles fetched track info for a station item. It closes dialog 3 and copies the station name
 * and bitrate, plus title, artist and album when trackInfo is non-null, into the owner's fields.
 * It then refreshes metadata and transport controls and opens dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio470645 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio470645 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3); 
		owner.clearTrackInfoTask();
		if(trackInfo != null) {
			owner.stationName = item.name;
			owner.trackTitle = trackInfo.title;
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackArtUrl = "";
			owner.trackBitrate = item.bitrate;
			owner.updateMetadata();
		}
		else {						
			// A null trackInfo still marks track info as available, but blanks the title, artist
			// and album so values from an earlier track are not left in place.
			owner.stationName = item.name;
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackArtUrl = "";
			owner.trackBitrate = item.bitrate;
			owner.updateMetadata();
		}
		owner.hasTrackInfo = true;
		owner.updateTransportControls();
		owner.showDialog(2);
	}
}
