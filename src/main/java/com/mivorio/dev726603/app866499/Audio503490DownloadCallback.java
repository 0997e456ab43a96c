package com.mivorio.dev726603.app866499;

final class Audio503490DownloadCallback implements MetadataFetchTask.DownloadCallback {
	Audio503490DownloadCallback(Audio503490 audio503490, AudioItem audioitem) {
		this.this$0 = audio503490;
		this.val$a = audioitem;
	}
	
	final Audio503490 this$0;
	final AudioItem val$a;
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this$0.showTrackInfo(val$a, info);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other code is
		// ignored.
		switch (error) {
			case -3:
			case -1:
				this$0.lastBadHtml = html;
				break;
		}
	}
}
