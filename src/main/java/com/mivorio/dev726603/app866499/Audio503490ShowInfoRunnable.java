package com.mivorio.dev726603.app866499;

final class Audio503490ShowInfoRunnable implements Runnable
{
  Audio503490ShowInfoRunnable(Audio503490 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  final Audio503490 this$0;
  final AudioItem val$a;
  
  @Override
  public final void run()
  {
    // This fills dialog 2 from the item alone. Artist, album, year and shoutcast are emptied so
    // earlier track data is not shown.
    this$0.removeDialog(3);
    this$0.metadataTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = this.val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
