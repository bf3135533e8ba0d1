/*
 * Shows dialog 2 with only the item's title and description, setting the fetched fields to empty
 * strings after removing dialog 3.
 */
package com.dev.app.cheb.azzdin;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio470629$18 implements Runnable {
  final Audio470629 owner;
  final AudioItem   item;

  Audio470629$18( Audio470629 owner, AudioItem item ) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog( 3 );

    Audio470629.clearTrackInfoViews( owner );
    // Unlike the fetched-track path, the progress view is hidden before the fields are filled and
    // refreshed.
    Audio470629.hideTrackInfoProgress( owner );

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Audio470629.refreshTrackInfoViews( owner );

    owner.showingTrackInfo = true;

    owner.showDialog( 2 );
  }
}
