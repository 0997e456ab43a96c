/*
 * Receives loaded track info for an item, fills the owner's track-info fields from it and from the
 * item, clears the pending item, then replaces dialog 3 with dialog 2, as ShowTrackInfoRunnable
 * does without metadata.
 */
package com.mivorio.dev726603.app866499;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio503704 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio503704 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// The finished metadata task is dropped while track info is shown.
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
