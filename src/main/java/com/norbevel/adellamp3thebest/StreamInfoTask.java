/*
 * Runs as an AsyncTask. doInBackground derives the status page from the stream URL, downloads it,
 * parses it with LoadResult.parse and records an error code in a field. onPostExecute then runs on
 * the main thread, reports that code and always delivers a result, using LoadResult.none() in
 * place of null. url and errorCode are written in the background step and read after it. The base
 * task gets a null TrackInfoCallback, so results go out only through loadCallback.
 */
package com.norbevel.adellamp3thebest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast metadata from the 7.html page of its server.
 */
class StreamInfoTask extends TrackInfoTask {
    private final Callbacks.LoadCallback loadCallback;
    private String url;
    /**
     * 0 on success, -1 when the URL or the connection fails, -3 when the page is read but
     * LoadResult.parse gives null.
     */
    private int errorCode;

    StreamInfoTask(Callbacks.LoadCallback loadCallback) {
        super(null);
        this.loadCallback = loadCallback;
    }

    /** "http://host:8000/live" gives "http://host:8000/7.html". */
    static String statusPageOf(String streamUrl) throws IOException {
        final URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(statusPageOf(url)).openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // The size is checked before each write, so reading stops past 65536 bytes and can
                // overshoot it by at most one 4096-byte chunk less one byte.
                for (int n = in.read(buffer); (n != -1) && (out.size() < 65536); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                final LoadResult result = LoadResult.parse(out.toString("UTF-8"));
                errorCode = result != null ? 0 : -3;
                return result;
            } finally {
                // Runs after the stream has been closed, whether parsing succeeded or threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed stream URL from statusPageOf and the 15-second connect or
            // read timeouts.
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        final LoadResult loaded = result != null ? (LoadResult) result : LoadResult.none();
        // onError is called before onLoaded, so the callback learns of the failure before it
        // receives the empty result.
        if (errorCode != 0) {
            loadCallback.onError(url, errorCode);
        }
        loadCallback.onLoaded(loaded);
    }
}
