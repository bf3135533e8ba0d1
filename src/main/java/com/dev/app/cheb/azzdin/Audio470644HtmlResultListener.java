package com.dev.app.cheb.azzdin;

/**
 * An implementation of {@link HtmlFetchTask.ResultListener} which passes the
 * fetched {@link ShoutcastInfo} on to {@link Audio470644}, and keeps the
 * downloaded HTML when <code>status</code> is -3 or -1.
 */
final class Audio470644HtmlResultListener implements HtmlFetchTask.ResultListener {
    final Audio470644 audio;
    final AudioItem item;
    
    Audio470644HtmlResultListener(Audio470644 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public void onResult(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public void onError(String html, int status) {
		// Only status -3 or -1 keeps the HTML. Any other error status leaves lastBadHtml
		// unchanged.
		if (status == -3 || status == -1) {
			audio.lastBadHtml = html;
		}
	}
}
