package com.mivorio.dev726603.app866499;

final class Audio502396DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio502396 this$0;
    final AudioItem item;

    Audio502396DownloadCallback(Audio502396 paramAudio502396, AudioItem paramAudioItem) {
        this$0 = paramAudio502396;
        item = paramAudioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo) {
        this$0.showTrackInfo(item, paramShoutcastInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message as lastBadHtml. Other errors are dropped.
        if ((errorCode == -3) || (errorCode == -1)) {
            this$0.lastBadHtml = message;
        }
    }
}
