/*
 * Does what the track info callback does when it gets no result: it closes dialog 3, resets the
 * state, takes the title and description from the item and leaves the other fields empty, then
 * refreshes the views and opens dialog 2.
 */
package com.dev.app.cheb.azzdin;

final class TrackInfoResetRunnable implements Runnable
{
  final Audio470642 activity;
  final AudioItem item;

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetLoadingState();
    this.activity.resetTrackInfoFields();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }

  TrackInfoResetRunnable(Audio470642 mainActivity, AudioItem item)
  {
    this.activity = mainActivity;
    this.item = item;
  }
}
