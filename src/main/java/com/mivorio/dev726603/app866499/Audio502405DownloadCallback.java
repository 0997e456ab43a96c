/*
 * Passes metadata fetch results for one audio item back to its owning screen: Shoutcast info goes
 * to onTrackInfoLoaded. Only error codes -3 and -1 keep the returned text in lastRejectedHtml, and
 * other errors are dropped.
 */
package com.mivorio.dev726603.app866499;

final class Audio502405DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio502405 owner;
    final AudioItem item;
    Audio502405DownloadCallback(Audio502405 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    final public void onShoutcastInfo(ShoutcastInfo info) {
        Audio502405DownloadCallback.this.owner.onTrackInfoLoaded(Audio502405DownloadCallback.this.item, info);
    }

    @Override
    final public void onError(String result, int error) {
        if (error == -3 || error == -1) {
            Audio502405DownloadCallback.this.owner.lastRejectedHtml = result;
        }
    }
}
