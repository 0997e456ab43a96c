package com.mivorio.dev726603.app866499;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio503704 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio503704 audio, AudioItem i) {
		owner = audio;
		item = i;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.refreshMetadataTimer();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the track info, with artist, album and year blank.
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
		owner.showTrackInfo();
		owner.showingTrackInfo = true;
		// The metadata download timer is stopped while track info is shown.
		owner.stopMetadataDownloadTimer();
		owner.showDialog(2);
	}
}
