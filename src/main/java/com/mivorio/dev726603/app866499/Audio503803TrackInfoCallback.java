package com.mivorio.dev726603.app866499;

final class Audio503803TrackInfoCallback implements TrackInfoCallback {
    final Audio503803 this$0;
    final AudioItem val$audioItem;

    Audio503803TrackInfoCallback(final Audio503803 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens, so both never show at once.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackTitle = this.val$audioItem.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog is built with track info marked as showing.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
