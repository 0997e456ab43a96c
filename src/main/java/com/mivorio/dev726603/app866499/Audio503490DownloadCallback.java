/*
 * Callback for a metadata fetch that passes Shoutcast info with its item to the owner's
 * showTrackInfo, and stores the html of errors -3 and -1 in lastBadHtml while ignoring any other
 * code.
 */
package com.mivorio.dev726603.app866499;

final class Audio503490DownloadCallback implements MetadataFetchTask.DownloadCallback {
	Audio503490DownloadCallback(Audio503490 audio503490, AudioItem audioitem) {
		this.owner = audio503490;
		this.item = audioitem;
	}
	
	final Audio503490 owner;
	final AudioItem item;
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int code) {
		switch (code) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
}
