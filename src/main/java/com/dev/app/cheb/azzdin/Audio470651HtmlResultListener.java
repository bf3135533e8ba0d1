package com.dev.app.cheb.azzdin;

final class Audio470651HtmlResultListener implements HtmlFetchTask.ResultListener {
	final Audio470651 outer;
	final AudioItem item;

	Audio470651HtmlResultListener(Audio470651 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the page text in lastBadHtml. Any other code leaves the previous
		// value.
		if(code == -3 || code == -1) {
			this.outer.lastBadHtml = html;
		}

	}
}
