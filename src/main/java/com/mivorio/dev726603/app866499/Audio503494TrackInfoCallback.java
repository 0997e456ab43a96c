package com.mivorio.dev726603.app866499;

final class Audio503494TrackInfoCallback implements TrackInfoCallback {
	final Audio503494 this$0;
	final AudioItem item2;
	
	Audio503494TrackInfoCallback(Audio503494 audio503494, AudioItem audioitem) {
		this$0 = audio503494;
		item2 = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.trackInfoTitle = item2.title;
		// A null trackinfo still shows the dialog, with artist, album and year blanked so nothing
		// carries over from an earlier track.
		if(trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item2.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
