/*
 * Tests the metadata tasks through a Result object that records what their callbacks receive. run
 * executes a task, blocks until its background work is done, then idles the main looper so the
 * result callbacks posted there have run before the asserts. Tag lookups are faked by
 * ShadowMediaMetadataRetriever, keyed either by a file descriptor range or by a URL. The
 * status-line tests need a server on port 8766, as StubServer provides, or use a throwaway
 * HttpServer on a free port to force each error code.
 */
package com.mivorio.dev726603.app866499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    static final String STREAM = "http://localhost:8766/stream";

    /**
     * Counts only the info deliveries in calls; onError stores the page and code without counting,
     * so the tests can tell an error that also delivers info apart from one that does not.
     */
    static class Result implements TrackInfoCallback, MetadataFetchTask.DownloadCallback {
        int calls;
        TrackInfo tags;
        ShoutcastInfo info;
        String html;
        int code;

        public void onTrackInfo(TrackInfo trackInfo) { calls++; tags = trackInfo; }
        public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) { calls++; info = shoutcastInfo; }
        public void onError(String page, int error) { html = page; code = error; }
    }

    static Result run(MetadataTask<?> task, Result result, Object param) throws Exception {
        task.execute(param).get();
        // get() returns once the background work ends, but the callbacks on the main thread wait
        // for this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    static Result fetch(String stream) throws Exception {
        Result result = new Result();
        return run(new MetadataFetchTask(result), result, stream);
    }

    @Test
    public void tagsOfAnAssetAndOfARemoteFileReachTheCallback() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The DataSource must use the same descriptor, offset and length as the asset so the
        // shadow retriever matches the metadata to it.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Result result = new Result();
        TrackInfo tags = run(new AssetMetadataTask(result), result, asset).tags;
        assertEquals("Artist", tags.artist);
        assertEquals("1999", tags.year);
        // Album was never registered for this source, so the task reports it as null.
        assertNull(tags.album);

        String remote = "http://localhost:8766/files/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        result = new Result();
        assertEquals("Album", run(new StreamInfoTask(result), result, remote).tags.album);

        // A file the retriever cannot read gives null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        result = new Result();
        run(new StreamInfoTask(result), result, remote);
        // The callback still fires exactly once, with null tags instead of no call.
        assertEquals(1, result.calls);
        assertNull(result.tags);
    }

    @Test
    public void stubStatusLineIsParsed() throws Exception {
        Result result = fetch(STREAM);
        // These values match the status, max-listener and bitrate fields StubServer writes into
        // its comma-separated line, with the song title last.
        assertEquals(1, result.info.status);
        assertEquals(32, result.info.maxListeners);
        assertEquals(128, result.info.bitrate);
        assertEquals("Stub Radio - Test Tone", result.info.getSongTitle());
        assertNull(result.html);
    }

    @Test
    public void pagesWithoutStatusAndUnreachableServersGiveErrors() throws Exception {
        final String page = "<html><body>It works!</body></html>";
        final int[] status = {200};
        // Port 0 lets the system choose a free port; status is a one-element array so the handler
        // lambda sees the change to 404 later.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            // The page is ASCII, so its character count equals its byte count and the declared
            // length is exact.
            x.sendResponseHeaders(status[0], page.length());
            x.getResponseBody().write(page.getBytes());
            x.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            Result result = fetch("http://localhost:" + port + "/stream");
            // A 200 page with no status line gives code -1 plus the page body, and one info
            // callback with null info.
            assertEquals(-1, result.code);
            assertEquals(page, result.html);
            assertNull(result.info);
            assertEquals(1, result.calls);
            status[0] = 404;
            result = fetch("http://localhost:" + port + "/stream");
            // A 404 gives -3 and still passes the page body.
            assertEquals(-3, result.code);
            assertEquals(page, result.html);
        } finally {
            server.stop(0);
        }
        Result result = fetch("http://localhost:" + port + "/stream");
        // Once the server is stopped the port is unreachable, giving -2 along with one info
        // callback.
        assertEquals(-2, result.code);
        assertEquals(1, result.calls);
    }

    @Test
    public void cancelledTaskCallsNoListener() throws Exception {
        Result cancelled = new Result();
        // The task is cancelled right after it is queued, so its result must reach no callback.
        new MetadataFetchTask(cancelled).execute(STREAM).cancel(true);
        fetch(STREAM); // runs after the cancelled one on the same serial executor
        assertEquals(0, cancelled.calls);
    }
}
