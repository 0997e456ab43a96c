package com.mivorio.dev726603.app866499;

/**
 * Passes Shoutcast info download results for one item to the screen. For codes -3 and -1 it keeps
 * the response text in lastBadHtml; other failures are ignored.
 */
final class ShoutcastDownloadListener
  implements MetadataFetchTask.DownloadCallback
{
  ShoutcastDownloadListener(Audio503809 paramAudio503809, AudioItem paramAudioItem)
  {
    this.audio = paramAudio503809;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
  {
    this.audio.showTrackInfo(this.item, paramShoutcastInfo);
  }

  final Audio503809 audio;
  final AudioItem item;
}
