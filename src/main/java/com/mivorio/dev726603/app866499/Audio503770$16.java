package com.mivorio.dev726603.app866499;

final class Audio503770$16 implements DownloadCallback.DownloadListener {
    final Audio503770 audio;

    final AudioItem item;


    Audio503770$16(Audio503770 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        Audio503770.access$2900(audio, item, result);
    }

    @Override
    public final void onDownloadFailed(String reason, int reasonCode) {
        // Only reason codes -3 and -1 store their reason in lastDownloadError; other codes leave
        // it unchanged.
        if (reasonCode == -3 || reasonCode == -1) {
            audio.lastDownloadError = reason;
        }
    }
}
