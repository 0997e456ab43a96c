/*
 * Callback that takes the fetched TrackInfo for an item, copies it with the item's title and
 * description into the owner's track-info fields, and then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev726603.app866499;

final class Audio502396TrackInfoCallback implements TrackInfoCallback {
    final Audio502396 owner;
    final AudioItem item;

    Audio502396TrackInfoCallback(Audio502396 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of keeping an earlier track's
        // values, and dialog 2 is still shown.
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
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
