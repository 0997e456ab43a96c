package com.mivorio.dev726603.app866499;

final class Audio503770TrackInfoCallback implements TrackInfoCallback {
    final Audio503770 audio;

    final AudioItem item;

    Audio503770TrackInfoCallback(Audio503770 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
		
audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows dialog 2, with empty artist, album and year; the title and
        // description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
			
audio.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        audio.showingTrackInfo = true;
			
audio.pendingItem = null;
        audio.showDialog(2);
    }
}
