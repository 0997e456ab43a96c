/*
 * Passes metadata fetch results for one audio item back to its owning screen: Shoutcast info goes
 * to loadTrackInfo. Only error codes -3 and -1 keep the returned text in lastBadHtml, and other
 * errors are dropped.
 */
package com.mivorio.dev726603.app866499;

final class Audio503473DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio503473 owner;
    final AudioItem item;
    Audio503473DownloadCallback(Audio503473 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onShoutcastInfo(ShoutcastInfo info) {
        Audio503473DownloadCallback.this.owner.loadTrackInfo(Audio503473DownloadCallback.this.item, info);
    }

    @Override
    final public void onError(String result, int error) {
        if (error == -3 || error == -1) {
            Audio503473DownloadCallback.this.owner.lastBadHtml = result;
        }
    }
}
