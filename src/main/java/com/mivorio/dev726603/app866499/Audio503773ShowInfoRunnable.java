package com.mivorio.dev726603.app866499;

	final class Audio503773ShowInfoRunnable implements Runnable {
		final Audio503773 owner;
		final AudioItem item;
		Audio503773ShowInfoRunnable(Audio503773 owner, AudioItem item) {
			super();
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void run() {
			// Shows the same dialog as onTrackInfo with only the item's title and
			// description. Here the pending item is cleared before the fields are filled, not after.
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.pendingTrackInfoItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
