/*
 * Closes the owner's dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503490ToastRunnable implements Runnable
{
  Audio503490ToastRunnable(Audio503490 activity)
  {
    this.owner = activity;
  }
  
  /**
   * Also serves as the toast's context.
   */
  final Audio503490 owner;
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Closes dialog 3 first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
