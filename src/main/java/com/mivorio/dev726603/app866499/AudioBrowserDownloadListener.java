package com.mivorio.dev726603.app866499;

/** Passes a ready item on to the audio browser and keeps the status
	 * message of a failed request.
	 */
	final class AudioBrowserDownloadListener implements MetadataFetchTask.DownloadCallback {
		final Audio503752 audioBrowser;
		final AudioItem item;

		AudioBrowserDownloadListener(Audio503752 audioBrowser, AudioItem item) {
			this.audioBrowser=audioBrowser;
			this.item=item;
		}

		@Override
		public final void onShoutcastInfo(ShoutcastInfo result) {
			Audio503752.showTrackInfo(audioBrowser, item, result);
		}

		@Override
		public final void onError(String statusMessage, int code) {
			// Only these two codes keep the message; any other code leaves errorMessage unchanged.
			if (code==-3 ||
					code==-1) {
				audioBrowser.errorMessage=statusMessage;
			}
		}
	}
