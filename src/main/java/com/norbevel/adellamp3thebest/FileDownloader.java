/*
 * An IntentService that downloads a URI to a file on its worker thread and reports each stage as a
 * local broadcast carrying the request's extras. onStartCommand runs on the main thread and serves
 * cancel requests at once. It sets the volatile flag in the service and in the current
 * ProgressListener. The worker reads the listener flag through each onProgress report and the
 * service flag after downloadFile returns. broadcastManager is set in onCreate, so it exists
 * before any request is handled.
 */
package com.norbevel.adellamp3thebest;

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
    /**
     * Set in onCreate and used by every broadcast, including those from ProgressListener.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a cancel or onDestroy and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * The URI of the request being handled, kept so that a cancel request can be matched against
     * it.
     */
    private volatile String fromUri;
    ProgressListener progressListener;
    /**
     * The current request's TIMESTAMP extra; 0 means none was given, and then any cancel matches.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The request's extras go in first, so FROM_URI then overrides any same key they carry.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norbevel.adellamp3thebest.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent);
        }
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norbevel.adellamp3thebest.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcast.putExtras(requestIntent.getExtras());
        }
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.norbevel.adellamp3thebest.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the file on success or when an existing file is kept. Returns null when either input
     * is null, or when an IOException occurs, after an ERROR broadcast. The
     * IllegalArgumentException for an unknown filename is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri != null && toPath != null) {
            File destination = new File(toPath);
            // For a directory, the file goes inside it under a name guessed from the URI; for
            // example "dir" becomes "dir/<guessed name>".
            if (destination.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destination = new File(destination, filename);
            }
            // Keeps the existing file with no download and no DOWNLOADING broadcast, so the caller
            // still reports it as DOWNLOADED.
            if (!overwrite && destination.exists()) {
                return destination;
            }
            // Holds Wi-Fi awake during the transfer. Because the lock is not reference counted,
            // one release frees it. A failed acquire is only logged.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String path = destination.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.norbevel.adellamp3thebest.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    broadcast.putExtras(requestIntent.getExtras());
                }
                broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.norbevel.adellamp3thebest.extra.TO_PATH", path);
                this.broadcastManager.sendBroadcast(broadcast);
                // A fresh listener for each download, so a cancel reaches the transfer that is
                // running now.
                this.progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                HttpDownloader.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, this.progressListener);
                return destination;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), requestIntent);
                return null;
            } finally {
                // Runs on every exit, including errors, so the lock is never left held.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running download as cancelled, so the worker stops
        // reporting progress.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was served in onStartCommand; it is no download.
        if ("com.norbevel.adellamp3thebest.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel that ended an earlier download does not carry over to this one.
        this.cancelled = false;
        // Stored in fields rather than locals because onStartCommand reads them from another
        // thread to match cancels.
        this.fromUri = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.norbevel.adellamp3thebest.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.norbevel.adellamp3thebest.extra.UNACCEPTABLE_MIME_TYPES");
        // Downloads overwrite existing files unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.norbevel.adellamp3thebest.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File destination = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked first, so a cancelled download reports CANCELLED even if a file was returned. A
        // null result without a cancel sends nothing more, since ERROR was already sent.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (destination != null) {
            String path = destination.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.norbevel.adellamp3thebest.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", this.fromUri);
            broadcast.putExtra("com.norbevel.adellamp3thebest.extra.TO_PATH", path);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.norbevel.adellamp3thebest.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.norbevel.adellamp3thebest.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.norbevel.adellamp3thebest.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it
                boolean matches = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty one never matches. Otherwise
                // the URI must equal the current one and pass the timestamp check: with a current
                // timestamp of 1000, a cancel stamped 900 is ignored and one stamped 1000 or 1100
                // applies. The broadcast reports the current URI.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matches)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, including a cancel request, is still passed on to IntentService, whose
        // worker skips a cancel request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download callback for HttpDownloader. cancelled is set from the main thread to stop
     * reporting and to signal the transfer.
     */
    private final class ProgressListener implements HttpDownloader.Callback {
        boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressInterval() {
            // Reports every 5% of the total but never more often than every 2097152 bytes (2 MiB).
            // For 104857600 total bytes the interval is 5242880. For 10485760 bytes, 5% is 524288,
            // so 2 MiB applies, as it also does before any content length is known.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!this.cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.norbevel.adellamp3thebest.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.norbevel.adellamp3thebest.extra.FROM_URI", this.fromUri);
                broadcast.putExtra("com.norbevel.adellamp3thebest.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.norbevel.adellamp3thebest.extra.TOTAL_BYTES", this.totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return this.cancelled;
        }

        @Override
        public final void onContentLength(long contentLength) {
            // If this is never called, totalBytes stays 0 and PROGRESS carries a TOTAL_BYTES of 0.
            this.totalBytes = contentLength;
        }
    }
}
