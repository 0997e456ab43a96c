/*
 * Receives metadata-fetch results for one item: Shoutcast info is passed with the item to the
 * owner's showTrackInfo, and an error stores the returned HTML in the owner only for reason codes
 * -3 and -1.
 */
package com.mivorio.dev726603.app866499;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadCallback {
    final Audio503478 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio503478 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int reason) {
        // Any other reason code returns without changing the owner.
        if (reason != -3) {
            if (reason != -1) {
                return;
            }
        }
        owner.lastBadHtml = html;
    }
}
