/*
 * Passes the outcome of an HtmlFetchTask to an Audio470640 instance: parsed info is shown for the
 * stored audio item, and the HTML from two failure codes is kept on it.
 */
package com.dev.app.cheb.azzdin;

final class Audio470640HtmlResultListener implements HtmlFetchTask.ResultListener {
    final Audio470640 outer;
    final AudioItem audioItem;

    Audio470640HtmlResultListener(Audio470640 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override // HtmlFetchTask.ResultListener
    public final void onResult(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.audioItem, info);
    }

    @Override // HtmlFetchTask.ResultListener
    public final void onError(String html, int httpStatus) {
        if (httpStatus == -3 || httpStatus == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
