/*
 * Handles a fetched TrackInfo for one item: closes dialog 3 and clears the info task and pending
 * item. It then shows dialog 2 with the item's title and description plus the result's artist,
 * album and year.
 */
package com.mivorio.dev726603.app866499;

final class Audio503835TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio503835 audio;
  final AudioItem item;

  Audio503835TrackInfoCallback(Audio503835 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.trackInfoTitle = item.title;
    // On null, dialog 2 still opens, with those three fields empty.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    audio.showDialog(2);
  }
}
