package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class Audio503494ToastRunnable implements Runnable {
	final Audio503494 this$0;

	 Audio503494ToastRunnable(Audio503494 audio503494) {
		 this$0 = audio503494;
	 }

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
