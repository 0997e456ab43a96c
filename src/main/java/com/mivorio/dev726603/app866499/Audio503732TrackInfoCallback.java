package com.mivorio.dev726603.app866499;

final class Audio503732TrackInfoCallback implements TrackInfoCallback {

	final Audio503732 this$0;
	final AudioItem val$item;

	Audio503732TrackInfoCallback(Audio503732 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		// The finished lookup is dropped first, as the screen's showTrackInfo does.
		this$0.pendingTask = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
