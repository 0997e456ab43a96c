package com.mivorio.dev726603.app866499;

/**
 * Shows the track info dialog for one item using only its title and description. Every other field
 * is left empty.
 */
final class Audio503801ShowInfoRunnable implements Runnable {

	final Audio503801 owner;
	final AudioItem audioItem;

	Audio503801ShowInfoRunnable(final Audio503801 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = this.audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription =
			this.audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
