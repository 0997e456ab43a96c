/*
 * Shows dialog 2 with only the item's title and description: it closes dialog 3, clears the
 * pending track and lookup task, and blanks the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev726603.app866499;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio503478 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio503478 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so that dialog 2 opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
