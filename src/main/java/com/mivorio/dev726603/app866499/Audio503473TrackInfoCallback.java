/*
 * Shows looked-up track info for one item. It closes dialog 3 and clears the metadata loader, then
 * copies title and description from the item and artist, album and year from the result. It then
 * resets the scroll, marks the info as showing, clears the pending item and opens dialog 2.
 */
package com.mivorio.dev726603.app866499;

final class Audio503473TrackInfoCallback implements TrackInfoCallback {
    final Audio503473 owner;
    final AudioItem item;
    Audio503473TrackInfoCallback(Audio503473 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        Audio503473TrackInfoCallback.this.owner.removeDialog(3);
        Audio503473TrackInfoCallback.this.owner.metadataLoader = null;
        Audio503473TrackInfoCallback.this.owner.infoTitle = Audio503473TrackInfoCallback.this.item.title;
        // A null result still opens the dialog; artist, album and year are then empty strings, so
        // only the item's title and description carry data.
        if (trackInfo != null) {
            Audio503473TrackInfoCallback.this.owner.infoArtist = trackInfo.artist;
            Audio503473TrackInfoCallback.this.owner.infoAlbum = trackInfo.album;
            Audio503473TrackInfoCallback.this.owner.infoYear = trackInfo.year;
        } else {
            Audio503473TrackInfoCallback.this.owner.infoArtist = "";
            Audio503473TrackInfoCallback.this.owner.infoAlbum = "";
            Audio503473TrackInfoCallback.this.owner.infoYear = "";
        }
        // This callback never fills the Shoutcast field; it is always blanked here.
        Audio503473TrackInfoCallback.this.owner.infoShoutcast = "";
        Audio503473TrackInfoCallback.this.owner.infoDescription = Audio503473TrackInfoCallback.this.item.description;
        Audio503473TrackInfoCallback.this.owner.trackInfoScrollY = 0;
        Audio503473TrackInfoCallback.this.owner.showingTrackInfo = true;
        Audio503473TrackInfoCallback.this.owner.pendingItem = null;
        // The scroll position and the showing flag are set before the dialog opens.
        Audio503473TrackInfoCallback.this.owner.showDialog(2);
    }
}
