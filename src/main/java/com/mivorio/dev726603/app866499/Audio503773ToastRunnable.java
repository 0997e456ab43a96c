package com.mivorio.dev726603.app866499;

import android.widget.Toast;

	final class Audio503773ToastRunnable implements Runnable {
		final Audio503773 owner;
		Audio503773ToastRunnable(Audio503773 owner) {
			super();
			this.owner = owner;
		}
		@Override
		public final void run() {
			// Dismisses the same dialog as the other callbacks but shows a toast instead of the
			// info dialog.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
