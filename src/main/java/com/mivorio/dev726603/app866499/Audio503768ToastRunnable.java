/*
 * Runnable that uses a long toast on the audio object to tell the user that track info could not
 * be fetched.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503768ToastRunnable
implements Runnable {
    final Audio503768 audio;

    Audio503768ToastRunnable(Audio503768 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
