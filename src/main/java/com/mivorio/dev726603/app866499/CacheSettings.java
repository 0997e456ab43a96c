package com.mivorio.dev726603.app866499;

import android.os.Environment;

/**
 * Settings of the audio cache, read by the cache service and the screens' sync passes.
 */
public final class CacheSettings {

    /** Whether the sync passes start queued downloads again. Nothing in the app turns it off. */
    static boolean autoDownload = true;

    private CacheSettings() {
    }

    /** The cache lives on external storage (AudioCacheMap.getDirectory), so it works while that is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    public static boolean isAutoDownload() {
        return autoDownload;
    }
}
