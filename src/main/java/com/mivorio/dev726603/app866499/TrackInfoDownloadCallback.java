package com.mivorio.dev726603.app866499;

/**
 * Routes shoutcast info for one item back to its Audio503838 owner.
 */
final class TrackInfoDownloadCallback implements MetadataFetchTask.DownloadCallback {

    final Audio503838 owner;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio503838 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Page data is kept only for error codes -3 and -1, which come with the page. Other errors are dropped.
        if (code == -3 || code == -1) {
            this.owner.lastFailedHtml = html;
        }
    }

}
