/*
 * When track info arrives, it closes dialog 3 and clears the activity's loading state and track
 * fields. It then fills the fields from the item and the result, using empty strings when the
 * result is null, and always empties the Shoutcast field. Only after the fields are set does it
 * refresh the views, mark the info as shown and open dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
  final Audio470642 activity;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.resetLoadingState();
    this.activity.resetTrackInfoFields();
    this.activity.trackInfoTitle = this.item.title;

    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }

  TrackInfoLoadCallback(Audio470642 mainActivity, AudioItem item)
  {
    this.activity = mainActivity;
    this.item = item;
  }
}
