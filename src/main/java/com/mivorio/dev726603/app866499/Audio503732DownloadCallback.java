package com.mivorio.dev726603.app866499;

final class Audio503732DownloadCallback implements MetadataFetchTask.DownloadCallback {

	final Audio503732 owner;
	final AudioItem item;

	Audio503732DownloadCallback(Audio503732 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {  
		if (code == -3 || code == -1) { 
			owner.lastBadHtml = html;
		}  
	}
}
