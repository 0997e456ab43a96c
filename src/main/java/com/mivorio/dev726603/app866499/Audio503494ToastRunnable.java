/*
 * Replaces the owner's dialog 3 with a long toast saying track info is unavailable.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503494ToastRunnable implements Runnable {
	final Audio503494 owner;

	 Audio503494ToastRunnable(Audio503494 audio503494) {
		 owner = audio503494;
	 }

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner activity doubles as the toast context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
