/*
 * Fills the owner's track info fields from the list item and the fetched track, then removes
 * dialog 3, hides the progress view and shows dialog 2.
 */
package com.dev.app.cheb.azzdin;

/** Shows the track info dialog with the retrieved track details. */
final class Audio470629$17 implements TrackInfoListener {
  final Audio470629 owner;
  final AudioItem   item;

  Audio470629$17( Audio470629 owner, AudioItem item ) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo( TrackInfo track ) {
    owner.removeDialog( 3 );

    Audio470629.clearTrackInfoViews( owner );

    owner.trackInfoTitle = item.title;
    // A null track leaves artist, album and year empty, so the dialog still opens with the item's
    // title and description.
    owner.trackInfoArtist = ( track != null ? track.artist : "" );
    owner.trackInfoAlbum = ( track != null ? track.album : "" );
    owner.trackInfoYear = ( track != null ? track.year : "" );
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Audio470629.refreshTrackInfoViews( owner );

    owner.showingTrackInfo = true;

    Audio470629.hideTrackInfoProgress( owner );
    owner.showDialog( 2 );
  }
}
