/*
 * Metadata fetch callback that passes Shoutcast info to showTrackInfo along with the item. On
 * error codes -3 or -1 it only keeps the returned HTML in lastBadHtml, and other error codes are
 * ignored.
 */
package com.mivorio.dev726603.app866499;

final class Audio503804_ShowTrackInfoCallback implements MetadataFetchTask.DownloadCallback
{
  final Audio503804 audio;
  final AudioItem item;

  Audio503804_ShowTrackInfoCallback(Audio503804 audio, AudioItem audioItem)
  {
    this.audio = audio; this.item = audioItem;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }
}
