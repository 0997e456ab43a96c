package com.mivorio.dev726603.app866499;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download that finished for a cache file other than the current one (SET_DOWNLOADED:
 * AUDIO_CACHE_FILENAME, KEY, PATH) in that file's map, the parked one if the service holds it,
 * and saves the file. Answers SAVED or ERROR with the request's extras. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setLocalPath(key, intent.getStringExtra("com.mivorio.dev726603.app866499.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev726603.app866499.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
