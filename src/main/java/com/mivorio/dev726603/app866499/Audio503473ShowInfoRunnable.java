/*
 * Opens the track info dialog for an item when no fetched metadata is used. It closes dialog 3,
 * clears the metadata loader and the pending item, and fills title and description from the item.
 * Artist, album, year and Shoutcast are left empty, the scroll is reset, and dialog 2 is opened.
 */
package com.mivorio.dev726603.app866499;

final class Audio503473ShowInfoRunnable implements Runnable {
    final Audio503473 owner;
    final AudioItem item;
    Audio503473ShowInfoRunnable(Audio503473 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        Audio503473ShowInfoRunnable.this.owner.removeDialog(3);
        Audio503473ShowInfoRunnable.this.owner.metadataLoader = null;
        // Here the pending item is cleared before the fields are filled, unlike in the track info
        // callback.
        Audio503473ShowInfoRunnable.this.owner.pendingItem = null;
        Audio503473ShowInfoRunnable.this.owner.infoTitle = Audio503473ShowInfoRunnable.this.item.title;
        // These owner fields are shared with the other callbacks, so they are blanked here to keep
        // values from an earlier item from being shown.
        Audio503473ShowInfoRunnable.this.owner.infoArtist = "";
        Audio503473ShowInfoRunnable.this.owner.infoAlbum = "";
        Audio503473ShowInfoRunnable.this.owner.infoYear = "";
        Audio503473ShowInfoRunnable.this.owner.infoShoutcast = "";
        Audio503473ShowInfoRunnable.this.owner.infoDescription = Audio503473ShowInfoRunnable.this.item.description;
        Audio503473ShowInfoRunnable.this.owner.trackInfoScrollY = 0;
        Audio503473ShowInfoRunnable.this.owner.showingTrackInfo = true;
        Audio503473ShowInfoRunnable.this.owner.showDialog(2);
    }
}
