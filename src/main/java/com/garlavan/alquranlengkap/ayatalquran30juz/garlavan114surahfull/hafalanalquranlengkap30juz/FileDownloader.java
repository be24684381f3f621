/*
 * Runs file downloads one at a time on a background worker thread and reports each stage to
 * in-process listeners through local broadcasts: DOWNLOADING, repeated PROGRESS, then DOWNLOADED,
 * ERROR or CANCELLED. A start intent carries the source URI, destination path, accept header,
 * rejected MIME types, overwrite flag and timestamp. onHandleIntent reads these values and calls
 * downloadFile, which holds a Wi-Fi lock while Downloader.download fetches the bytes and a
 * ProgressTracker relays progress. Cancel intents are handled in onStartCommand on the main
 * thread, which sets volatile cancelled flags on the service and on the current tracker, and the
 * worker thread reads those flags. Each broadcast copies the extras of the request that caused it,
 * so receivers can match it to their request.
 */
package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    
    /**
     * Action of an intent that asks for a cancel; onStartCommand acts on it instead of treating it
     * as a download.
     */
    private static final String ACTION_CANCEL = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.action.CANCEL";
    
    /**
     * Each of these actions is sent through the local broadcaster with the request's extras plus
     * EXTRA_FROM_URI.
     */
    private static final String BROADCAST_ACTION_DOWNLOADING = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_PROGRESS = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ACTION_DOWNLOADED = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_CANCELLED = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_ERROR = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.FileDownloader.broadcast.ERROR";
    
    /**
     * Requests and broadcasts use the same keys, so a value copied from the request is replaced
     * when the service puts its own value under that key, as with EXTRA_FROM_URI and
     * EXTRA_TO_PATH.
     */
    private static final String EXTRA_FROM_URI = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz.extra.TIMESTAMP";
    
    /**
     * Assigned in onCreate, so every sender below relies on the service having been created first.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Tracker of the current download, set in downloadFile; onStartCommand and onDestroy set its
     * cancelled flag, which reportProgress hands back to Downloader.
     */
    ProgressTracker listener;
    
    public FileDownloader() {
        super("FileDownloader");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Flags both the service and the running tracker, so a download in progress sees the
        // cancel while the service is being torn down.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }
    
    /**
     * Written by the worker thread at the start of each request and read by onStartCommand on the
     * main thread to decide whether a cancel targets the running download.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent reads it after the download to
     * choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel counts only if it is not older than the running request, and a zero on
                // either side skips the check. Example: with a download stamped 1000, a cancel
                // stamped 900 is ignored, while one stamped 1000 or 0 cancels.
                boolean fresh = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
                // A null URI cancels whatever is running, an empty URI matches nothing, and any
                // other URI must equal the running source.
                if (uri == null || (uri.length() > 0 && uri.equals(sourceUri) && fresh)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // A running download reports CANCELLED itself when it stops.
                    if (sourceUri == null)
                        sendCancelled(sourceUri, intent);
                    // Stops the whole service, not just the current download; onDestroy then runs
                    // and sets the cancel flags again.
                    stopSelf();
                }
            }
        }
        // The intent is passed on and queued for onHandleIntent even when it is a cancel, which is
        // why onHandleIntent returns early for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        // A cancel was handled in onStartCommand; its queued copy is no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        // Stored in the volatile fields before the download starts, so a cancel that arrives
        // meanwhile is matched against this request.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destination = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite flag means true, so an existing file is fetched again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        
        // Only the URI and the destination are required; the accept header and the MIME list may
        // be null and are passed on as they are.
        if (sourceUri == null || destination == null) {
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        
        // Null comes back only after an ERROR broadcast; when overwrite is false and the file
        // exists, the existing file is returned without a download.
        File localFile = downloadFile(sourceUri, destination, accept, unacceptables, overwrite, intent);
        
        // Checked after the download returns so a cancelled transfer broadcasts CANCELLED rather
        // than DOWNLOADED, even though a file object may still be returned. A failed one has
        // already sent ERROR.
        if (cancelled && localFile != null) {
            sendCancelled(sourceUri, intent);
            return;
        }
        
        // broadcast DOWNLOADED intent
        
        if (localFile != null) {
            sendDownloaded(sourceUri, localFile.getAbsolutePath(), intent);
        }
        
    }

    /**
     * The original extras go in first, so the URI and the absolute path set afterwards replace any
     * request values under the same keys.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(broadcast);
    }


    /**
     * Resolves the destination file and, unless an existing file may be kept, broadcasts
     * DOWNLOADING and downloads into it under a Wi-Fi lock. Returns the file on success or skip,
     * and null after an IOException, which it reports as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File localFile = new File(toPath);
        // When the destination is a directory, the file name is taken from the source URI.
        if (localFile.isDirectory()) {
            // Builds a name from the URI alone, with no content disposition or MIME type to help.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            localFile = new File(localFile, filename);
        }

        // With overwrite false and an existing file, nothing is fetched and no DOWNLOADING is
        // sent, yet the caller still reports DOWNLOADED for that file.
        if (overwrite || !localFile.exists()) {

            // WIFI_MODE_FULL keeps the Wi-Fi radio active for the length of the transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally drops the lock
                    // however many acquires happened.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // An unsupported acquire is only logged, and the download goes on without
                        // the lock.
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // broadcast DOWNLOADING intent

                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                // Reports the resolved absolute path, which differs from the requested one when
                // that was a directory. Example: a directory dir and a source ending in a.mp3 give
                // dir/a.mp3.
                intent.putExtra(EXTRA_TO_PATH, localFile.getAbsolutePath());
                broadcaster.sendBroadcast(intent);

                // download the file (on this background thread)

                ProgressTracker progressTracker = listener = new ProgressTracker(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, localFile, accept, unacceptableMimeTypes, progressTracker);

            }
            catch (IOException e) {
                // Only IOException is caught here; any other exception leaves the method after the
                // finally block, with no ERROR broadcast.
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), originalIntent);
                return null;
            }

            finally {
                // Runs after success, error or any exception; isHeld skips the release when the
                // acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }

        }

        return localFile;

    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // putExtras(Intent) copies the request's extras, like the Bundle form used by the
            // other senders.
            broadcast.putExtras(originalIntent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(broadcast);
    }
    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(broadcast);
    }
    
    
    /**
     * Turns Downloader callbacks for one request into PROGRESS broadcasts and carries the cancel
     * flag back to the downloader.
     */
    final class ProgressTracker implements Downloader.DownloadListener {
    
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Volatile because it is written on the main thread and read on the download thread.
         */
        volatile boolean cancelled;
        
        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
        
        /**
         * Example: a 100 MiB total gives 5 MiB; a 10 MiB total gives 512 KiB, so 2 MiB is used;
         * before setTotalBytes runs, totalBytes is 0 and the result is also 2 MiB.
         */
        @Override
        public final int getBufferSize() {
            // 5% of totalBytes (min 2MB)
            return (int)Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }
        
        @Override
        public final void setTotalBytes(long size) {
            totalBytes = size;
        }
        
        /**
         * Broadcasts only while not cancelled, and returns the cancel flag so Downloader learns of
         * a cancel through this call.
         */
        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
        
    }
    
    /**
     * Sends the total the tracker last received, so the total is 0 if setTotalBytes was never
     * called.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(broadcast);
    }
    
}
