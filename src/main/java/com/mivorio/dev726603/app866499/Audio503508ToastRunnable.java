package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503508ToastRunnable implements Runnable {
	final Audio503508 this$0;
	
	Audio503508ToastRunnable(final Audio503508 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed and a toast is shown instead of the track info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
