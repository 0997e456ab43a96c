/*
 * Closes dialog 3, drops the owner's metadata task and pending item, and shows dialog 2 filled
 * from the item's title and description alone.
 */
package com.mivorio.dev726603.app866499;

final class Audio503803ShowInfoRunnable implements Runnable {
    final Audio503803 owner;
    final AudioItem item;

    Audio503803ShowInfoRunnable(final Audio503803 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.pendingItem = null;
        this.owner.trackTitle = this.item.title;
        // Blanked, not left alone, so fields from an earlier track never show beside this one.
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
