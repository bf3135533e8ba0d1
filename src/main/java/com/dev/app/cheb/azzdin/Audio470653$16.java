/*
 * Passes an HtmlFetchTask result for one AudioItem back to its Audio470653: a parsed ShoutcastInfo
 * goes to handleShoutcastInfo, while a failure at most records the raw HTML.
 */
package com.dev.app.cheb.azzdin;

final class Audio470653$16 implements HtmlFetchTask.ResultListener {

	final AudioItem item;
	final Audio470653 audio;

	Audio470653$16(Audio470653 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onSuccess(ShoutcastInfo info) {
		audio.handleShoutcastInfo(item, info);
	}

	@Override
	public final void onFailure(String html, int error) {
		switch (error) {
		// Only codes -3 and -1 overwrite lastBadHtml; any other code leaves it unchanged.
		case -3:
		case -1:

			// remember the response for these errors
			audio.lastBadHtml = html;
		default:
			break;
		}
	}

}
