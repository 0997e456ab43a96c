package com.mivorio.dev726603.app866499;

final class Audio503770$17 implements TrackInfoListener {
    final Audio503770 audio;

    final AudioItem item;

    Audio503770$17(Audio503770 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
		
Audio503770.access$4500(audio);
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
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
			
Audio503770.access$4300(audio);
        // Set before dialog 2 is shown.
        audio.trackInfoChanged = true;
			
Audio503770.access$4700(audio);
        audio.showDialog(2);
    }
}
