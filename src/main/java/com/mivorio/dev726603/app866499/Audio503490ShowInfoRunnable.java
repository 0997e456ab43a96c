/*
 * Runnable that closes dialog 3, clears the owner's fetch task and pending item, and shows dialog
 * 2 with only the item's title and description, blanking artist, album, year and Shoutcast.
 */
package com.mivorio.dev726603.app866499;

final class Audio503490ShowInfoRunnable implements Runnable
{
  Audio503490ShowInfoRunnable(Audio503490 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }
  
  final Audio503490 owner;
  final AudioItem item;
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.metadataTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
