/*
 * Closes dialog 3 on the given Audio503835 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503835ToastRunnable
  implements Runnable
{
  /**
   * Also serves as the Context for the toast.
   */
  final Audio503835 audio;

  Audio503835ToastRunnable(Audio503835 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Closes dialog 3 first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
