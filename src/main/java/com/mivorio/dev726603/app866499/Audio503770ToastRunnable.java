package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503770ToastRunnable implements Runnable {
    final Audio503770 audio;

    Audio503770ToastRunnable(Audio503770 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
