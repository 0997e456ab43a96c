/*
 * Passes one item's fetch results to the Audio503835: shoutcast info goes to onTrackInfoLoaded.
 */
package com.mivorio.dev726603.app866499;

final class Audio503835DownloadCallback
  implements MetadataFetchTask.DownloadCallback
{
  final Audio503835 audio;
  final AudioItem item;

  Audio503835DownloadCallback(Audio503835 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    audio.onTrackInfoLoaded(item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 save the html to lastBadHtml; others are ignored.
    if ((code == -3) || (code == -1))
      audio.lastBadHtml = html;
  }
}
