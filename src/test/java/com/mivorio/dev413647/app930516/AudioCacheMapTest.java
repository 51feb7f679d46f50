/*
 * Exercises the audio cache map on its own: how many status-listener notifications repeated status
 * and downloaded changes produce, how paths resolve by key or by stored path, and what merging a
 * newer map keeps and deletes. Both the constructor's callback and the status listener append to
 * the one told list, so each assertion sees their calls in order.
 */
package com.mivorio.dev413647.app930516;

import static com.mivorio.dev413647.app930516.CacheItem.Status.QUEUED;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest extends CacheHost {
    private final List<String> told = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap((key, path, success) -> told.add(key + " " + path + " " + success));

    @Test
    public void changesAreToldOnceAndPathsResolve() {
        map.statusListener = (key, status) -> told.add(key + " " + status);
        map.setStatus("u", QUEUED);
        map.setStatus("u", QUEUED);
        map.setDownloaded("u", true);
        map.setDownloaded("u", true);
        map.setProgress("v", 50);
        // Four calls on u give two notifications, and a progress update alone does not make v
        // tracked.
        assertEquals(asList("u QUEUED", "u QUEUED"), told);
        assertFalse(map.isTracked("v"));
        map.setPath("u", "/music/u.mp3");
        // A path that no entry holds resolves to the empty string.
        assertEquals(asList("/music/u.mp3", "/music/u.mp3", ""),
                asList(map.getPath("u"), map.getPath("/music/u.mp3"), map.getPath("/music/v.mp3")));
    }

    @Test
    public void mergeKeepsTheNewerItemsAndDeletesTheFilesTheyReplace() throws Exception {
        File replaced = File.createTempFile("replaced", ".mp3");
        AudioCacheMap newer = new AudioCacheMap(null);
        map.setPath("a", replaced.getPath());
        map.setDownloaded("a", true);
        map.setDownloaded("b", true);
        newer.setPath("a", "/music/a2.mp3");
        newer.setDownloaded("a", true);
        newer.setStatus("b", QUEUED);
        newer.setStatus("c", QUEUED);
        map.mergeFrom(newer);
        // The callback and the file deletion are checked only after the main looper has run its
        // queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/music/a2.mp3", map.getPath("a"));
        assertTrue(map.isCached("b"));
        assertEquals(QUEUED, map.getStatus("c"));
        assertEquals(asList("a " + replaced.getPath() + " true"), told);
        assertFalse(replaced.exists());
    }
}
