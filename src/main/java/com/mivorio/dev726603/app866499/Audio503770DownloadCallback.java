package com.mivorio.dev726603.app866499;

final class Audio503770DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio503770 audio;

    final AudioItem item;


    Audio503770DownloadCallback(Audio503770 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        audio.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String reason, int reasonCode) {
        // Only reason codes -3 and -1 store their reason in lastBadHtml; other codes leave
        // it unchanged.
        if (reasonCode == -3 || reasonCode == -1) {
            audio.lastBadHtml = reason;
        }
    }
}
