package com.mivorio.dev726603.app866499;

/**
 * What a screen holds while it is bound to the cache service; AudioCacheService is one.
 */
public interface CacheBinding {
}
