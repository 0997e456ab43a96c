package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503508ToastRunnable implements Runnable {
	final Audio503508 owner;
	
	Audio503508ToastRunnable(final Audio503508 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed and a toast is shown instead of the track info dialog.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
