package com.dev.app.cheb.azzdin;

final class Audio470640$16 implements HtmlFetchTask.ResultListener {
    final Audio470640 outer;
    final AudioItem val$audioItem;

    Audio470640$16(Audio470640 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.val$audioItem = audioItem;
    }

    @Override // HtmlFetchTask.ResultListener
    public final void onResult(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.val$audioItem, info);
    }

    /**
     * Only the statuses -3 and -1 keep the HTML in lastBadHtml. Other errors are ignored.
     */
    @Override // HtmlFetchTask.ResultListener
    public final void onError(String html, int httpStatus) {
        if (httpStatus == -3 || httpStatus == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
