/*
 * Shows looked-up track info for one item. It closes dialog 3 and clears the running task, then
 * copies title and description from the item and artist, album and year from the result. It then
 * resets the scroll, marks the info as showing, clears the pending item and opens dialog 2.
 */
package com.mivorio.dev726603.app866499;

final class Audio502405TrackInfoCallback implements TrackInfoCallback {
    final Audio502405 owner;
    final AudioItem item;
    Audio502405TrackInfoCallback(Audio502405 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onTrackInfo(TrackInfo trackInfo) {
        Audio502405TrackInfoCallback.this.owner.removeDialog(3);
        Audio502405TrackInfoCallback.this.owner.trackInfoTask = null;
        Audio502405TrackInfoCallback.this.owner.trackInfoTitle = Audio502405TrackInfoCallback.this.item.title;
        // A null result still opens the dialog; artist, album and year are then empty strings, so
        // only the item's own title and description carry data.
        if (trackInfo != null) {
            Audio502405TrackInfoCallback.this.owner.trackInfoArtist = trackInfo.artist;
            Audio502405TrackInfoCallback.this.owner.trackInfoAlbum = trackInfo.album;
            Audio502405TrackInfoCallback.this.owner.trackInfoYear = trackInfo.year;
        } else {
            Audio502405TrackInfoCallback.this.owner.trackInfoArtist = "";
            Audio502405TrackInfoCallback.this.owner.trackInfoAlbum = "";
            Audio502405TrackInfoCallback.this.owner.trackInfoYear = "";
        }
        // This callback never fills the Shoutcast field; it is always blanked here.
        Audio502405TrackInfoCallback.this.owner.trackInfoShoutcast = "";
        Audio502405TrackInfoCallback.this.owner.trackInfoDescription = Audio502405TrackInfoCallback.this.item.description;
        Audio502405TrackInfoCallback.this.owner.trackInfoScrollY = 0;
        Audio502405TrackInfoCallback.this.owner.showingTrackInfo = true;
        Audio502405TrackInfoCallback.this.owner.pendingTrackItem = null;
        // The scroll position and the showing flag are set before the dialog opens.
        Audio502405TrackInfoCallback.this.owner.showDialog(2);
    }
}
