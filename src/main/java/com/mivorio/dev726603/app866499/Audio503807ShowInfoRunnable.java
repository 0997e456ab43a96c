/*
 * Fallback that opens info dialog 2 for one AudioItem using only its own title and description. It
 * clears the pending lookup state and blanks the other track fields first.
 */
package com.mivorio.dev726603.app866499;

final class Audio503807ShowInfoRunnable implements Runnable {
    Audio503807ShowInfoRunnable(final Audio503807 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Both the task and the pending item are dropped before the fields are filled.
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), matching the success callback.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
    final Audio503807 audio;
    private final AudioItem item;
}
