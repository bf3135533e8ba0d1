/*
 * Handles a finished metadata lookup for one track: it clears the pending lookup on the outer
 * Audio470647, copies the track's title and description plus any found artist, album and year into
 * its fields, and swaps dialog 3 for dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class MetadataResultListener implements TrackInfoCallback {
  final Audio470647 outer;
  final AudioItem track;

  MetadataResultListener(Audio470647 outer, AudioItem track) {
    this.outer = outer;
    this.track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackInfoItem = null;
    this.outer.trackInfoTitle = this.track.title;
    // A null result still opens the info view, with artist, album and year set to empty strings
    // instead.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }else{
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.track.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);

  }
}
