package com.mivorio.dev726603.app866499;

final class Audio503770ShowInfoRunnable implements Runnable {
    final Audio503770 audio;

    final AudioItem item;

    Audio503770ShowInfoRunnable(Audio503770 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
		
audio.metadataTask = null;
			
audio.pendingItem = null;
        // Same fields as the track info callback, but only the title and description come from the
        // item; every other field is emptied.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
			
audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
