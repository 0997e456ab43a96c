/*
 * Opens the track info dialog for an item when no fetched metadata is used. It closes dialog 3,
 * clears the running task and the pending item, and fills title and description from the item.
 * Artist, album, year and Shoutcast are left empty, the scroll is reset, and dialog 2 is opened.
 */
package com.mivorio.dev726603.app866499;

final class Audio502405ShowInfoRunnable implements Runnable {
    final Audio502405 owner;
    final AudioItem item;
    Audio502405ShowInfoRunnable(Audio502405 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        Audio502405ShowInfoRunnable.this.owner.removeDialog(3);
        Audio502405ShowInfoRunnable.this.owner.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, unlike in the track info
        // callback.
        Audio502405ShowInfoRunnable.this.owner.pendingTrackItem = null;
        Audio502405ShowInfoRunnable.this.owner.trackInfoTitle = Audio502405ShowInfoRunnable.this.item.title;
        // These fields live on the owner and are shared with the other callbacks, so they are
        // blanked here to keep values from an earlier item from being shown.
        Audio502405ShowInfoRunnable.this.owner.trackInfoArtist = "";
        Audio502405ShowInfoRunnable.this.owner.trackInfoAlbum = "";
        Audio502405ShowInfoRunnable.this.owner.trackInfoYear = "";
        Audio502405ShowInfoRunnable.this.owner.trackInfoShoutcast = "";
        Audio502405ShowInfoRunnable.this.owner.trackInfoDescription = Audio502405ShowInfoRunnable.this.item.description;
        Audio502405ShowInfoRunnable.this.owner.trackInfoScrollY = 0;
        Audio502405ShowInfoRunnable.this.owner.showingTrackInfo = true;
        Audio502405ShowInfoRunnable.this.owner.showDialog(2);
    }
}
