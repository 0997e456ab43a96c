package com.mivorio.dev726603.app866499;

final class Audio503508TrackInfoCallback implements TrackInfoCallback {

	final Audio503508 this$0;
	final AudioItem val$audioItem;
	
	Audio503508TrackInfoCallback(
			final Audio503508 $this, final AudioItem val$audioItem) {
		this.this$0 = $this;
		this.val$audioItem = val$audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and old state cleared before filling fields, so nothing from a
		// previous item shows in dialog 2.
		this.this$0.removeDialog(3);
		this.this$0.metadataLoader = null;
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			// Show the fact that no track info found
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}
}
