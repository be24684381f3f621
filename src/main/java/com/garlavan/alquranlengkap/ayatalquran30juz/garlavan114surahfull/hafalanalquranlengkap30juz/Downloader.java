package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a URI to a file on the calling thread, reporting progress after each chunk.
 */
final class Downloader {

    interface DownloadListener {
        int getBufferSize();

        void setTotalBytes(long size);

        /**
         * @return true to stop the download; the partial file is then deleted.
         */
        boolean reportProgress(long progressBytes);
    }

    private Downloader() {
    }

    static void download(String fromUri, File toFile, String accept, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        try {
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection)connection).getResponseCode();
                // Any status outside 200–299, redirects among them, fails before a file is made.
                if (status < 200 || status > 299)
                    throw new IOException("HTTP status " + status + " for " + fromUri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Text/HTML; charset=UTF-8" becomes "text/html", so the set must hold
                // lowercase types without parameters.
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mediaType))
                    throw new IOException("Unacceptable content type " + mediaType + " for " + fromUri);
            }

            // getContentLength gives -1 when the length is unknown or over Integer.MAX_VALUE.
            listener.setTotalBytes(connection.getContentLength());

            File folder = toFile.getParentFile();
            if (folder != null)
                folder.mkdirs();

            // The buffer size must be positive. With 0, readChunk returns 0 and the file stays
            // empty.
            byte[] chunk = new byte[listener.getBufferSize()];
            long progressBytes = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                int length;
                // A chunk of 0 bytes means the end of the stream. The listener can stop after each
                // chunk written.
                while (!stopped && (length = readChunk(in, chunk)) > 0) {
                    out.write(chunk, 0, length);
                    progressBytes += length;
                    stopped = listener.reportProgress(progressBytes);
                }
            }
            finally {
                out.close();
                in.close();
            }
            // Only a stop by the listener deletes the file. When an exception is thrown, the
            // partial file stays.
            if (stopped)
                toFile.delete();
        }
        finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection)connection).disconnect();
        }
    }

    /**
     * Fills chunk as far as the stream goes; returns the number of bytes read.
     */
    private static int readChunk(InputStream in, byte[] chunk) throws IOException {
        int length = 0;
        int read;
        // Keeps reading because one read may return fewer bytes than asked. A short chunk then
        // only comes at the end of the stream.
        while (length < chunk.length && (read = in.read(chunk, length, chunk.length - length)) > 0)
            length += read;
        return length;
    }
}
