/*
 * Tests the FileDownloader service directly against CacheHost's loopback server. Downloads are run
 * through onHandleIntent or onStartCommand, while handlers on the server thread send cancels and
 * further downloads mid-transfer to show how a cancel's TIMESTAMP and extras pick which download
 * it ends. Results are checked through the recorded broadcast names and extras, the Accept header
 * the server saw and the files left on disk.
 */
package com.mivorio.dev413647.app930516;

import static com.mivorio.dev413647.app930516.CacheHost.P;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;

public class FileDownloaderTest extends CacheHost {
    private FileDownloader downloader;
    private File to;

    @Before
    public void setUp() {
        downloader = service(FileDownloader.class);
        to = new File(app.getFilesDir(), "track.mp3");
    }

    private Intent intent(String action, String url, long timestamp) {
        // Cancels carry no target path.
        return new Intent(P + "FileDownloader.action." + action).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", action.equals("CANCEL") ? null : to.getPath()).putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    @Test
    public void downloadsWithProgressInBlocksOfFivePercent() throws Exception {
        // 5% of 41 MiB, 2149580 bytes, is above the 2 MiB floor.
        String url = serve("/big.mp3", "audio/mpeg", new byte[41 << 20]);
        downloader.onHandleIntent(intent("DOWNLOAD", url, 1));
        pump();
        assertEquals("audio/*", accept);
        assertEquals(asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS"), names.subList(0, 2));
        // The first PROGRESS comes after one full block of 2149580 bytes.
        assertEquals(2149580, heard.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        // Twenty blocks give 42991600 bytes, 16 short of 41 MiB, so a 21st PROGRESS at index 21
        // reports the full size before DOWNLOADED at 22.
        assertEquals(41 << 20, heard.get(21).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals("FileDownloader.DOWNLOADED", names.get(22));
        assertEquals(41 << 20, to.length());
    }

    @Test
    public void cancelDuringTheTransferStopsItAndLeavesNoFile() throws Exception {
        String url = url("/slow.mp3");
        server.createContext("/slow.mp3", exchange -> {
            // Both cancels arrive while the download stamped 2000 runs; the older one is ignored.
            downloader.onStartCommand(intent("CANCEL", url, 1000), 0, 2);
            downloader.onStartCommand(intent("CANCEL", url, 3000), 0, 3);
            exchange.sendResponseHeaders(200, 100);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
            }
        });
        downloader.onHandleIntent(intent("DOWNLOAD", url, 2000));
        pump();
        assertEquals(asList("FileDownloader.DOWNLOADING", "FileDownloader.CANCELLED", "FileDownloader.CANCELLED"), names);
        // The first CANCELLED carries the 3000 stamp of the newer cancel.
        assertEquals(3000, heard.get(1).getLongExtra(P + "extra.TIMESTAMP", 0));
        assertFalse(to.exists());
    }

    @Test
    public void aFolderTargetTakesTheUrlsNameAndACancelWithoutExtrasEndsTheRunningDownload() throws Exception {
        String url = serve("/named.mp3", "audio/mpeg", new byte[200]);
        // With a folder as TO_PATH the file takes the last path segment of the URL, here
        // named.mp3.
        downloader.onHandleIntent(intent("DOWNLOAD", url, 1).putExtra(P + "extra.TO_PATH", app.getFilesDir().getPath()));
        pump();
        assertEquals(200, new File(app.getFilesDir(), "named.mp3").length());
        names.clear();
        String slow = url("/slow.mp3");
        server.createContext("/slow.mp3", exchange -> {
            // This cancel has no URL and no stamp.
            downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 2);
            exchange.sendResponseHeaders(200, 100);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
            }
        });
        downloader.onHandleIntent(intent("DOWNLOAD", slow, 2));
        pump();
        assertEquals(asList("FileDownloader.DOWNLOADING", "FileDownloader.CANCELLED", "FileDownloader.CANCELLED"), names);
        assertFalse(to.exists());
    }

    @Test
    public void cancelEndsOnlyTheRunningDownloadAndTheQueuedOneGoesOn() throws Exception {
        String url = url("/slow.mp3");
        String queued = serve("/queued.mp3", "audio/mpeg", new byte[300]);
        File other = new File(app.getFilesDir(), "queued.mp3");
        server.createContext("/slow.mp3", exchange -> {
            // A second download is queued while the first is still in the handler, then a cancel
            // stamped 0 is sent for the first URL.
            downloader.onStartCommand(intent("DOWNLOAD", queued, 2).putExtra(P + "extra.TO_PATH", other.getPath()), 0, 2);
            downloader.onStartCommand(intent("CANCEL", url, 0), 0, 3);
            // The system destroys a service that stopped itself.
            if (shadowOf(downloader).isStoppedBySelf())
                downloader.onDestroy();
            exchange.sendResponseHeaders(200, 100);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
            }
        });
        downloader.onStartCommand(intent("DOWNLOAD", url, 1), 0, 1);
        pump();
        assertEquals(asList("FileDownloader.DOWNLOADING", "FileDownloader.CANCELLED", "FileDownloader.CANCELLED",
                "FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED"), names);
        assertFalse(to.exists());
        assertEquals(300, other.length());
    }
}
