package com.mivorio.dev726603.app866499;

/**
 * Callback class for shoutcast metadata downloads.
 */
final class MetadataDownloadCallback implements MetadataFetchTask.DownloadCallback {
	final Audio503704 owner;
	final AudioItem item;
	
	MetadataDownloadCallback(Audio503704 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// Pass the downloaded metadata on to the activity.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Keep a copy of the html for result codes -3 and -1.
		if (code == -3 || code == -1) {
			// Only result codes -3 and -1 keep the HTML; other results leave lastBadHtml
			// unchanged.
			owner.lastBadHtml = html;
		}
	}
}
