package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503801ToastRunnable implements Runnable {

	final Audio503801 owner;

	Audio503801ToastRunnable(final Audio503801 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then shows a long toast saying track info is unavailable.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
