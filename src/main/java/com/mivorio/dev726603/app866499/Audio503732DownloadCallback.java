package com.mivorio.dev726603.app866499;

final class Audio503732DownloadCallback implements MetadataFetchTask.DownloadCallback {

	final Audio503732 this$0;
	final AudioItem val$item;

	Audio503732DownloadCallback(Audio503732 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		this$0.showTrackInfo(val$item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {  
		if (i == -3 || i == -1) { 
			this$0.lastBadHtml = s;
		}  
	}
}
