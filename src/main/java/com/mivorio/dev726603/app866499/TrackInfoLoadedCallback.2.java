/*
 * Receives a TrackInfo result for one AudioItem and shows it on the owning Audio503766: it closes
 * dialog 3, stops the blink, fills the owner's track info fields from the item and the result,
 * refreshes the adapter and opens dialog 2.
 */
package com.mivorio.dev726603.app866499;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio503766 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio503766 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopBlink();
        owner.trackInfoTitle = item.title;
        // A null result means there is no metadata; blank strings stop the dialog from showing the
        // artist, album or year left by an earlier track.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, because this path only fills in TrackInfo
        // data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.startRefreshAnimation();
        owner.showingTrackInfo = true;
        owner.refreshAdapter();
        owner.showDialog(2);
    }
}
