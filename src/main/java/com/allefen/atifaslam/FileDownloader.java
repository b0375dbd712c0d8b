/*
 * Runs downloads one at a time on an IntentService worker thread and reports each stage as a local
 * broadcast. onHandleIntent reads the URI, target path and options from the start intent.
 * downloadFile then resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * HttpDownloader with a ProgressBroadcaster. A CANCEL intent is matched in onStartCommand on the
 * main thread, ahead of the queue, and sets the volatile flags that the worker and the listener
 * read. Every broadcast copies the extras of the originating intent and then adds the URI and the
 * extras for that stage.
 */
package com.allefen.atifaslam;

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
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Describe the download being handled. They are written by the worker in onHandleIntent and
     * read by onStartCommand on the main thread to match CANCEL requests, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Replaced for each download; cancel and onDestroy flag it so that its next progress callback
     * returns true to HttpDownloader.
     */
    ProgressBroadcaster listener;
    /**
     * Set in onCreate; every broadcast method uses it, so none may run before then.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns HttpDownloader progress callbacks into PROGRESS broadcasts, using a copy of the start
     * intent for the extras.
     */
    private final class ProgressBroadcaster implements HttpDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressBroadcaster(String uri, Intent intent) {
            fromUri = uri;
            this.intent = intent;
        }

        /**
         * Until setTotalBytes runs, totalBytes is 0, so the 2MB floor applies. For a 100MB total
         * this gives 5MB; for 10MB, 5% is 0.5MB, so the floor of 2MB wins.
         */
        @Override
        public final int getBufferSize()
        {
            // 5% of the total size, but at least 2MB
            return (int) Math.max(totalBytes * 0.05, 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long bytes)
        {
            totalBytes = bytes;
        }

        /**
         * After cancellation no further PROGRESS broadcasts are sent, and true is returned on
         * every later call.
         */
        @Override
        public final boolean onProgress(long bytesSoFar) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytesSoFar, totalBytes, intent);
            }

            return cancelled;
        }
    }

    /**
     * Returns the file written, or the existing file untouched when overwrite is false. Returns
     * null on null arguments or an IOException, after broadcasting ERROR. Throws
     * IllegalArgumentException if no file name can be derived for a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent)
    {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File targetFile;
        targetFile = new File(toPath);
        // A directory target gets a file name guessed from the URL by URLUtil.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }
        // An existing file is returned without a DOWNLOADING broadcast, and the caller still
        // reports it as DOWNLOADED.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio awake for the transfer.
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Builder-FileDownloader");
        try {
            if (wl != null) {
                // Not reference counted, so a single release frees the lock. A failed acquire is
                // only logged, and the download goes ahead without the lock.
                wl.setReferenceCounted(false);
                try { wl.acquire(); } catch (UnsupportedOperationException ex) { ex.printStackTrace(); }
            }

            // Notify that we're starting
            broadcastDownloading(fromUri, targetFile.getAbsolutePath(), originalIntent);

            // A fresh listener per download means a cancel flag left on an earlier one does not
            // carry over.
            listener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            targetFile = null;
        } finally {
            // Released only if held, which also covers an acquire that failed. The lock is
            // released even when HttpDownloader throws an unchecked exception.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        return targetFile;
    }

    /**
     * The copied extras let receivers match the broadcast to their own request; FROM_URI and
     * TO_PATH are put afterwards, so they replace any copied values.
     */
    private void broadcastDownloading(String uri, String path, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.allefen.atifaslam.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", uri);
        intent.putExtra("com.allefen.atifaslam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the listener on the worker thread during the transfer.
     */
    private void broadcastProgress(String uri, long bytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.allefen.atifaslam.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", uri);
        intent.putExtra("com.allefen.atifaslam.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.allefen.atifaslam.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.allefen.atifaslam.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", uri);
        intent.putExtra("com.allefen.atifaslam.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from onStartCommand when a CANCEL request matches.
     */
    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.allefen.atifaslam.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Flags any transfer still running so that it stops at its next progress callback; no
     * CANCELLED broadcast is sent here.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has done its work in onStartCommand; each download starts uncancelled.
        if ("com.allefen.atifaslam.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Records the current download so that onStartCommand can match cancel requests against
        // it.
        cancelled = false;
        fromUri = intent.getStringExtra("com.allefen.atifaslam.extra.FROM_URI");
        // A timestamp of 0 means none was given, and the cancel check then skips the ordering
        // test.
        timestamp = intent.getLongExtra("com.allefen.atifaslam.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.allefen.atifaslam.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.allefen.atifaslam.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.allefen.atifaslam.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.allefen.atifaslam.extra.OVERWRITE", true);

        // Missing parameters are reported as ERROR, and FROM_URI may be null in that broadcast.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File targetFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancelled download gets no DOWNLOADED broadcast; a CANCEL request already broadcast
        // CANCELLED from onStartCommand.
        if (cancelled) {
            return;
        }

        if (targetFile != null) {
            // Notify of completion
            broadcastCompleted(fromUri, targetFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a
     * download is still running. The superclass call still queues the CANCEL intent, which
     * onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.allefen.atifaslam.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.allefen.atifaslam.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.allefen.atifaslam.extra.TIMESTAMP", 0);
                    // The cancel applies unless both timestamps are set and the cancel is older.
                    // For example, a current download stamped 1000 is cancelled by a request
                    // stamped 1000 or 0, but not by one stamped 900.
                    boolean ok = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A null FROM_URI cancels whatever is current; an empty one never matches; any
                    // other value must equal the current URI and pass the timestamp check.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && ok)) {
                        cancelled = true;
                        if (listener != null) listener.cancelled = true;
                        // The broadcast names the current download's URI, not the value in the
                        // request.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * DOWNLOADED carries the absolute path actually used, which may differ from TO_PATH when a
     * directory was given.
     */
    private void broadcastCompleted(String uri, String path, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.allefen.atifaslam.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.allefen.atifaslam.extra.FROM_URI", uri);
        intent.putExtra("com.allefen.atifaslam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
}
