/*
 * Closes dialog 3, clears the info task and pending item, and shows dialog 2 with just the item's
 * title and description.
 */
package com.mivorio.dev726603.app866499;

final class Audio503835ShowInfoRunnable
  implements Runnable
{
  final Audio503835 audio;
  final AudioItem item;

  Audio503835ShowInfoRunnable(Audio503835 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.pendingItem = null;
    audio.trackInfoTitle = item.title;
    // Blanked so that details of a previously shown track cannot carry over.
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
