package com.mivorio.dev726603.app866499;

final class ShowTrackInfoCallback
  implements TrackInfoCallback
{
  ShowTrackInfoCallback(Audio503809 paramAudio503809, AudioItem paramAudioItem)
  {
    this.audio = paramAudio503809;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.metadataTask = null;
    this.audio.trackTitle = this.item.title;
    // Missing track info still opens dialog 2, with artist, album and year blanked so values from
    // an earlier track never show.
    if (paramTrackInfo != null)
    {
      this.audio.trackArtist = paramTrackInfo.artist;
      this.audio.trackAlbum = paramTrackInfo.album;
      this.audio.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    // A plain track never shows Shoutcast text.
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }

  final Audio503809 audio;
  final AudioItem item;
}
