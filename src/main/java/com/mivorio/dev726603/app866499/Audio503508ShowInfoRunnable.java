package com.mivorio.dev726603.app866499;

final class Audio503508ShowInfoRunnable implements Runnable {

	final Audio503508 this$0;
	final AudioItem val$audioItem;
	
	Audio503508ShowInfoRunnable(
			final Audio503508 $this, final AudioItem val$audioItem) {
		this.this$0 = $this;
		this.val$audioItem = val$audioItem;
	}
	
	@Override
	public final void run() {
		// This shows dialog 2 with the item's title and description and empty metadata, as when no
		// track info is found.
		this.this$0.removeDialog(3);
		this.this$0.metadataLoader = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
