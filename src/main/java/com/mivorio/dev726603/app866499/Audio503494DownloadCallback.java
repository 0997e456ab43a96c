/*
 * Callback for a metadata fetch that passes Shoutcast info with its item to the owner's
 * showTrackInfo, and keeps the html of errors -3 and -1 in lastBadHtml.
 */
package com.mivorio.dev726603.app866499;

final class Audio503494DownloadCallback implements MetadataFetchTask.DownloadCallback {
	final Audio503494 owner;
	final AudioItem item;
	
	Audio503494DownloadCallback(Audio503494 audio503494, AudioItem audioitem) {
		owner = audio503494;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		if(code == -3 || code == -1)
			owner.lastBadHtml = html;
	}
}
