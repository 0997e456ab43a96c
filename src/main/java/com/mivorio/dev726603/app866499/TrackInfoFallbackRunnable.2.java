/*
 * Shows track info for one AudioItem using only the item's own data: it closes dialog 3, stops the
 * blink, fills the owner's fields with the item's title and description, blanks the rest, then
 * opens dialog 2.
 */
package com.mivorio.dev726603.app866499;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Audio503766 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio503766 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlink();
        owner.refreshAdapter();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.startRefreshAnimation();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
