package com.mivorio.dev726603.app866499;

	final class Audio503773TrackInfoCallback implements TrackInfoCallback {
		final Audio503773 owner;
		final AudioItem item;
		Audio503773TrackInfoCallback(Audio503773 owner, AudioItem item) {
			super();
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;
			// A null trackInfo still shows the dialog, with artist, album and year blanked so
			// values from the previous item do not carry over.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.pendingTrackInfoItem = null;
			owner.showDialog(2);
		}
	}
