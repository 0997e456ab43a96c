/*
 * Passes the outcome of a ShoutcastInfoFetcher download for one AudioItem to the owning
 * Audio503766: success shows the track info for that item, and an error stores the failing URL in
 * owner.lastBad7Html only for certain codes.
 */
package com.mivorio.dev726603.app866499;

import com.mivorio.dev726603.app866499.ShoutcastInfoFetcher.DownloadCallback;

final class MetadataDownloadCallback implements DownloadCallback
{
    final Audio503766 owner;
    final AudioItem item;

    MetadataDownloadCallback(Audio503766 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(final ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int lastDownloadError)
    {
        // only these error codes record the failing URL
        switch (lastDownloadError)
        {
            case -3:
            case -1:
                owner.lastBad7Html = url;
                break;
        }
    }
}
