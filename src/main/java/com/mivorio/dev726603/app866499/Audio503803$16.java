package com.mivorio.dev726603.app866499;

final class Audio503803$16 implements PageDownloader.DownloadListener {
    final Audio503803 this$0;
    final AudioItem val$audioItem;

    Audio503803$16(final Audio503803 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        Audio503803.access$2900(this.this$0, this.val$audioItem, downloadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 record the HTML. Any other error code is ignored here.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
