/*
 * Forwards a fetched ShoutcastInfo to Audio470650.onShoutcastInfoLoaded together with the item.
 */
package com.dev.app.cheb.azzdin;

class TrackInfoResultListener implements HtmlFetchTask.ResultListener {
	private final Audio470650 activity;
	private final AudioItem item;
	
	TrackInfoResultListener(Audio470650 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	public final void onResult(ShoutcastInfo info) {
		Audio470650.onShoutcastInfoLoaded(activity, item, info);
	}
	
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml; any other error code is
		// ignored.
		switch (errorCode) {
			case -3:
				// Fall through to next case.
			case -1:
				activity.lastBadHtml = html;
		}
	}
}
