package com.mivorio.dev726603.app866499;

	final class Audio503773DownloadCallback implements MetadataFetchTask.DownloadCallback {
		final Audio503773 this$0;
		final AudioItem item;
		Audio503773DownloadCallback(Audio503773 audio, AudioItem i) {
			super();
			this$0 = audio;
			item = i;
		}
		@Override
		public final void onShoutcastInfo(ShoutcastInfo result) {
			this$0.showTrackInfo(item, result);
		}
		@Override
		public final void onError(String html, int errorMessage) {
			// Only codes -3 and -1 keep the returned HTML. Other errors are ignored here.
			if (errorMessage == -3 || errorMessage == -1) this$0.lastBadHtml = html;
		}
	}
