/*
 * Receives a fetched TrackInfo for one item, closes dialog 3, and clears the owner's metadata task
 * and pending item. It then shows dialog 2 with the item's title and description plus the result's
 * artist, album and year.
 */
package com.mivorio.dev726603.app866499;

final class Audio503803TrackInfoCallback implements TrackInfoCallback {
    final Audio503803 owner;
    final AudioItem item;

    Audio503803TrackInfoCallback(final Audio503803 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.trackTitle = this.item.title;
        // A null result still opens dialog 2, with those three fields blank instead of stale.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
