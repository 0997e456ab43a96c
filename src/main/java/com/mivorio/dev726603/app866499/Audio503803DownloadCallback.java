package com.mivorio.dev726603.app866499;

final class Audio503803DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio503803 this$0;
    final AudioItem val$audioItem;

    Audio503803DownloadCallback(final Audio503803 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 record the HTML. Any other error code is ignored here.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
