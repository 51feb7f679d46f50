package com.mivorio.dev413647.app930516;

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
 * Fetches a URL into a file with an HTTP GET.
 */
public final class Downloader {
    public interface TransferListener {
        /**
         * The size of the blocks copied between progress reports.
         */
        int getBufferSize();

        /**
         * Called after each block with the bytes copied so far. Returning true stops the transfer.
         */
        boolean onProgress(long progressBytes);

        /**
         * Called before the copy with the response's content length, or 0 when it is unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * An HTTP error status or a content type in unacceptableMimeTypes is an IOException. A
     * transfer that fails or is stopped by the listener leaves no file behind; a stopped one
     * returns normally.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            if (listener != null)
                listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            byte[] buffer = new byte[listener != null ? listener.getBufferSize() : 8192];
            long progress = 0;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int count = buffer.length; count == buffer.length; ) {
                    // Fills a whole block before writing it, so progress moves in buffer-size steps.
                    count = 0;
                    for (int n; count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) > 0; )
                        count += n;
                    if (count == 0)
                        break;
                    out.write(buffer, 0, count);
                    progress += count;
                    if (listener != null && listener.onProgress(progress))
                        return;
                }
                complete = true;
            } finally {
                if (!complete)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
