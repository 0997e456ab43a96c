/*
 * Runnable used when no metadata is available. It dismisses dialog 3, clears the pending request
 * fields, fills the track-info fields from the item's title and description with the rest blank,
 * and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev726603.app866499;

final class Audio503804_EmptyTrackInfoTask
  implements Runnable
{
  final Audio503804 audio;
  final AudioItem item;

  Audio503804_EmptyTrackInfoTask(Audio503804 audio, AudioItem audioItem)
  {
    this.audio = audio; this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.gettingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
