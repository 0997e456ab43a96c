/*
 * Fills the owner's track info fields from the item and the fetched TrackInfo, then shows dialog
 * 2. Dialog 3 is closed and the shoutcast runnables are cleared first. The dialog is refreshed,
 * and the request reset, before it is shown.
 */
package com.mivorio.dev726603.app866499;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio503838 owner;
    final AudioItem item;

    TrackInfoLoadedCallback (Audio503838 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoShoutcastRunnables();
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, as ShowTrackInfoTask does.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoDialog();
        this.owner.trackInfoShowing = true;
        this.owner.resetTrackInfoRequest();
        this.owner.showDialog(2);
    }

}
