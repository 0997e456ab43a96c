/*
 * Runnable that closes dialog 3, clears the owner's metadataLoader and pending item, and shows
 * dialog 2 with the item's title and description.
 */
package com.mivorio.dev726603.app866499;

final class Audio503508ShowInfoRunnable implements Runnable {

	final Audio503508 owner;
	final AudioItem item;
	
	Audio503508ShowInfoRunnable(
			final Audio503508 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.metadataLoader = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and Shoutcast are blanked so that no earlier track's values remain.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
