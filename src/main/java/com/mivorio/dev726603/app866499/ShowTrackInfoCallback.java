/*
 * When track info arrives, closes dialog 3, fills the audio's track fields from the item and the
 * info, and then shows dialog 2 with the scroll position reset.
 */
package com.mivorio.dev726603.app866499;

final class ShowTrackInfoCallback
  implements TrackInfoCallback
{
  ShowTrackInfoCallback(Audio503809 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    // The metadata task is cleared because it has delivered its result.
    this.audio.metadataTask = null;
    this.audio.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // pendingItem is cleared because this item's info is now being shown.
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }

  final Audio503809 audio;
  final AudioItem item;
}
