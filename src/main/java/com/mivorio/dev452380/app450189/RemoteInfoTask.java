/*
 * Works as a background task: doInBackground fetches and parses the status page into a
 * ListenerStats, and onPostExecute passes the result to the callback. Before each null return,
 * doInBackground records errorCode and errorHtml, which onPostExecute reads. Fetch and parse
 * failures are never thrown out of the task; each becomes a null result with one of the three
 * error codes.
 */
package com.mivorio.dev452380.app450189;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page (/7.html) of a live stream's server and reads its one
 * CSV line: current listeners, stream status, peak, max, unique listeners, bitrate, song title.
 * Run with the stream URL; the page is looked up at the same scheme, host and port.
 */
final class RemoteInfoTask extends TrackInfoTask<String, ListenerStats> {

    /** The page came back without a body of enough fields. */
    static final int ERROR_NO_STATS = -1;
    /** The page could not be fetched. */
    static final int ERROR_IO = -2;
    /** A count on the page is not a number. */
    static final int ERROR_NOT_A_NUMBER = -3;

    /** Receives the result on the main thread. */
    interface LoaderCallback {
        /** The server's stats, or null when nothing usable came back (after onError). */
        void onResult(ListenerStats stats);

        /**
         * Why the lookup failed: ERROR_NO_STATS or ERROR_NOT_A_NUMBER with the page as received,
         * ERROR_IO with html null.
         */
        default void onError(String html, int code) {
        }

        /** The task was cancelled; nothing else will come. */
        default void onCancelled() {
        }
    }

    private final LoaderCallback callback;
    /**
     * Set to the page text as soon as it is read, so it holds the page on either parse failure and
     * stays null when the fetch failed.
     */
    private String errorHtml;
    private int errorCode;

    RemoteInfoTask(LoaderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        String html;
        try {
            URL stream = new URL(params[0]);
            // When the stream URL names no port, getPort returns -1 and the page URL uses the
            // scheme's default port; the stream URL's path and query are dropped.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast v1 servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 becomes an IOException, so it takes the ERROR_IO path.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                html = read(connection.getInputStream());
            } finally {
                // The connection is closed even when the read throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
            return null;
        }
        errorHtml = html;
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body");
        // Parsing starts at the '>' that closes the body tag, so a tag with attributes is skipped;
        // with no body tag there are no stats.
        start = start < 0 ? -1 : lower.indexOf('>', start);
        if (start < 0) {
            errorCode = ERROR_NO_STATS;
            return null;
        }
        int end = lower.indexOf("</body>", start);
        // The limit of 7 keeps commas in the song title: a body of "12,1,40,100,9,128,Song, Live"
        // gives six counts and the title "Song, Live". Without a closing body tag, the rest of the
        // page is used.
        String[] fields = html.substring(start + 1, end < 0 ? html.length() : end).trim().split(",", 7);
        // Six counts with no title are accepted, and the title is then empty.
        if (fields.length < 6) {
            errorCode = ERROR_NO_STATS;
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // Each count is trimmed, so spaces around the commas are allowed.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            errorCode = ERROR_NOT_A_NUMBER;
            return null;
        }
        return new ListenerStats(values[0], values[1], values[2], values[3], values[4], values[5],
                fields.length > 6 ? fields[6] : "");
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop reads until read returns -1. The body is decoded as UTF-8 only at the end,
            // so multi-byte characters split across buffers stay whole.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // On failure, onError runs first and then onResult(null).
        if (stats == null) {
            callback.onError(errorHtml, errorCode);
        }
        callback.onResult(stats);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
