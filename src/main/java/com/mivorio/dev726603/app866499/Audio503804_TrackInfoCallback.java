/*
 * Dismisses dialog 3, clears trackInfoTask and gettingTrackItem, fills the track-info fields from
 * the TrackInfo result plus the item's title and description, resets the scroll and opens dialog
 * 2.
 */
package com.mivorio.dev726603.app866499;

final class Audio503804_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio503804 audio;
  final AudioItem item;

  Audio503804_TrackInfoCallback(Audio503804 audio, AudioItem audioItem)
  {
    this.audio = audio; this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.gettingTrackItem = null;
    this.audio.showDialog(2);
  }
}
