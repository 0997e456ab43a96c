package com.mivorio.dev726603.app866499;

final class Audio503494ShowInfoRunnable implements Runnable {
	final Audio503494 this$0;
	final AudioItem item2;
	
	 Audio503494ShowInfoRunnable(Audio503494 audio503494, AudioItem audioitem) {
		 this$0 = audio503494;
		 item2 = audioitem;
	 }

	/**
	 * Shows the same blank fields as a null TrackInfo, but the pending item is cleared before the
	 * fields are filled rather than after them.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item2.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item2.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
