package com.mivorio.dev413647.app930516;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's listener statistics from its SHOUTCAST server's status page, "/7.html"
 * on the stream's host and port. The page holds one line inside HTML tags:
 * "currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * A failed request or a page in another form is reported through onMetadataFailed.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 10000;
    /** The page is one short line; a server that sends more is sending something else. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final MetadataListener listener;
    private String url;

    RemoteInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    StreamInfo read(String streamUrl) throws IOException {
        url = streamUrl;
        URL stream = new URL(streamUrl);
        HttpURLConnection connection = (HttpURLConnection)
                new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // The server sends the audio itself to any client that is not a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            try (InputStream in = connection.getInputStream()) {
                for (int n; length < page.length && (n = in.read(page, length, page.length - length)) != -1; )
                    length += n;
            }
            return parse(new String(page, 0, length, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /** The statistics in a 7.html page, or null when it is not in that form. */
    static StreamInfo parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new StreamInfo(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    @Override
    void deliver(StreamInfo info) {
        listener.onMetadataReceived(url, info);
    }

    @Override
    void fail() {
        listener.onMetadataFailed(url);
    }
}
