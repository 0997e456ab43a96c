/*
 * Callback that receives the fetched TrackInfo for an item, closes dialog 3, clears the owner's
 * fetch task, and loads the owner's track-info fields before showing dialog 2.
 */
package com.mivorio.dev726603.app866499;

final class Audio503490TrackInfoCallback implements TrackInfoCallback {
	Audio503490TrackInfoCallback(Audio503490 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}
	
	final Audio503490 owner;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so dialog 2 does not show the previous
		// track's values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked here, since this path carries only a TrackInfo.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
