package com.mivorio.dev726603.app866499;

final class Audio503732TrackInfoCallback implements TrackInfoCallback {

	final Audio503732 owner;
	final AudioItem item;

	Audio503732TrackInfoCallback(Audio503732 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// The finished lookup is dropped first, as the screen's showTrackInfo does.
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
