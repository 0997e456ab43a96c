package com.mivorio.dev726603.app866499;

import java.io.Serializable;

/**
 * What the cache knows of one track, keyed by its URI in AudioCacheMap and saved with it.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Download states, and the playback states the screens show in the same place.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /** Name of the local copy in the cache directory; AudioCacheMap.getLocalPath gives its path. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Set once the local copy has been downloaded completely. */
    public boolean downloaded;
    /** Saved playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
