/*
 * Receives fetched track info for one item and shows it in dialog 2. It clears the metadata task
 * and the pending item. Artist, album and year come from the result, and title and description
 * come from the item.
 */
package com.mivorio.dev726603.app866499;

final class Audio503768TrackInfoCallback
implements TrackInfoCallback {
    final Audio503768 audio;
    final AudioItem track;

    Audio503768TrackInfoCallback(Audio503768 audio, AudioItem audioItem) {
        this.audio = audio;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens. Every field is refilled, so nothing from an
        // earlier track is left.
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.track.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.track.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
