package com.dev.app.cheb.azzdin;

final class HtmlResultListener implements HtmlFetchTask.ResultListener {
  final Audio470647 this$0;
  final AudioItem val$track;

  HtmlResultListener(Audio470647 paramAudio470647, AudioItem paramAudioItem) {
    this.this$0 = paramAudio470647;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo) {
    this.this$0.showTrackInfo(this.val$track, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -1 and -3 keep the response text; any other code is ignored.
    switch (paramInt) {
      case -1:
      case -3:
        this.this$0.lastBadHtml = paramString;
    }
  }
}
