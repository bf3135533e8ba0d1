/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem and routes it back into the
 * Audio470630 it was built with: a result goes to showTrackInfo with that item, and two error
 * codes keep the raw HTML in lastBadHtml.
 */
package com.dev.app.cheb.azzdin;

final class Audio470630ResultListener implements HtmlFetchTask.ResultListener {
    final Audio470630 audio;
    final AudioItem item;

    Audio470630ResultListener(Audio470630 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the fetched content
        switch(code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
            default:
        }
    }
}
