/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. Toast needs a
 * Looper thread, so this must run on the UI thread.
 */
package com.mivorio.dev726603.app866499;

import android.widget.Toast;

final class AudioBrowserErrorRunnable implements Runnable {
		final Audio503752 audioBrowser;

		AudioBrowserErrorRunnable(Audio503752 audioBrowser) {
			this.audioBrowser=audioBrowser;
		}

		@Override
		public final void run() {
			audioBrowser.removeDialog(3);
			Toast.makeText(audioBrowser, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
