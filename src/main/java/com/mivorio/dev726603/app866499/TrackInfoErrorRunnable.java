/*
 * Closes dialog 3 on the owner, then shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio503478 owner;

    TrackInfoErrorRunnable(Audio503478 owner) {
        this.owner = owner;
    }

   @Override
   public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
