package com.dev.app.cheb.azzdin;

final class OpenFailedRunnable implements Runnable {
  final Audio470647 this$0;
  final AudioItem val$track;

  OpenFailedRunnable(Audio470647 paramAudio470647, AudioItem paramAudioItem) {
    this.this$0 = paramAudio470647;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void run() {
    // Shows the same dialog as a successful lookup, but with only the track's title and
    // description. All other fields are blanked.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }


}
