package com.mivorio.dev726603.app866499;

final class Audio503770DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio503770 audio;

    final AudioItem item;


    Audio503770DownloadCallback(Audio503770 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        audio.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the html in lastBadHtml; other codes leave
        // it unchanged.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
