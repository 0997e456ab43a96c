package com.mivorio.dev726603.app866499;

	final class Audio503773DownloadCallback implements MetadataFetchTask.DownloadCallback {
		final Audio503773 owner;
		final AudioItem item;
		Audio503773DownloadCallback(Audio503773 owner, AudioItem item) {
			super();
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void onShoutcastInfo(ShoutcastInfo info) {
			owner.showTrackInfo(item, info);
		}
		@Override
		public final void onError(String html, int code) {
			// Only codes -3 and -1 keep the returned HTML. Other errors are ignored here.
			if (code == -3 || code == -1) owner.lastBadHtml = html;
		}
	}
