/*
 * Passes HtmlFetchTask results to the owner: a ShoutcastInfo goes to handleShoutcastInfo with the
 * station item. An error stores its message in trackInfoError only for error types -3 and -1; any
 * other type is ignored.
 */
package com.dev.app.cheb.azzdin;

final class TrackInfoResultListener implements HtmlFetchTask.ResultListener {
	
	final Audio470645 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio470645 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}	
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		owner.handleShoutcastInfo(item, shoutcastInfo);
	}		
	@Override
	public final void onError(String errorMessage, int errorType) {
		if(errorType == -3 || errorType == -1) {
			owner.trackInfoError = errorMessage;
		}
	}

}
