package com.dev.app.cheb.azzdin;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio470645 owner;
	
	TrackInfoErrorRunnable(Audio470645 owner) {
		this.owner = owner;
	}	
	
    /**
     * Removes the track info dialog and shows an error message.
     */
    @Override
    public final void run() {
    	owner.removeDialog(3); 
    	// Toast needs a Looper thread, so post this to the owner's UI thread.
    	Toast.makeText(owner, R.string.unable_to_get_track_info, 
    			Toast.LENGTH_LONG).show();
    }
}
