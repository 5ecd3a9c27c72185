/*
 * Downloads one URL per queued intent to a file or directory on IntentService's worker thread, and
 * reports each stage as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras and calls downloadFile, which holds a Wi-Fi
 * lock, opens the connection through HttpUtils and streams the body into the target with a
 * ProgressListener. Cancel requests are caught in onStartCommand on the main thread, so they reach
 * a running download at once instead of waiting in the queue behind it. They set the shared
 * volatile cancelled flags, and the listener hands its flag back to the downloader. Broadcasts
 * copy the extras of the intent that caused them, so receivers get back what they put in.
 */
package com.mivorio.dev665279.app978709;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

import unnamed.HttpUtils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Broadcasts progress for the duration of the download, and an error or success
 * message Intent when complete.
 */
public class FileDownloader extends IntentService {

    /**
     * Action for cancel intents; onStartCommand matches them against the current download by
     * EXTRA_FROM_URI and EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev665279.app978709.FileDownloader.action.CANCEL";

    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev665279.app978709.extra.ACCEPT_HEADER";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev665279.app978709.extra.FROM_URI";

    /**
     * Read with a default of true, so an existing target file is replaced unless the caller passes
     * false.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev665279.app978709.extra.OVERWRITE";

    /**
     * Request time of a download or a cancel; 0 means absent, and a cancel is ignored only when
     * both stamps are nonzero and its own is older.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev665279.app978709.extra.TIMESTAMP";

    /**
     * Either a file path or an existing directory; for a directory the file name is guessed from
     * the URL.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev665279.app978709.extra.TO_PATH";

    /**
     * Content types to refuse; a response that HttpUtils rejects against this list ends in an
     * ERROR broadcast.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev665279.app978709.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String PACKAGE_PREFIX = "com.mivorio.dev665279.app978709.";

    private static final String TAG = "FileDownloader";

    /**
     * Resolves to "com.mivorio.dev665279.app978709.FileDownloader.broadcast.", which prefixes
     * every broadcast action below.
     */
    private static final String BROADCAST_ACTION_PREFIX = PACKAGE_PREFIX + TAG
            + ".broadcast.";

    public static final String BROADCAST_ACTION_CANCELLED = BROADCAST_ACTION_PREFIX + "CANCELLED";

    public static final String BROADCAST_ACTION_DOWNLOADING = BROADCAST_ACTION_PREFIX + "DOWNLOADING";

    public static final String BROADCAST_ACTION_PROGRESS = BROADCAST_ACTION_PREFIX + "PROGRESS";

    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String BROADCAST_ACTION_DOWNLOADED = BROADCAST_ACTION_PREFIX + "DOWNLOADED";

    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_PREFIX + "extra.ERROR_MESSAGE";

    public static final String EXTRA_PROGRESS_BYTES = PACKAGE_PREFIX + "extra.PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES = PACKAGE_PREFIX + "extra.TOTAL_BYTES";

    /**
     * Written on the main thread by a cancel or onDestroy and read on the worker thread after
     * downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, written by onHandleIntent on the worker
     * thread and compared by onStartCommand on the main thread.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Listener of the most recent download; cancellation is forwarded through it into
     * HttpUtils.downloadToFile.
     */
    ProgressListener progressListener;
    /**
     * Created in onCreate, so every broadcast method depends on onCreate having run first.
     */
    LocalBroadcastManager broadcaster;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    /**
     * Announces a cancel, overriding EXTRA_FROM_URI with the URI being cancelled, which is null if
     * no download has started yet.
     */
    private void broadcastCancelled(String sourceUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The source extras are copied first, so EXTRA_FROM_URI and EXTRA_ERROR_MESSAGE win over
     * same-named extras.
     */
    private void broadcastError(String sourceUrl, String error, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, sourceUrl);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the saved file, or null on missing arguments or an I/O failure. An existing file
     * with overwrite false is returned unchanged without any network access, and onHandleIntent
     * then reports it as downloaded. For example, with a directory already holding a.zip, a URL
     * ending in a.zip and overwrite false, nothing is fetched and that file is returned.
     */
    private File downloadFile(String sourceUrl, String targetPath,
                                     String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File target = null;
        if (sourceUrl == null || targetPath == null) {
            return null;
        }
        target = new File(targetPath);
        String fileName;
        // A directory target gets a file name from URLUtil.guessFileName using the URL alone,
        // since no content disposition or MIME type is passed.
        if (target.isDirectory()) {
            fileName = URLUtil.guessFileName(sourceUrl, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            target = new File(target, fileName);
        }
        // Skipped entirely when the target exists and overwrite is false.
        if (overwrite || !target.exists()) {
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in the finally block frees the
                    // lock whatever the acquire count.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // Broadcast an 'initiated, beginning to download' message
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, sourceUrl);
                // Receivers learn the resolved absolute path here, including a file name guessed
                // for a directory target.
                intent.putExtra(EXTRA_TO_PATH, target.getAbsolutePath());
                broadcaster.sendBroadcast(intent);
                // A new listener per download gets a copy of the request intent whose extras go
                // into each progress broadcast. It is kept in the field so onStartCommand and
                // onDestroy can cancel it.
                progressListener = new ProgressListener(sourceUrl, new Intent(sourceIntent));
                if (sourceUrl == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(sourceUrl,
                        acceptHeader, null, 30000,
                        60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null) {
                        // The content type is checked before any body is read; a match is raised
                        // as a FileNotFoundException so it takes the same catch path as other I/O
                        // errors.
                        if (HttpUtils.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException(
                                    "Unacceptable content-type.");
                        }
                    }
                    // Streams the body into target, using progressListener both to report progress
                    // and to learn of cancellation.
                    HttpUtils.downloadToFile(connection, target,
                            progressListener);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Nulling target makes onHandleIntent skip the DOWNLOADED broadcast.
                target = null;
                broadcastError(sourceUrl, e.getMessage(), sourceIntent);
            } finally {
                // Runs on every path, so the lock is released even when an exception escapes the
                // catch.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return target;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running listener, so an ongoing transfer learns of it at
        // its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is queued here too, but onStartCommand has already handled it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent
                .getStringExtra(FileDownloader.EXTRA_FROM_URI);
        // 0 when absent, which disables the staleness check in onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP,0);
        String targetPath = intent
                .getStringExtra(FileDownloader.EXTRA_TO_PATH);
        String acceptHeader = intent
                .getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite =
                intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);
        // A missing URL or target path becomes an ERROR broadcast with error_invalid_parameters,
        // and no download is tried.
        if (sourceUri == null || targetPath == null ) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File target = downloadFile(sourceUri, targetPath, acceptHeader,
                    unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence: a cancelled request never gets a DOWNLOADED
            // broadcast, even if downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else {
                if (target != null) {
                    // Successfully downloaded the file
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_DOWNLOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        i.putExtras(intent.getExtras());
                    }
                    i.putExtra(EXTRA_FROM_URI, sourceUri);
                    i.putExtra(EXTRA_TO_PATH, target.getAbsolutePath());
                    broadcaster.sendBroadcast(i);
                }
            }
        }
    }

    /**
     * Runs on the main thread for each start request before IntentService queues the intent, which
     * is why a cancel can interrupt the download in progress on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Only cancel the current download if no URI is given, or the URI matches
                // and the cancel request is not older than the current download
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean fresh = true;
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP,0);
                // With a running download stamped 200, a cancel stamped 150 is stale and ignored,
                // while one stamped 0 or 250 stays fresh; a download stamped 0 accepts any cancel.
                if (ts != 0) {
                    if (timestamp != 0) {
                        if (ts < timestamp) {
                            fresh = false;
                        }
                    }
                }
                // A cancel without a URI stops whatever is running, even if stale; an empty URI
                // never matches, and otherwise it must equal the current request's URI.
                if (uri == null || (uri.length() > 0 && uri.equals(sourceUri) && fresh)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    // Stops the whole service, not just this start request.
                    stopSelf();
                }
            }
        }
        // The intent is still handed to IntentService, so every intent, cancels included, reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpUtils.downloadToFile to local broadcasts: it records the total size, sends
     * PROGRESS broadcasts, and passes cancellation back through onProgress.
     */
    final class ProgressListener implements HttpUtils.DownloadListener {

        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker thread reads
         * it, hence volatile.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressIncrement() {
            // Returns 5% of the total but never less than 2097152 bytes: a total of 100,000,000
            // gives 5,000,000, while 10,000,000 or an unset 0 gives 2,097,152.
            return Math.max((int) (((double) totalBytes) * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the true return value
            // passes the cancellation to the caller.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes,
                        totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Used both for the increment size and for each progress broadcast; 0 until set.
            this.totalBytes = totalBytes;
        }
    }
    /**
     * The request's extras are copied first, so the URI and byte counts set afterwards override
     * any same-named extras.
     */
    private void broadcastProgress(String fromUri,
                                     long downloadedBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(intent);
    }

}
