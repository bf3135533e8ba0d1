package com.dev.app.cheb.azzdin;

final class Audio470651$16 implements HtmlFetchTask.ResultListener {
	final Audio470651 outer;
	final AudioItem item;

	Audio470651$16(Audio470651 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audio470651.access$3300(this.outer, this.item, result);
	}

	@Override
	public final void onStatus(String html, int code) {
		// Only codes -3 and -1 keep the page text in lastHtml. Any other code leaves the previous
		// value.
		if(code == -3 || code == -1) {
			this.outer.lastHtml = html;
		}

	}
}
