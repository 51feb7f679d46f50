/*
 * Runs RemoteInfoTask against a local HTTP server that mimics a stream server's status page, and
 * checks what the task hands its listener, plus how TimeFormatter writes times. Each test sets
 * page, then fetch starts the task on streamUrl, waits for it and idles the main looper. Every
 * listener call is appended to heard as one line of text.
 */
package com.mivorio.dev413647.app930516;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoPartsTest {
    private HttpServer server;
    private String page;
    private String streamUrl;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build streamUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Like a SHOUTCAST server: a non-browser client would get the audio.
            boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
            byte[] body = (browser ? page : "audio").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html is served, so the expected results hold only if the task turns this stream
        // address into a request for /7.html on the same host and port, sent with a browser-like
        // User-Agent.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch() throws Exception {
        RemoteInfoTask task = new RemoteInfoTask(new MetadataListener() {
            @Override
            public void onMetadataReceived(String url, StreamInfo info) {
                heard.add(url + " " + info.currentListeners + "," + info.online + "," + info.peakListeners + ","
                        + info.maxListeners + "," + info.uniqueListeners + "," + info.bitrate + " " + info.getSongTitle());
            }

            @Override
            public void onMetadataFailed(String url) {
                heard.add("failed " + url);
            }
        });
        task.execute(streamUrl).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStreamServersStatusLine() throws Exception {
        page = "<html><body>12,1,40,100,9,128,Band - Song, live &amp; loud</body></html>";
        fetch();
        // The seventh field keeps its comma and has &amp; decoded, so the title is everything
        // after the sixth comma.
        assertEquals(List.of(streamUrl + " 12,1,40,100,9,128 Band - Song, live & loud"), heard);
    }

    @Test
    public void reportsAPageInAnotherFormAsFailed() throws Exception {
        page = "<html><body>Server is busy</body></html>";
        fetch();
        assertEquals(List.of("failed " + streamUrl), heard);
    }

    @Test
    public void formatsTimes() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65,999 ms is 65 whole seconds; the fraction is dropped, giving 1:05.
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("1:02:03", TimeFormatter.format(3_723_000));
    }
}
