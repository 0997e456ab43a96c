package com.mivorio.dev726603.app866499;

final class Audio502396TrackInfoCallback implements TrackInfoCallback {
    final Audio502396 this$0;
    final AudioItem item;

    Audio502396TrackInfoCallback(Audio502396 paramAudio502396, AudioItem paramAudioItem) {
        this$0 = paramAudio502396;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoTitle = item.title;
        // A null result still opens the track-info dialog, with title and description from the
        // item and empty artist, album and year.
        if (paramTrackInfo != null) {
            this$0.trackInfoArtist = paramTrackInfo.artist;
            this$0.trackInfoAlbum = paramTrackInfo.album;
            this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // All track-info fields are set before dialog 2 is shown, so the dialog reads complete
        // values.
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
