/*
 * Takes a track-info lookup result for one AudioItem and fills the Audio503807 track-info fields,
 * then opens dialog 2 after removing dialog 3. The title and description always come from the
 * item. Only artist, album and year come from the lookup result.
 */
package com.mivorio.dev726603.app866499;

final class Audio503807TrackInfoCallback implements TrackInfoCallback {
    Audio503807TrackInfoCallback(final Audio503807 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the info display. Artist, album and year are blanked rather
        // than left over from a previous track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast text is cleared on this path whether or not trackInfo is null.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position goes back to zero for the new content.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
    
    final Audio503807 audio;
    private final AudioItem item;
}
