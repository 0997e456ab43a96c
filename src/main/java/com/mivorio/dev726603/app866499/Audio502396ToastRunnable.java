/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving the owner's other state as it is.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio502396ToastRunnable implements Runnable {
    Audio502396ToastRunnable(Audio502396 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private Audio502396 owner;
}
