package com.mivorio.dev726603.app866499;

final class Audio503803ShowInfoRunnable implements Runnable {
    final Audio503803 this$0;
    final AudioItem val$audioItem;

    Audio503803ShowInfoRunnable(final Audio503803 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    /**
     * Opens the same info dialog as a successful lookup, but with artist, album and year blank.
     * Only the item's own title and description are shown.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$audioItem.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
