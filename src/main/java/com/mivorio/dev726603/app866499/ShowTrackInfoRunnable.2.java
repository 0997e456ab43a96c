/*
 * Shows the item's title and description without fetched metadata: closes dialog 3, stops and
 * releases the track-info task, and clears the other fields.
 */
package com.mivorio.dev726603.app866499;

final class ShowTrackInfoRunnable
  implements Runnable
{
  ShowTrackInfoRunnable(Audio503809 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.cancelTrackInfoTask();
    this.audio.releaseTrackInfoTask();
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    // The view is refreshed with the cleared fields before the flag is set and dialog 2 opens.
    this.audio.refreshTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }

  final Audio503809 audio;
  final AudioItem item;
}
