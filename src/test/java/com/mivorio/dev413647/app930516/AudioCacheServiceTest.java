/*
 * Drives a bound AudioCacheService through its start intents and direct methods, the way the app
 * would. CacheHost's pump hands each intent the service starts, such as those for the downloader,
 * to its service and runs the worker and main loopers until nothing more is started. The tests
 * cover a download followed by the same URL again, a cancel during the transfer, delete, save and
 * load across two instances, changing and merging map files, a download that ends after a file
 * change, and failures. Results are read from the service's state and from the broadcasts
 * CacheHost records.
 */
package com.mivorio.dev413647.app930516;

import static com.mivorio.dev413647.app930516.CacheHost.P;
import static com.mivorio.dev413647.app930516.CacheItem.Status.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioCacheServiceTest extends CacheHost {
    private AudioCacheService cache;

    @Before
    public void setUp() {
        cache = bindCache();
    }

    /**
     * Every action carries the fixed file name saved.dat, which the SAVE_CACHE and LOAD_CACHE test
     * relies on; the other actions ignore it.
     */
    private Intent action(String name, String url) {
        return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.FILENAME", "saved.dat");
    }

    @Test
    public void downloadThenTheSameUrlAgain() throws Exception {
        // 100000 bytes are well under 2 MiB.
        String url = serve("/a.mp3", "audio/mpeg", new byte[100000]);
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(action("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        pump();
        // A single PROGRESS: blocks are never under 2 MiB.
        assertEquals(asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED",
                "AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED"), names);
        CacheItem item = cache.getCacheItem(url);
        assertEquals(DOWNLOADED, item.status);
        // CacheUpdateTask's check of a downloaded item.
        assertTrue(item.downloaded && new File(cache.getFilePath(item.fileName)).length() == 100000);
        // With AUTOPLAY set, the PendingIntent's activity is started once the download is done.
        assertEquals("test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second DOWNLOAD of a cached URL starts no downloader; the ALREADY_IN_CACHE broadcast
        // arrives only once the main looper runs.
        cache.onStartCommand(action("DOWNLOAD", url), 0, 2);
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, extra("AudioCache.ALREADY_IN_CACHE", "FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelOfARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        server.createContext("/slow.mp3", exchange -> {
            // The user cancels while the download runs (the main thread waits in pump meanwhile).
            cache.cancelDownload(url);
            // Runs the cancel's started intents before any bytes are sent, so the transfer is cut
            // off while the request is still open.
            deliver();
            exchange.sendResponseHeaders(200, 100);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
            }
        });
        cache.downloadFile(url);
        pump();
        assertEquals(CANCELLED, cache.getCacheItem(url).status);
        assertFalse(names.contains("AudioCache.ERROR"));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteOfACachedFile() throws Exception {
        File file = File.createTempFile("cached", ".mp3");
        cache.cacheMap.setPath("u", file.getPath());
        cache.setDownloaded("u", true);
        cache.onStartCommand(action("DELETE", "u"), 0, 1);
        pump();
        assertEquals(file.getPath(), extra("AudioCache.DELETED", "TO_PATH"));
        assertFalse(file.exists() || cache.isItemCached("u"));
        // After the delete, the entry's status goes back to READY.
        assertEquals(READY, cache.getCacheItem("u").status);
    }

    @Test
    public void saveThenLoadInANewInstance() throws Exception {
        cache.cacheMap.setPath("u", "/music/u.mp3");
        cache.setDownloaded("u", true);
        cache.onStartCommand(action("SAVE_CACHE", null), 0, 1);
        pump();
        assertEquals("saved.dat", extra("AudioCache.SAVED", "FILENAME"));
        cache.onDestroy();
        // A new process: the registry starts empty.
        AudioCacheService.registerMap("saved.dat", null);
        // Clearing the services map makes bindCache build a fresh service instead of reusing the
        // destroyed one.
        services.clear();
        AudioCacheService next = bindCache();
        next.onStartCommand(action("LOAD_CACHE", null), 0, 1);
        // Both LOAD_CACHE and changeFile happen before pump runs any started work.
        next.changeFile("saved.dat");
        pump();
        assertEquals("saved.dat", extra("AudioCache.LOADED", "FILENAME"));
        assertTrue(next.isItemCached("u"));
        assertEquals("/music/u.mp3", next.getFilePath("u"));
    }

    @Test
    public void changeFileThenMergeAndDeleteAnOlderFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("old", true);
        // An older map written to app-private storage as old.dat gives mergeAndDelete something to
        // read.
        try (OutputStream out = app.openFileOutput("old.dat", 0)) {
            old.write(out);
        }
        cache.changeFile("current.dat");
        cache.setStatus("new", QUEUED);
        cache.mergeAndDelete("old.dat");
        pump();
        assertTrue(cache.isItemCached("old"));
        assertEquals(QUEUED, cache.getCacheItem("new").status);
        // After the merge, the registry maps current.dat to this service's map and holds nothing
        // for old.dat, whose file is gone.
        assertSame(cache.cacheMap, AudioCacheService.getMap("current.dat"));
        assertNull(AudioCacheService.getMap("old.dat"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        // Merging the now deleted file again starts no service.
        cache.mergeAndDelete("old.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadFinishingAfterAFileChangeIsRecordedByTheUpdater() throws Exception {
        String url = serve("/b.mp3", "audio/mpeg", new byte[10]);
        cache.changeFile("one.dat");
        cache.downloadFile(url);
        // The download starts while one.dat is current and finishes after the switch to two.dat;
        // its result is then found in one.dat's saved file, not in the current map.
        cache.changeFile("two.dat");
        pump();
        assertEquals(url, extra("AudioCache.DOWNLOADED", "FROM_URI"));
        assertFalse(cache.isItemTracked(url));
        try (InputStream in = app.openFileInput("one.dat")) {
            assertTrue(AudioCacheMap.read(in).isCached(url));
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failures() throws Exception {
        String missing = url("/missing.mp3");
        // Served as text/html although the path ends in .mp3; the error message is expected to
        // name that type.
        String page = serve("/page.mp3", "text/html; charset=utf-8", new byte[10]);
        cache.downloadFile(missing);
        cache.downloadFile(page);
        pump();
        assertEquals(asList(ERROR, ERROR), asList(cache.getCacheItem(missing).status, cache.getCacheItem(page).status));
        assertTrue(extra("AudioCache.ERROR", "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getFilePath(page)).exists());
        // Missing parameters: no url starts nothing, no path is answered with ERROR.
        cache.onStartCommand(action("DOWNLOAD", null), 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());
        // Calls the downloader directly with a URL but no TO_PATH.
        service(FileDownloader.class).onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", page));
        pump();
        assertEquals("Invalid parameters", extra("FileDownloader.ERROR", "ERROR_MESSAGE"));
    }
}
