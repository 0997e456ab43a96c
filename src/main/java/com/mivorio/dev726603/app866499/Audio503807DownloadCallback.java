/*
 * Relays a fetch's outcome for one item to the Audio503807: shoutcast info goes to
 * onTrackInfoLoaded with that item.
 */
package com.mivorio.dev726603.app866499;

final class Audio503807DownloadCallback implements MetadataFetchTask.DownloadCallback {
    Audio503807DownloadCallback(final Audio503807 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        audio.onTrackInfoLoaded(item, info);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only codes -1 and -3 keep the returned html; any other code is dropped silently.
        if (code == -1 || code == -3) {
            audio.lastBadHtml = html;
            
        }
    }
    
    final Audio503807 audio;
    private final AudioItem item;
}
