package com.mivorio.dev726603.app866499;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio503478 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio503478 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The finished lookup is dropped before the fields are filled. A null info leaves artist,
     * album and year as empty strings rather than null. The shoutcast field is always blank here.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
