/*
 * Copies an http(s) response body into a file. download opens the connection and rejects any
 * status outside 2xx or any listed MIME type. It then reports the content length and copies in 16
 * KB chunks, calling onProgress at interval boundaries and once at the end. A true return from
 * onProgress ends the copy early. The complete flag is set only after a whole, uncancelled copy,
 * and finally deletes the file in every other case, whether an exception was thrown or the
 * download was cancelled.
 */
package com.norbevel.adellamp3thebest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads an http(s) address into a file with HttpURLConnection, reporting its progress. A
 * download that fails, is refused or is cancelled leaves no half file behind.
 */
final class HttpDownloader {

    interface Callback {
        /** Bytes between two progress reports. */
        int getProgressInterval();

        /** Returns true to cancel the download, which then ends quietly with no file. */
        boolean onProgress(long progressBytes);

        void onContentLength(long contentLength);
    }

    private HttpDownloader() {
    }

    static void download(String fromUri, File destination, String acceptHeader,
            Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        boolean complete = false;
        try {
            final int code = connection.getResponseCode();
            // Only 2xx responses go on; for example, 304 or 404 throws before any file is opened.
            if ((code < 200) || (code >= 300)) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            final String type = connection.getContentType();
            if ((type != null) && (unacceptableMimeTypes != null)
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            final long length = connection.getContentLengthLong();
            // The length is -1 when the server sends none, and callers then get 0.
            callback.onContentLength(Math.max(length, 0));
            // The interval is clamped to at least 1 so that the modulo below never divides by
            // zero.
            final long interval = Math.max(callback.getProgressInterval(), 1);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                final byte[] buffer = new byte[16384];
                long total = 0;
                long nextReport = interval;
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    total += n;
                    if ((total >= nextReport) && callback.onProgress(total)) {
                        return;
                    }
                    // Moves the next report to the next multiple of the interval above total. With
                    // interval 1000 and total 2500, the next report is at 3000. A chunk that
                    // crosses several multiples still gives only one report.
                    nextReport = total - (total % interval) + interval;
                }
                // A connection closed early ends the stream as if the file were whole.
                if (total < length) {
                    // With an unknown length of -1 this check can never fire.
                    throw new IOException("Incomplete download: " + total + " of " + length + " bytes from " + fromUri);
                }
                // A final report with the full total always comes, even if the last chunk already
                // reported; returning true here still discards the finished file.
                if (callback.onProgress(total)) {
                    return;
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                // Runs after try-with-resources has closed both streams, so the file is no longer
                // open when it is deleted.
                destination.delete();
            }
        }
    }
}
