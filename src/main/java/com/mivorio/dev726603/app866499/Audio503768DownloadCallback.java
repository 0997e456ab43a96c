/*
 * Links one metadata fetch to one track on an Audio503768: received shoutcast info is shown for
 * that track, and some error codes save the returned html on the audio object.
 */
package com.mivorio.dev726603.app866499;

final class Audio503768DownloadCallback
implements MetadataFetchTask.DownloadCallback {
    final Audio503768 audio;
    final AudioItem track;

    Audio503768DownloadCallback(Audio503768 audio, AudioItem audioItem) {
        this.audio = audio;
        this.track = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // The track bound at construction goes with the info.
        this.audio.showTrackInfo(this.track, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 store the html. Other codes are dropped.
        if (code == -3 || code == -1) {
            this.audio.lastBad7Html = html;
        }
    }
}
