/*
 * Resets the owner's track-info fields to the item's title and description with blank artist,
 * album, year and shoutcast text, clears the pending item and task, then replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev726603.app866499;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio503704 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio503704 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackInfoTask = null;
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
