package com.mivorio.dev726603.app866499;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file (audio_cache.dat, Audio5xxxxx_cache.dat), keyed by track URI.
 * Loaded, saved and updated on the worker threads of AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater while the service changes it on the main thread, so the items sit in a
 * concurrent map.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        void onFileRemoved(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    FileRemovalListener removalListener;
    StatusListener statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(FileRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev726603.app866499/files/audio").getPath();
    }

    /** A path in the cache directory for the key's download: the URL's file name, kept apart from same-named files of other URLs. */
    public String createLocalPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return find(key) != null;
    }

    public boolean isInCache(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = find(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The path of the key's local copy, "" when it has none. A name that is no key, such as a
     * CacheItem's fileName, is taken as a file name in the cache directory.
     */
    public String getLocalPath(String key) {
        CacheItem item = find(key);
        String name = item != null ? item.fileName : key;
        return name != null && name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public void setLocalPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = item(key);
        if (item.state != status) {
            item.state = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /** Takes over the other map's items; they win over this map's own. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            CacheItem old = items.putIfAbsent(key, item);
            if (old != null) {
                item = old;
            }
        }
        return item;
    }

    /** Reads a cache file from the app's private files; FileNotFoundException when there is none. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException {
        FileInputStream raw = context.openFileInput(filename);
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(raw));
            AudioCacheMap map = new AudioCacheMap(null);
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            if (in != null) {
                in.close();
            } else {
                raw.close();
            }
        }
    }

    /**
     * The saver and the updater may write the same file at once (a parked map's save and a download
     * finished for it): one write at a time, so an older copy cannot land over a newer one.
     */
    void save(Context context, String filename) throws IOException {
        synchronized (AudioCacheMap.class) {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                out.writeObject(new HashMap<String, CacheItem>(items));
            } finally {
                out.close();
            }
        }
    }
}
