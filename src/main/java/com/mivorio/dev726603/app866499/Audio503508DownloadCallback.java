package com.mivorio.dev726603.app866499;

final class Audio503508DownloadCallback implements MetadataFetchTask.DownloadCallback {
	final Audio503508 this$0;
	final AudioItem val$audioItem;
	
	Audio503508DownloadCallback(
			final Audio503508 this$0, final AudioItem val$audioItem) {
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		this.this$0.onTrackInfoLoaded(this.val$audioItem, shoutcastInfo);
	}
	
	@Override
	public final void onError(String strBadHtml, int statusCode) {
		// Only these two codes keep the returned HTML. Other errors leave lastBadHtml unchanged.
		if (statusCode == -3 || statusCode == -1) {
			this.this$0.lastBadHtml = strBadHtml;
		}
	}
}
