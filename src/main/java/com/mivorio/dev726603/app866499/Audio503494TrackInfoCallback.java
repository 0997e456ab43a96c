package com.mivorio.dev726603.app866499;

final class Audio503494TrackInfoCallback implements TrackInfoCallback {
	final Audio503494 owner;
	final AudioItem item;
	
	Audio503494TrackInfoCallback(Audio503494 audio503494, AudioItem audioitem) {
		owner = audio503494;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blanked so nothing
		// carries over from an earlier track.
		if(trackInfo != null) {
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
