/*
 * Closes dialog 3 on the Audio503807, then shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503807ToastRunnable implements Runnable {
    Audio503807ToastRunnable(final Audio503807 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio503807 audio;
}
