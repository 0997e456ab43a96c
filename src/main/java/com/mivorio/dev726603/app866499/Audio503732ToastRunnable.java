package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503732ToastRunnable implements Runnable {

	final Audio503732 owner;

	Audio503732ToastRunnable(Audio503732 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		 
		// The activity is used as the Toast context, and the message stays up for the long
		// duration.
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
