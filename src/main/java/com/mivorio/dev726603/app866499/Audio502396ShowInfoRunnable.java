/*
 * Runnable that closes dialog 3, clears the owner's fetch task and pending item, and fills the
 * owner's track-info fields from the item alone before showing dialog 2.
 */
package com.mivorio.dev726603.app866499;

final class Audio502396ShowInfoRunnable implements Runnable {
    Audio502396ShowInfoRunnable(Audio502396 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        // Only the title and description come from the item, and the other text fields are
        // blanked.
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
	
	private Audio502396 owner;
	private AudioItem item;
}
