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
    public final void onShoutcastInfo(ShoutcastInfo result) {
        this.audio.showTrackInfo(this.track, result);
    }

    @Override
    public final void onError(String message, int type) {
        // Only error types -3 and -1 store the message. Other types are dropped.
        if (type == -3 || type == -1) {
            this.audio.lastBad7Html = message;
        }
    }
}
