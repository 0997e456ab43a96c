/*
 * Shows track info for an item without fetched details: it drops the metadata task and pending
 * item, fills title and description from the item, blanks the rest, resets scrolling and opens
 * dialog 2.
 */
package com.mivorio.dev726603.app866499;

final class Audio503768ShowInfoRunnable
implements Runnable {
    final Audio503768 audio;
    final AudioItem track;

    Audio503768ShowInfoRunnable(Audio503768 audio, AudioItem audioItem) {
        this.audio = audio;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        // Here the pending item is cleared before the fields are filled.
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.track.title;
        // Artist, album, year and shoutcast are blanked so that values from an earlier track are
        // not shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.track.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
