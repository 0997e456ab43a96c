/*
 * Drives AudioCacheService through its start intents under Robolectric and checks its files, cache
 * entries and local broadcasts. Robolectric does not run the services the cache starts on its own,
 * so runNextService starts the next recorded intent, and each test calls it once per worker the
 * step before should have queued. Workers report from other threads, so await polls with until,
 * idling the main looper, and consumes each broadcast it matches.
 */
package com.mivorio.dev726603.app866499;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The cache service and its workers, started by their intents; remote files from the stub host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix that every action and extra name here starts with; the receiver strips it so recorded
     * entries read like AudioCache.broadcast.DOWNLOADED.
     */
    static final String X = "com.mivorio.dev726603.app866499.";
    static final String FILES = "http://localhost:8766/files/";

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast is recorded as its action without the prefix, a space and its TO_PATH
            // extra, so a broadcast without that extra is recorded with the text null; await
            // splits the entry at that first space.
            broadcasts.add(intent.getAction().substring(X.length()) + " " + intent.getStringExtra(X + "extra.TO_PATH"));
        }
    };
    ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // An intent filter only matches intents whose categories it lists, so CATEGORY_DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
                "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(X + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives the test: no receiver may be left for the next one. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void downloadStoresTheFileMarksItDownloadedAndSendsTheAutoplayIntent() throws Exception {
        // An immutable broadcast PendingIntent; when it is sent, Robolectric records its intent on
        // the application, which the assertion on test.AUTOPLAY checks.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService cache = start(command("DOWNLOAD", FILES + "remote_tone.wav")
                .putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", autoplay));
        runNextService();
        String path = await("AudioCache.broadcast.DOWNLOADED");

        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/remote_tone.wav")), Files.readAllBytes(Paths.get(path)));
        assertEquals(path, cache.getLocalPath(FILES + "remote_tone.wav"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(FILES + "remote_tone.wav").state);
        assertTrue(cache.isInCache(FILES + "remote_tone.wav"));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A file already in the cache is answered at once: the service does not stay in the foreground.
        assertTrue(cache.download(FILES + "remote_tone.wav"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheCacheEntry() throws Exception {
        AudioCacheService cache = start(command("DOWNLOAD", FILES + "remote_tone.wav"));
        runNextService();
        String path = await("AudioCache.broadcast.DOWNLOADED");

        // Start id 2 differs from the first command's 1, as the system would number a second
        // start.
        controller.withIntent(command("DELETE", FILES + "remote_tone.wav")).startCommand(0, 2);
        assertEquals(path, await("AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(FILES + "remote_tone.wav"));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        final String stream = "http://localhost:8766/stream";
        final AudioCacheService cache = start(command("DOWNLOAD", stream));
        // The downloader's controller is kept so that the cancel request the service queues for it
        // reaches the same instance, not a fresh one.
        ServiceController<? extends Service> downloader = runNextService();
        until(() -> cache.getCacheItem(stream).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(stream);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The first CANCELLED is taken off the list here, so the next await needs another one to
        // arrive.
        await("FileDownloader.broadcast.CANCELLED");
        // The worker's own report comes once the transfer has stopped.
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(stream).state);
        assertFalse(new File(cache.getLocalPath(stream)).exists());
    }

    @Test
    public void missingFileOrHtmlPageReportsAnErrorAndKeepsNoFile() throws Exception {
        // START with no URI only brings the service up, so each download below is a separate start
        // of the same instance.
        AudioCacheService cache = start(command("START", null));
        for (String uri : new String[] {FILES + "missing.wav", "http://localhost:8766/7.html"}) {
            controller.withIntent(command("DOWNLOAD", uri)).startCommand(0, 2);
            // Runs the downloader that this DOWNLOAD queued; both the missing file and the 7.html
            // page must end in ERROR with nothing at the local path.
            runNextService();
            await("AudioCache.broadcast.ERROR");
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertFalse(new File(cache.getLocalPath(uri)).exists());
        }
    }

    @Test
    public void cacheMapSurvivesASaveAndALoadAndMerge() throws Exception {
        String uri = FILES + "remote_tone.wav";
        AudioCacheService cache = start(command("START", null));
        // Gathered before any file is current, the item goes into the first file's map.
        cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        // switchFile queues a loader for the named file, which runNextService then starts.
        cache.switchFile("Audio502405_cache.dat");
        runNextService();
        // The file is not there yet: its loader answers before the save, or it would load the
        // saved file and its LOADED would be taken for the merge's below.
        await("AudioCache.broadcast.ERROR");
        // A progress of 1234 is stored so that the reload below can show it survived the save.
        cache.setProgress2(uri, 1234);
        controller.withIntent(command("SAVE_CACHE", null)).startCommand(0, 2);
        runNextService();
        await("AudioCache.broadcast.SAVED");
        controller.destroy();

        // A new service takes over the screen's old file and deletes it.
        AudioCacheService next = start(command("START", null));
        next.setStatus(FILES + "other.wav", CacheItem.CacheState.QUEUED);
        // The merged map must keep both the entry loaded from the file, with its state and
        // progress, and the one set before loading.
        next.loadAndMerge("Audio502405_cache.dat");
        runNextService();
        await("AudioCache.broadcast.LOADED");
        assertEquals(CacheItem.CacheState.QUEUED, next.getCacheItem(uri).state);
        assertEquals(1234, next.getCacheItem(uri).progress);
        assertTrue(next.hasItem(FILES + "other.wav"));
        // Polled rather than checked once, since the deletion need not be done when LOADED
        // arrives.
        until(() -> !app.getFileStreamPath("Audio502405_cache.dat").exists());
    }

    @Test
    public void downloadFinishingAfterASwitchIsSavedInTheFileItStartedFor() throws Exception {
        String uri = FILES + "remote_tone.wav";
        AudioCacheService cache = start(command("START", null));
        cache.switchFile("Audio503490_cache.dat");
        runNextService();
        cache.download(uri);
        cache.switchFile("audio_cache.dat");
        for (int i = 0; i < 3; i++) {
            runNextService(); // downloader, saver of the parked map, loader of the new one
        }
        // The updater's start request comes from the download's own thread, so the test polls
        // until an intent is queued before running it.
        until(() -> shadowOf(app).peekNextStartedService() != null);
        runNextService(); // updater
        await("AudioCache.broadcast.DOWNLOADED");
        // The finished download is recorded in the file that was current when it began, and not in
        // the map the service now holds.
        assertTrue(AudioCacheMap.load(app, "Audio503490_cache.dat").isInCache(uri));
        assertFalse(cache.hasItem(uri));
    }

    /**
     * An explicit intent to AudioCacheService with action AudioCache.action.<name>; a null uri
     * still adds the FROM_URI extra, holding null.
     */
    Intent command(String action, String uri) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri);
    }

    AudioCacheService start(Intent intent) {
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** Starts the service the code last asked for, as the system would. */
    ServiceController<? extends Service> runNextService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The class is taken from the intent's component, so any service the code starts, whether
        // downloader, loader, saver or updater, is built the same way.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for the broadcast and returns its TO_PATH. */
    String await(String action) throws Exception {
        until(() -> broadcasts.stream().anyMatch(b -> b.startsWith(action + " ")));
        String found = broadcasts.stream().filter(b -> b.startsWith(action + " ")).findFirst().get();
        // Removing the match lets a later await for the same action wait for a new broadcast, as
        // the cancel test needs.
        broadcasts.remove(found);
        return found.substring(action.length() + 1);
    }

    void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Idling the main looper runs what has been posted to it, including broadcasts
            // LocalBroadcastManager queued from worker threads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
