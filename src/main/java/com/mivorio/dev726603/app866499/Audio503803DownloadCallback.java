/*
 * Passes the outcome of a metadata download for one AudioItem to its Audio503803 owner. A
 * Shoutcast result goes to showTrackInfo, and some failures keep the returned HTML.
 */
package com.mivorio.dev726603.app866499;

final class Audio503803DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio503803 owner;
    final AudioItem item;

    Audio503803DownloadCallback(final Audio503803 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        // The callback receives only the info, so it pairs that info with the item captured at
        // construction.
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 record the HTML. Any other error code is ignored here.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
