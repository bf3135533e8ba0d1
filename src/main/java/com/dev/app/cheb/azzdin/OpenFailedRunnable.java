/*
 * Does the same as a metadata result with no track info: it clears the pending lookup on the outer
 * Audio470647, shows the track's title and description with empty artist, album, year and
 * Shoutcast fields, and swaps dialog 3 for dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class OpenFailedRunnable implements Runnable {
  final Audio470647 outer;
  final AudioItem track;

  OpenFailedRunnable(Audio470647 outer, AudioItem track) {
    this.outer = outer;
    this.track = track;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackInfoItem = null;
    this.outer.trackInfoTitle = this.track.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }


}
