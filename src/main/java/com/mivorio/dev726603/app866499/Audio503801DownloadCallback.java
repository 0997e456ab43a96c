package com.mivorio.dev726603.app866499;

/**
 * Forwards download results for one audio item to its owner.
 */
final class Audio503801DownloadCallback implements MetadataFetchTask.DownloadCallback {

	final Audio503801 owner;
	final AudioItem audioItem;

	Audio503801DownloadCallback(final Audio503801 owner, final AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.owner.showTrackInfo(this.audioItem, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML in owner.lastBadHtml. Other errors are
		// dropped.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
