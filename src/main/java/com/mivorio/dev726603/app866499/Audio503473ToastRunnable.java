/*
 * Closes dialog 3 and shows a long toast saying track info could not be got, with the owning
 * activity as context.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503473ToastRunnable implements Runnable {
    final Audio503473 owner;
    Audio503473ToastRunnable(Audio503473 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Audio503473ToastRunnable.this.owner.removeDialog(3);
        Toast.makeText(Audio503473ToastRunnable.this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
