package com.mivorio.dev726603.app866499;

/**
 * Told of every change of a cache item's state, keyed by the item's URI.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
