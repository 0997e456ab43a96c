package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503732ToastRunnable implements Runnable {

	final Audio503732 this$0;

	Audio503732ToastRunnable(Audio503732 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		 
		// The activity is used as the Toast context, and the message stays up for the long
		// duration.
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
