package com.mivorio.dev413647.app930516;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one cache file, keyed by url. The setters add an item for an unknown url (except
 * setProgress) and tell statusListener when the status or the downloaded flag changes. The
 * methods are synchronized because the saver and the updater read and write maps on their worker
 * threads.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile StatusListener statusListener;
    public volatile FileDeleteListener fileDeleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Returns the file path of the item for key. The path of a tracked item's file resolves to
     * itself, so a caller holding only CacheItem.fileName gets it back. Anything else gives "".
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.fileName;
        for (CacheItem other : items.values()) {
            if (other.fileName.length() > 0 && other.fileName.equals(key))
                return key;
        }
        return "";
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's folder for cached tracks on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev413647.app930516/cache/audio").getPath();
    }

    /**
     * A path in getDirectory() named after the url's file name, prefixed with the url's hash so
     * that two urls ending in the same name get different files.
     */
    public String generatePath(String url) {
        String name = Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = path != null ? path : "";
    }

    public synchronized void setProgress(String key, int percent) {
        CacheItem item = items.get(key);
        if (item != null)
            item.progress = percent;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status == status)
                return;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.downloaded == downloaded)
                return;
            item.downloaded = downloaded;
            status = item.status;
        }
        notifyStatus(key, status);
    }

    /**
     * Takes over the items of other, whose state is the newer one: its item replaces this map's
     * item for the same url, unless only this map's item is downloaded. A downloaded file that
     * the replaced item kept at another path is deleted, and fileDeleteListener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                if (mine != null && mine.downloaded && !item.downloaded)
                    continue;
                items.put(entry.getKey(), item);
                if (mine != null && mine.downloaded && !mine.fileName.equals(item.fileName))
                    dropped.add(new String[] {entry.getKey(), mine.fileName});
            }
        }
        for (String[] file : dropped)
            deleteFile(file[0], file[1]);
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                            .put("downloaded", item.downloaded).put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    private void deleteFile(final String key, final String path) {
        if (!new File(path).exists())
            return;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteComplete(boolean success) {
                FileDeleteListener listener = fileDeleteListener;
                if (listener != null)
                    listener.onFileDeleted(key, path, success);
            }
        }).execute(path);
    }
}
