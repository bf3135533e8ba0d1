/*
 * Passes fetched Shoutcast info for an item to the activity's track info display. On an error it
 * stores the returned HTML in the activity only for codes -3 and -1 and ignores all other codes.
 */
package com.dev.app.cheb.azzdin;

final class ShoutcastResultListener implements HtmlFetchTask.ResultListener {
  final Audio470642 activity;
  final AudioItem item;

  @Override
  public final void onResult(ShoutcastInfo result) {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String htmlStr, int errorCode) {
    /* Keep the HTML that came with these two error codes */
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadHtml = htmlStr;
  }

  ShoutcastResultListener(Audio470642 mainActivity, AudioItem item) {
    this.activity = mainActivity;
    this.item = item;
  }
}
