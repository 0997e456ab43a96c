package com.mivorio.dev726603.app866499;

final class Audio503494DownloadCallback implements MetadataFetchTask.DownloadCallback {
	final Audio503494 this$0;
	final AudioItem item1;
	
	Audio503494DownloadCallback(Audio503494 audio503494, AudioItem audioitem) {
		this$0 = audio503494;
		item1 = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		this$0.showTrackInfo(item1, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html in lastBadHtml; other codes are ignored.
		if(code == -3 || code == -1)
			this$0.lastBadHtml = html;
	}
}
