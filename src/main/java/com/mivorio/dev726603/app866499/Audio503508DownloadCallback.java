/*
 * Callback for a metadata fetch that hands Shoutcast info with its item to the owner's
 * onTrackInfoLoaded, and stores the html of errors -3 and -1 in lastBadHtml.
 */
package com.mivorio.dev726603.app866499;

final class Audio503508DownloadCallback implements MetadataFetchTask.DownloadCallback {
	final Audio503508 owner;
	final AudioItem item;
	
	Audio503508DownloadCallback(
			final Audio503508 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.owner.onTrackInfoLoaded(this.item, info);
	}
	
	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
