package com.mivorio.dev726603.app866499;

final class Audio503732ShowInfoRunnable implements Runnable {

	final Audio503732 owner;
	final AudioItem item;

	Audio503732ShowInfoRunnable(Audio503732 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description; every other field is set to an empty
		// string.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
 
		owner.showDialog(2);
	}
}
