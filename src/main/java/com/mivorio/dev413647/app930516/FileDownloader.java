/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onHandleIntent
 * reads the request extras, then resolveFile picks the target file, holds a Wi-Fi lock and runs
 * Downloader.download with a ProgressListener that turns progress callbacks into PROGRESS
 * broadcasts. Cancel intents are handled in onStartCommand on the main thread, which sets the
 * shared cancelled flags that the running download and the listener read. Every broadcast carries
 * the request intent's extras plus the service's own.
 */
package com.mivorio.dev413647.app930516;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Listener of the current download, kept in a field so onStartCommand and onDestroy can flag
     * it from the main thread; it stays set after the download ends.
     */
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Written by the main thread in onStartCommand and onDestroy and read by the worker thread,
     * hence volatile; fromUri and timestamp identify the current download so cancel requests can
     * be matched against it.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Reports progress as broadcasts while not cancelled and hands its own cancelled flag back as
     * the onProgress result.
     */
    private final class ProgressListener implements Downloader.TransferListener {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size but at least 2 MiB: a 100 MiB file gives 5 MiB, a 10
            // MiB file gives 0.5 MiB so 2 MiB is used, and before setTotalBytes is called
            // totalBytes is 0, which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and true is returned to Downloader as this
            // callback's result.
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so a download still running when the service is destroyed sees the
        // cancel.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev413647.app930516.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so FROM_URI and ERROR_MESSAGE put afterwards
        // overwrite any same-keyed values from the request.
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev413647.app930516.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the target file, or null when a URI is missing or an IOException was broadcast as
     * ERROR; with overwrite off an existing file is returned at once, with no download and no
     * DOWNLOADING broadcast.
     */
    private File resolveFile(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toUri == null)
            return null;

        File file = new File(toUri);
        if (file.isDirectory()) {
            // When toUri is a directory the name comes from the source URL; the
            // IllegalArgumentException thrown on failure is not an IOException, so it leaves both
            // this method and onHandleIntent.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }
        if (!overwrite && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it no matter how
                // many acquires happened.
                wifiLock.setReferenceCounted(false);
                // A failed acquire is only logged and the download goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String outFile = file.getAbsolutePath();
            broadcastDownloading(fromUri, outFile, originalIntent);

            // The listener gets its own copy of the request intent for its progress extras and is
            // stored in progressListener before the transfer starts so cancels can reach it.
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener = new ProgressListener(fromUri, new Intent(originalIntent)));
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs in every outcome, including exceptions that are not caught here.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was already acted on in onStartCommand.
        if ("com.mivorio.dev413647.app930516.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // These are stored before downloading so cancel requests can be compared against the
        // current download; a cancel of an earlier download does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FROM_URI");
        // A missing timestamp is 0, which matches every cancel request in onStartCommand.
        timestamp = intent.getLongExtra("com.mivorio.dev413647.app930516.extra.TIMESTAMP", 0);
        String toUri = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev413647.app930516.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev413647.app930516.extra.OVERWRITE", true);

        if (fromUri == null || toUri == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = resolveFile(fromUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel that arrived during the download makes the outcome CANCELLED even if
        // resolveFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file means an ERROR was already broadcast, so nothing more is sent.
        if (file != null)
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev413647.app930516.FileDownloader.action.CANCEL")) {
                    String cancelUri = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.mivorio.dev413647.app930516.extra.TIMESTAMP", 0);
                    // A cancel request older than the current download is ignored; one without a URI cancels the
                    // running download. Only that download ends: the queued ones go on.
                    boolean timestampMatch = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                    // With the current download stamped 1000, a cancel stamped 900 is ignored
                    // while 1000, 1200 or 0 match; an empty URI never matches any download.
                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampMatch)) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        // Sent right away on the main thread, with the cancel intent's extras and
                        // the current download's fromUri.
                        broadcastCancelled(fromUri, intent);
                    }
                }
            }
        }
        // The super call still queues every intent, cancel ones included, for onHandleIntent,
        // which skips the cancel ones.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String fromUri, String toUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev413647.app930516.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent just before the transfer starts, with the absolute output path as TO_PATH.
     */
    private void broadcastDownloading(String fromUri, String toUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev413647.app930516.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.extra.TO_PATH", toUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * totalBytes is 0 until the downloader reports a size through setTotalBytes.
     */
    private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev413647.app930516.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.extra.PROGRESS_BYTES", downloadedBytes);
        broadcastIntent.putExtra("com.mivorio.dev413647.app930516.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
