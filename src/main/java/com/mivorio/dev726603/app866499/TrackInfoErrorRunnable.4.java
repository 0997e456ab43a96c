package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  TrackInfoErrorRunnable(Audio503809 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed so it does not stay open behind the error toast.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio503809 audio;
}
