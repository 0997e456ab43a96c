package com.mivorio.dev726603.app866499;

final class Audio503732ShowInfoRunnable implements Runnable {

	final Audio503732 this$0;
	final AudioItem val$item;

	Audio503732ShowInfoRunnable(Audio503732 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description; every other field is set to an empty
		// string.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;

		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
 
		this$0.showDialog(2);
	}
}
