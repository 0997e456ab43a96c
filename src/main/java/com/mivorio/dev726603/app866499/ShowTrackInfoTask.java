/*
 * Shows the track info dialog from the item's own title and description, with artist, album, year
 * and shoutcast fields emptied. It closes dialog 3, drops the owner's pending metadata request and
 * resets the scroll before opening dialog 2.
 */
package com.mivorio.dev726603.app866499;

final class ShowTrackInfoTask implements Runnable {

    final Audio503838 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio503838 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

}
