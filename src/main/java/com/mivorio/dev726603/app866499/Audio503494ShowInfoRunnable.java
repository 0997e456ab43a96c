package com.mivorio.dev726603.app866499;

final class Audio503494ShowInfoRunnable implements Runnable {
	final Audio503494 owner;
	final AudioItem item;
	
	 Audio503494ShowInfoRunnable(Audio503494 audio503494, AudioItem audioitem) {
		 owner = audio503494;
		 item = audioitem;
	 }

	/**
	 * Shows the same blank fields as a null TrackInfo, but the pending item is cleared before the
	 * fields are filled rather than after them.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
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
