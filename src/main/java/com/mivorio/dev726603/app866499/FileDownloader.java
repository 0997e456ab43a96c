/*
 * Downloads one URL at a time to a file on the IntentService worker thread and reports each stage
 * as in-process broadcasts: downloading, progress, downloaded, error or cancelled. A start intent
 * carries the source URL, target path, optional Accept header, rejected MIME types, an overwrite
 * flag and a timestamp. onHandleIntent reads these, and downloadFile holds a Wi-Fi lock while
 * DownloadUtils runs with a ProgressListener. Cancel intents are acted on at once in
 * onStartCommand on the main thread, which sets volatile flags that the worker and the listener
 * read. Broadcasts copy the triggering intent's extras so receivers can match them to their
 * request.
 */
package com.mivorio.dev726603.app866499;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev726603.app866499.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev726603.app866499.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev726603.app866499.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev726603.app866499.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev726603.app866499.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev726603.app866499.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev726603.app866499.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev726603.app866499.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev726603.app866499.extra.TIMESTAMP";

    public static final String BCAST_PROGRESS = "com.mivorio.dev726603.app866499.FileDownloader.broadcast.PROGRESS";
    public static final String BCAST_DOWNLOADING = "com.mivorio.dev726603.app866499.FileDownloader.broadcast.DOWNLOADING";
    public static final String BCAST_DOWNLOADED = "com.mivorio.dev726603.app866499.FileDownloader.broadcast.DOWNLOADED";
    public static final String BCAST_ERROR = "com.mivorio.dev726603.app866499.FileDownloader.broadcast.ERROR";
    public static final String BCAST_CANCELLED = "com.mivorio.dev726603.app866499.FileDownloader.broadcast.CANCELLED";

    LocalBroadcastManager broadcastManager;
    /**
     * The worker writes these in onHandleIntent and onStartCommand reads them on the main thread,
     * hence volatile; together they identify which download a cancel may target.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Nothing in this class clears this flag once it is set; the worker checks it after the
     * download returns.
     */
    private volatile boolean cancelled;

    /**
     * A new listener is created for each download in downloadFile; cancels reach the running
     * transfer through its own flag.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so a download still running stops broadcasting
        // progress and is reported as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimeStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side skips the check; otherwise the cancel must be no older
                    // than the running download. Example: a download stamped 500 ignores a cancel
                    // stamped 400 but accepts 500 or 600.
                    boolean timestampMatches = cancelTimeStamp == 0 || timestamp == 0 || cancelTimeStamp >= timestamp;

                    // A null URI cancels whatever is running, an empty one cancels nothing, and
                    // any other must equal the current URI and pass the timestamp check.
                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampMatches)) {
                        // This cancellation applies to us - cancel the download
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Sent with the cancel intent's extras, while fromUri still names the
                        // current download.
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // The cancel intent is still queued to the worker, where onHandleIntent returns early for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued on here it is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            // If the URI extra was missing, this error goes out with a null URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A null file means downloadFile has already broadcast an error, so nothing more is sent.
        if (!cancelled) {
            if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        } else {
            // Reached when a cancel arrived during the download, even if a file was produced.
            broadcastCancelled(fromUri, intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File outputFile = new File(toPath);
        if (outputFile.isDirectory()) {
            // A directory target gets a name guessed from the URL alone, since no
            // Content-Disposition or MIME type is passed.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // Thrown before the try block, so it never becomes an error broadcast and
                // propagates out of onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(outputFile, fileName);
        }

        // With overwrite off, an existing file is returned untouched and the caller reports it as
        // downloaded without any network access.
        if (!overwrite && outputFile.exists()) {
            return outputFile;
        }

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that cannot be acquired is logged and the download continues without
                    // it.
                    e.printStackTrace();
                }
            }

            String toPathStr = outputFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPathStr, intent);

            // The listener gets its own copy of the start intent for its progress broadcasts.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            DownloadUtils.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException becomes an error broadcast; its message may be null.
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // isHeld skips release when acquire failed or was refused.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Source extras go in first, so the URI and path put after them replace any keys of the
        // same name.
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel intent may carry no extras, hence the extra null check here.
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback handed to DownloadUtils.download: it broadcasts byte progress tagged with the start
     * intent's extras and keeps its own volatile cancel flag, which the main thread sets.
     */
    private final class ProgressListener implements DownloadUtils.Callback {
        private String sourceUri;
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressListener(String sourceUri, Intent sourceIntent) {
            this.sourceUri = sourceUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public int getUpdateThreshold() {
            // The larger of five percent of the total and 2 MiB: a 100 MiB total gives 5 MiB, a 10
            // MiB total gives 2 MiB, and a total still 0 gives 2 MiB.
            return Math.max((int)((double)totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean reportProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and the flag itself is returned to
            // the caller.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, sourceUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
