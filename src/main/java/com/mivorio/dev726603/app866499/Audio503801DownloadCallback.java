package com.mivorio.dev726603.app866499;

/**
 * Forwards download results for one audio item to its owner.
 */
final class Audio503801DownloadCallback implements MetadataFetchTask.DownloadCallback {

	final Audio503801 owner;
	final AudioItem audioItem;

	Audio503801DownloadCallback(final Audio503801 contextWrapper, final AudioItem audioItem) {
		this.owner = contextWrapper;
		this.audioItem = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo downloadResult) {
		this.owner.showTrackInfo(this.audioItem, downloadResult);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only codes -3 and -1 keep the returned HTML in owner.lastBadHtml. Other errors are
		// dropped.
		if (statusCode == -3 || statusCode == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
