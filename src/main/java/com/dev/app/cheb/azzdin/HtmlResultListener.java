/*
 * Passes an HTML fetch result for one track back to the outer Audio470647, which then shows that
 * track's info.
 */
package com.dev.app.cheb.azzdin;

final class HtmlResultListener implements HtmlFetchTask.ResultListener {
  final Audio470647 outer;
  final AudioItem track;

  HtmlResultListener(Audio470647 outer, AudioItem track) {
    this.outer = outer;
    this.track = track;
  }

  @Override
  public final void onResult(ShoutcastInfo info) {
    this.outer.showTrackInfo(this.track, info);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -1 and -3 store the URL in lastBadHtml; any other error code is ignored.
    switch (code) {
      case -1:
      case -3:
        this.outer.lastBadHtml = url;
    }
  }
}
