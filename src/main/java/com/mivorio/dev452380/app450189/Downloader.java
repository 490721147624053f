/*
 * Downloads one URL to a file in a single static call. A redirect loop ends with an open 2xx
 * connection, and the content type is checked against a reject list. The body is copied in
 * buffer-sized chunks into a .part file while a listener gets progress and may cancel. The length
 * is then checked against Content-Length, and only after that is the .part file renamed to the
 * output.
 */
package com.mivorio.dev452380.app450189;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP(S). The data goes to a ".part" file beside the output,
 * which is renamed to the output only once complete; on an error or a cancel it is deleted.
 */
public class Downloader {

    public interface DownloadListener {
        // Called after each getBufferSize() bytes and at the end; returning true cancels.
        boolean onProgress(long bytesSoFar);

        // The Content-Length (-1 if unknown), given before any progress.
        void setTotalBytes(long bytes);

        int getBufferSize();
    }

    /**
     * Returns true once the output is complete, false when the listener cancelled. Throws for an
     * HTTP error status, an unacceptable content type or a broken transfer.
     */
    public static boolean download(String fromUri, File output, String acceptHeader,
                                   Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        URL url = new URL(fromUri);
        HttpURLConnection connection = null;
        // Redirects are followed here, since HttpURLConnection does not follow one to another protocol.
        for (int redirects = 0; connection == null; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx with a Location goes round again, and the new URL is resolved against the
            // current one, so a relative Location works. With redirects counting 0 to 4, five
            // redirects are followed; a sixth 3xx, or a 3xx without Location, falls to the error
            // branch below.
            if (code / 100 == 3 && location != null && redirects < 5) {
                connection.disconnect();
                connection = null;
                url = new URL(url, location);
            } else if (code / 100 != 2) {
                String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
                connection.disconnect();
                throw new IOException(message);
            }
        }
        // The .part file sits in the same folder as the output, so the final step is a rename
        // within one folder.
        File part = new File(output.getPath() + ".part");
        boolean complete = false;
        try {
            String contentType = connection.getContentType();
            // The match is by prefix and ignores case, so an entry "text/html" also rejects
            // "text/html; charset=UTF-8".
            if (contentType != null && unacceptableMimeTypes != null) {
                for (String mimeType : unacceptableMimeTypes) {
                    if (contentType.toLowerCase(Locale.US).startsWith(mimeType.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + url);
                    }
                }
            }
            long total = connection.getContentLength();
            listener.setTotalBytes(total);
            byte[] buffer = new byte[listener.getBufferSize()];
            long bytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                // filled counts the bytes waiting in the buffer. Data is written only when the
                // buffer is full, so progress comes in whole-buffer steps. Example with 8192-byte
                // buffers and a 20000-byte body: onProgress(8192), onProgress(16384), then the
                // last 3616 bytes are written after the loop and reported as 20000.
                int filled = 0;
                for (int read; (read = in.read(buffer, filled, buffer.length - filled)) >= 0; ) {
                    filled += read;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        bytes += filled;
                        filled = 0;
                        if (listener.onProgress(bytes)) {
                            // Returning here still runs both finally blocks: the streams close,
                            // the connection is dropped and the .part file is deleted.
                            return false;
                        }
                    }
                }
                out.write(buffer, 0, filled);
                bytes += filled;
            } finally {
                out.close();
                in.close();
            }
            // A length of -1 means unknown and skips this check; otherwise any difference, shorter
            // or longer, fails the download.
            if (total >= 0 && bytes != total) {
                throw new IOException("Incomplete transfer, " + bytes + " of " + total + " bytes: " + url);
            }
            // The last progress call comes before the rename, so a cancel at this point still
            // leaves no output file.
            if (listener.onProgress(bytes)) {
                return false;
            }
            if (!part.renameTo(output)) {
                throw new IOException("Unable to write " + output);
            }
            complete = true;
            return true;
        } finally {
            connection.disconnect();
            // Every exit except the successful return, a cancel included, removes the partial
            // file.
            if (!complete) {
                part.delete();
            }
        }
    }
}
