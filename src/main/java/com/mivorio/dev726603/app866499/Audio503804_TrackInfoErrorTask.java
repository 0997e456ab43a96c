/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * retrieved, leaving the request fields unchanged.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503804_TrackInfoErrorTask
  implements Runnable
{
  final Audio503804 audio;

  Audio503804_TrackInfoErrorTask(Audio503804 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
