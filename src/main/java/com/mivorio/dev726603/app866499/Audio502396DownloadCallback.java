package com.mivorio.dev726603.app866499;

final class Audio502396DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio502396 owner;
    final AudioItem item;

    Audio502396DownloadCallback(Audio502396 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the html as lastBadHtml. Other errors are dropped.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
