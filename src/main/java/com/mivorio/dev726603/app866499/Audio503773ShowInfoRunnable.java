package com.mivorio.dev726603.app866499;

	final class Audio503773ShowInfoRunnable implements Runnable {
		final Audio503773 this$0;
		final AudioItem item;
		Audio503773ShowInfoRunnable(Audio503773 audio, AudioItem i) {
			super();
			this$0 = audio;
			item = i;
		}
		@Override
		public final void run() {
			// Shows the same dialog as onTrackInfo with only the item's title and
			// description. Here the pending item is cleared before the fields are filled, not after.
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			this$0.pendingTrackInfoItem = null;
			this$0.trackInfoTitle = item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
