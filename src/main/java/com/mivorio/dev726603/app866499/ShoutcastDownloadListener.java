/*
 * Receives the results of a metadata download for one item and hands Shoutcast info to the
 * Audio503809 instance to show.
 */
package com.mivorio.dev726603.app866499;

final class ShoutcastDownloadListener
  implements MetadataFetchTask.DownloadCallback
{
  ShoutcastDownloadListener(Audio503809 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML on audio; all other error codes are ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  final Audio503809 audio;
  final AudioItem item;
}
