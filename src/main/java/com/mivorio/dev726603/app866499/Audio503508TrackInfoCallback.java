package com.mivorio.dev726603.app866499;

final class Audio503508TrackInfoCallback implements TrackInfoCallback {

	final Audio503508 owner;
	final AudioItem item;
	
	Audio503508TrackInfoCallback(
			final Audio503508 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and old state cleared before filling fields, so nothing from a
		// previous item shows in dialog 2.
		this.owner.removeDialog(3);
		this.owner.metadataLoader = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			// Show the fact that no track info found
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
	}
}
