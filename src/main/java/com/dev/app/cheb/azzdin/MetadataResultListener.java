package com.dev.app.cheb.azzdin;

final class MetadataResultListener implements TrackInfoCallback {
  final Audio470647 this$0;
  final AudioItem val$track;

  MetadataResultListener(Audio470647 paramAudio470647, AudioItem paramAudioItem) {
    this.this$0 = paramAudio470647;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackInfoItem = null;
    // Title and description always come from the track.
    this.this$0.trackInfoTitle = this.val$track.title;
    // With no info, artist, album and year are left blank instead of holding values from a
    // previous track.
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }else{
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
      // The Shoutcast field is always cleared in this path.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$track.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);

  }
}
