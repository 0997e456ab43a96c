package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503490ToastRunnable implements Runnable
{
  Audio503490ToastRunnable(Audio503490 activity)
  {
    this.this$0 = activity;
  }
  
  final Audio503490 this$0;
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Closes dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
