package com.mivorio.dev726603.app866499;

	final class Audio503773TrackInfoCallback implements TrackInfoCallback {
		final Audio503773 this$0;
		final AudioItem item;
		Audio503773TrackInfoCallback(Audio503773 audio, AudioItem i) {
			super();
			this$0 = audio;
			item = i;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			this$0.trackInfoTitle = item.title;
			// A null trackInfo still shows the dialog, with artist, album and year blanked so
			// values from the previous item do not carry over.
			if (trackInfo != null) {
				this$0.trackInfoArtist = trackInfo.artist;
				this$0.trackInfoAlbum = trackInfo.album;
				this$0.trackInfoYear = trackInfo.year;
			}
			else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.pendingTrackInfoItem = null;
			this$0.showDialog(2);
		}
	}
