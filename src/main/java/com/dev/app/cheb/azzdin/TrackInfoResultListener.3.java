/*
 * Passes fetch results to outer.showTrackInfo together with the stored item. On an error it keeps
 * the HTML in outer.lastBadHtml only for request codes -3 and -1, and it ignores every other code.
 */
package com.dev.app.cheb.azzdin;

final class TrackInfoResultListener implements HtmlFetchTask.ResultListener {

	AudioItem item;
	
	TrackInfoResultListener(Audio470652 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	final Audio470652 outer;

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int requestCode) {
		
		switch (requestCode) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
			default:
		}
	}
}
