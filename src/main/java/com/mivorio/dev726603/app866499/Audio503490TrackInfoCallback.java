package com.mivorio.dev726603.app866499;

final class Audio503490TrackInfoCallback implements TrackInfoCallback {
	Audio503490TrackInfoCallback(Audio503490 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$a = item;
	}
	
	final Audio503490 this$0;
	final AudioItem val$a;
	
	@Override
	public final void onTrackInfo(TrackInfo videoInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.trackInfoTitle = val$a.title;
		// A null videoInfo blanks artist, album and year, so dialog 2 does not show the previous
		// track's values.
		if (videoInfo != null) {
			this$0.trackInfoArtist = videoInfo.artist;
			this$0.trackInfoAlbum = videoInfo.album;
			this$0.trackInfoYear = videoInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
