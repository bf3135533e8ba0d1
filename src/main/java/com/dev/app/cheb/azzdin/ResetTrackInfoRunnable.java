package com.dev.app.cheb.azzdin;

final class ResetTrackInfoRunnable implements Runnable {
	
	final Audio470652 outer;

	AudioItem item;
	
	ResetTrackInfoRunnable(Audio470652 audio470652, AudioItem item) {
		outer = audio470652;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		// This shows the item's own title and description with every other track field blank,
		// whatever was displayed before.
		outer.removeDialog(3);
		Audio470652.dismissLoadingState(outer);
		Audio470652.resetTrackInfoView(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
	
		Audio470652.refreshTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
