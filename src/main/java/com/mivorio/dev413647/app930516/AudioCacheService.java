/*
 * Keeps an in-memory map of cached audio items for the currently chosen cache file and drives the
 * services that download, save, load and update those items. Public methods and start commands act
 * on cacheMap, while four local broadcast receivers take the replies from FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, update item status and re-broadcast
 * results under AudioCache actions. Maps are shared by file name through a static registry, so a
 * map handed to the saver or loader can be found again with getMap. Each started download raises
 * activeDownloads and keeps the service in the foreground; when the count falls back to zero the
 * map is saved if it changed and the notification is removed. In-flight save and load names guard
 * against starting the same job twice and decide which replies are acted on.
 */
package com.mivorio.dev413647.app930516;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Set in onCreate; every broadcast this service sends goes through this LocalBroadcastManager,
     * so it stays inside the app process.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file whose items cacheMap holds; empty until changeFile or a load picks a
     * file, and downloads are tagged with it so their replies can be matched.
     */
    private String currentFileName = "";
    /**
     * Copied from saveStartTime only when a save of savingFileName reports success; cancelled or
     * failed saves leave it alone, so the changes still count as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Bumped by every status change and by each completed load or merge, and compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download started by download() and lowered by each finished, cancelled or
     * failed reply for a current or pending URL; it is clamped at zero, and reaching zero triggers
     * a save and ends foreground mode.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A file name waiting to be loaded once the running save ends; the saver replies start it, and
     * startLoading clears it when it begins.
     */
    private String pendingFileName = "";
    /**
     * File whose save is in flight; startSaving refuses a second save of the same name, and only
     * saver replies naming this file are acted on. Reset to empty when any of them arrives.
     */
    private String savingFileName;
    /**
     * File whose load is in flight; startLoading skips a repeat request for this name and loader
     * replies are matched against it.
     */
    private String loadingFileName;
    /**
     * URLs with a download in flight. It is created on first use and set back to null once empty,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private StatusListener listener;
    /**
     * Static, so maps registered here outlive a single service instance; created lazily by
     * registerMap as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns results of file deletions done by a map into DELETED or ERROR broadcasts; on failure
     * the 'from' value is formatted into the error text.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String filePath, String from, boolean success) {
            if (success) {
                broadcastDeleted(filePath, from);
            }
            else {
                broadcastErrorMessage(filePath, getString(R.string.unable_to_delete_file, from));
            }
        }
    };

    /**
     * The map every public method works on. It starts empty, is replaced by switchFile and by
     * loader merges, and is null after onDestroy, which turns the setters and queries into no-ops.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * When no map is registered for the name, an empty one is created, registered and loading is
     * started; the loader's LOADED reply then calls this again and finds the registered map. When
     * a map exists, its listeners are reattached, since onDestroy clears them on a map that stays
     * in the static registry, and with mergeAndDeleteCurrent the items of the current map are
     * merged into it so items tracked in the meantime are kept.
     */
    private void switchFile(String filename, boolean mergeAndDeleteCurrent) {
            AudioCacheMap map = getMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            startLoading(filename);
        }
        else {
            map.fileDeleteListener = mapListener;
            map.statusListener = statusListener;
            if (mergeAndDeleteCurrent && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
            currentFileName = filename;
    }

    /**
     * Each item status change from the current map lands here: the time is recorded for
     * hasChangedSinceSave, a STATUS_CHANGE broadcast carries the status name and item key, and the
     * optional listener is told last.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev413647.app930516.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev413647.app930516.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev413647.app930516.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    private boolean hasChangedSinceSave() {
        // lastSaveTime is when the last saved save began, so changes made while it ran stay unsaved.
        // The comparison is strict: a change in that same millisecond counts as saved.
        // lastSaveTime starts at 0, so any change after creation counts.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Writes the current map under currentFileName; startSaving ignores an empty name, so nothing
     * is saved before a file has been chosen even if items changed.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Stores a flag under the key "notfound_" plus the file name in the "AudioCacheService"
     * preferences, so mergeAndDelete will not ask the loader for that file again. For "a.cache"
     * the key is "notfound_a.cache". apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Built once and reused for the foreground notice and for each progress update, so later calls
     * only change text and progress. The channel id matches the channel created in onCreate, and
     * setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves cacheMap, even when the name differs from currentFileName, so SAVE_CACHE with
     * an explicit name writes the current items to that file.
     */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * An ArraySet ignores a URL that is already present, so a repeated DOWNLOADING reply adds
     * nothing.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Returns the cache map registered for the given file name, or null.
     */
    public static AudioCacheMap getMap(String filename) {
        // An empty name or a registry not yet created yields null, which switchFile treats as a
        // file that has to be loaded.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Registers the map under the given file name, or removes the entry
     * when the map is null.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        // The registry is only created here, so getMap returns null for every name until the first
        // registration.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            // Passing null removes the entry, so a name can be unregistered without a separate
            // method.
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    final void startLoading(String filename) {
        // A repeat request for the file already loading is dropped, so a second LOAD_CACHE for the
        // same name starts no second loader. The name stays set until the loader replies.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev413647.app930516.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // A load that was waiting for a save is now under way, so it must not be started again
            // when the save ends.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // Only one save per name may run; a request for the name in savingFileName is dropped
        // until the saver replies.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering first makes the map reachable through getMap under this name while the
            // save runs.
            registerMap(filename, map);
            intent.putExtra("com.mivorio.dev413647.app930516.extra.FILENAME", filename);
            savingFileName = filename;
            // Remembered so that a SAVED reply can set lastSaveTime to the start of the save
            // rather than its end.
            saveStartTime = System.currentTimeMillis();
            // Started through ContextCompat, which calls startForegroundService on Android O and
            // later and startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Plain pass-through to the current map; does nothing after onDestroy because cacheMap is then
     * null.
     */
    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(url, status);
    }

    public final void setDownloadProgress(String url, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(url, percent);
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(url, downloaded);
    }

    /**
     * Handles the downloader's replies. A reply counts as current when its cache file name equals
     * currentFileName; a reply for another file is still applied when the current map tracks its
     * URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFileName);

            // Marks the item as downloading, records it as pending and re-broadcasts the URL and
            // target path.
            if ("com.mivorio.dev413647.app930516.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.isTracked(url))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(url);
                    AudioCacheService.this.broadcastDownloading(url, toPath);
                }
            }
            // Sets the downloaded flag before the status, so listeners told of DOWNLOADED already
            // see the item as downloaded. An autoplay PendingIntent attached to the reply is fired
            // here.
            if ("com.mivorio.dev413647.app930516.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(url)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.TO_PATH");
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    ; // Ignore. We'll just assume it executed.
                                }
                            }
                        }
                        // The count is lowered only for downloads this service counted: the reply
                        // names the current file, or the URL is still pending. Example: with two
                        // downloads counted, the first reply leaves 1 and the foreground notice
                        // stays; the second leaves 0, the map is saved if changed and the notice
                        // is removed.
                        boolean removed = isCurrent;
                        if (!isCurrent && isPending(url)) {
                            removed = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(url, toPath);
                        if (removed) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the current map also tracks the URL, so both the current
                    // map and the named file record the download.
                    if (!isCurrent) {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.mivorio.dev413647.app930516.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                // The updater gets every extra of the downloader's reply,
                                // including autoplay data, with file name, key and path set on
                                // top.
                                updateIntent.putExtras(extras);
                            }
                            updateIntent.putExtra("com.mivorio.dev413647.app930516.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev413647.app930516.extra.KEY", url);
                            updateIntent.putExtra("com.mivorio.dev413647.app930516.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev413647.app930516.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only redraws the notification; item status and the download count are
                // not touched.
                String url = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.isTracked(url))) {
                    long progress = intent.getLongExtra("com.mivorio.dev413647.app930516.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev413647.app930516.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.TO_PATH");
                    // The notice shows only the last path segment, split on '/' or else '\\':
                    // "/data/cache/x.mp3" becomes "x.mp3". A path without either separator is
                    // shown whole.
                    String file = toPath != null ? toPath : "";
                    if (toPath != null) {
                        int index = toPath.lastIndexOf('/');
                        if (index < 0)
                            index = toPath.lastIndexOf('\\');
                        if (index >= 0)
                            file = toPath.substring(index + 1);
                    }
                    Notification notification = getNotificationBuilder().setContentText(file)
                            .setProgress((int) total, (int) progress, false).build();
                    // Posting under the same id as startForeground updates the foreground
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev413647.app930516.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FROM_URI");
                // A cancelled download stays tracked with CANCELLED status; the count is lowered
                // only for current or pending URLs, as for finished downloads.
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.isTracked(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev413647.app930516.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FROM_URI");
                // A message from the downloader is broadcast with the URL as FILE; without one a
                // generic error with an empty FILE is sent.
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.isTracked(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        AudioCacheService.this.broadcastErrorMessage(url, errorMessage);
                    else
                        AudioCacheService.this.broadcastError();
                    if (isCurrent || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies. Each is acted on only when it names the file in savingFileName; any
     * of the three outcomes clears that name and starts a load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app930516.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FILENAME");
                if (savedFilename != null) {
                    if (savedFilename.equals(savingFileName)) {
                        // Only a successful save moves lastSaveTime, so items changed during the
                        // save still trigger the next saveIfChanged.
                        lastSaveTime = saveStartTime;
                        AudioCacheService.this.broadcastSaved(savedFilename);
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            startLoading(pendingFileName);
                            // Cleared here too, because startLoading skips a name that is already
                            // loading and would then leave it set.
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev413647.app930516.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String canceledFilename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FILENAME");
                if (canceledFilename != null) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes are still
                    // seen as unsaved and the next saveIfChanged tries again.
                    if (canceledFilename.equals(savingFileName)) {
                        AudioCacheService.this.broadcastCancelled(canceledFilename);
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            startLoading(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev413647.app930516.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String failedFilename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FILENAME");
                if (failedFilename != null) {
                    // A failed save is reported only as a generic error, with no file name.
                    if (failedFilename.equals(savingFileName)) {
                        AudioCacheService.this.broadcastError();
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            startLoading(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Replies with the merge flag come from mergeAndDelete and fold
     * another file into the current map; the rest finish a load started by startLoading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev413647.app930516.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // Merging the current file into itself would delete it, so that case is
                        // skipped.
                        if (!loadedFilename.equals(currentFileName)) {
                            AudioCacheMap map = getMap(loadedFilename);
                            if (map != null) {
                                map.fileDeleteListener = mapListener;
                                map.statusListener = statusListener;
                                // The loaded map takes over the current items and becomes the
                                // current map, registered under currentFileName; the loaded name
                                // is then removed from the registry, so the merged map is kept
                                // only under the current name.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                registerMap(currentFileName, cacheMap);
                                // The source file sits in the app's private files directory; it is
                                // deleted in the background and the outcome is not reported.
                                File deleteFile = getFileStreamPath(loadedFilename);
                                String deletePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                        }
                                    });
                                    task.execute(deletePath);
                                }
                                // Flagged so mergeAndDelete will not request this file again once
                                // its contents have moved.
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(loadedFilename);
                                }
                                // Counts as a change so the merged items are written at the next
                                // saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(loadedFilename);
                            }
                        }
                    }
                    else if (loadedFilename.equals(currentFileName)) {
                        switchFile(loadedFilename, true);
                        if (loadedFilename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(loadedFilename);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String failedFilename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev413647.app930516.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is flagged so it is not requested again; a missing
                // file for a plain load is reported only if it is the file being loaded.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, failedFilename);
                }
                else if (failedFilename != null && failedFilename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String canceledFilename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FILENAME");
                // Cancelled loads are matched on the name alone, whether or not they were merges.
                if (canceledFilename != null && canceledFilename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(canceledFilename);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFilename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev413647.app930516.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete && errorFilename != null && errorFilename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads that belong to a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app930516.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY", false)) {
                    PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY_INTENT");
                    try {
                        if (autoplay != null)
                            autoplay.send();
                    }
                    catch (PendingIntent.CanceledException e) {
                        ; // Ignore - assume it executed.
                    }
                }
                // A URL that the current map tracked was already removed from pending by the
                // DOWNLOADED handler before the updater was started, so it is not counted down
                // twice; a URL the current map did not track is still pending and is counted down
                // here.
                boolean removed = false;
                if (isPending(key)) {
                    removed = true;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
                if (removed) {
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev413647.app930516.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.KEY");
                if (key != null && key.length() > 0) {
                    // As with a finished update, only a URL still pending lowers the count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev413647.app930516.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * FILE carries whatever the caller passes: a URL for download errors, a file path for deletion
     * errors.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent action = new Intent();
        action.setAction("com.mivorio.dev413647.app930516.AudioCache.broadcast.ERROR");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.mivorio.dev413647.app930516.extra.ERROR_MESSAGE", message);
        action.putExtra("com.mivorio.dev413647.app930516.extra.FILE", filename);
        broadcaster.sendBroadcast(action);
    }

    /**
     * An empty FILE value tells receivers that the error belongs to no single item.
     */
    final void broadcastError() {
        Intent action = new Intent();
        action.setAction("com.mivorio.dev413647.app930516.AudioCache.broadcast.ERROR");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.mivorio.dev413647.app930516.extra.FILE", "");
        broadcaster.sendBroadcast(action);
    }

    final void broadcastSaved(String filename) {
        Intent action = new Intent();
        action.setAction("com.mivorio.dev413647.app930516.AudioCache.broadcast.SAVED");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.mivorio.dev413647.app930516.extra.FILENAME", filename);
        broadcaster.sendBroadcast(action);
    }

    final void broadcastCancelled(String filename) {
        Intent action = new Intent();
        action.setAction("com.mivorio.dev413647.app930516.AudioCache.broadcast.CANCELLED");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.mivorio.dev413647.app930516.extra.FILENAME", filename);
        broadcaster.sendBroadcast(action);
    }

    /**
     * FROM_URI gets the first argument and TO_PATH the second; deleteCachedFile passes the URL and
     * the deleted path, while the map listener passes the file path and its 'from' value.
     */
    final void broadcastDeleted(String filePath, String filename) {
        Intent action = new Intent();
        action.setAction("com.mivorio.dev413647.app930516.AudioCache.broadcast.DELETED");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", filePath);
        action.putExtra("com.mivorio.dev413647.app930516.extra.TO_PATH", filename);
        broadcaster.sendBroadcast(action);
    }

    final void broadcastDownloading(String filePath, String filename) {
        Intent action = new Intent();
        action.setAction("com.mivorio.dev413647.app930516.AudioCache.broadcast.DOWNLOADING");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", filePath);
        action.putExtra("com.mivorio.dev413647.app930516.extra.TO_PATH", filename);
        broadcaster.sendBroadcast(action);
    }

    final void broadcastDownloaded(String filePath, String filename) {
        Intent action = new Intent();
        action.setAction("com.mivorio.dev413647.app930516.AudioCache.broadcast.DOWNLOADED");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", filePath);
        action.putExtra("com.mivorio.dev413647.app930516.extra.TO_PATH", filename);
        broadcaster.sendBroadcast(action);
    }

    final void broadcastLoaded(String filename) {
        Intent action = new Intent();
        action.setAction("com.mivorio.dev413647.app930516.AudioCache.broadcast.LOADED");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        action.putExtra("com.mivorio.dev413647.app930516.extra.FILENAME", filename);
        broadcaster.sendBroadcast(action);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Must be set before any receiver is registered, because receivers post progress
        // notifications through it.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. This low-importance channel is
        // hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map or the shared EMPTY map is replaced by a fresh one, so listeners are never
        // attached to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app930516.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app930516.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev413647.app930516.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev413647.app930516.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app930516.FileDownloader.broadcast.ERROR");
            // Intent matching needs every category of the intent to be in the filter, so DEFAULT
            // is added to match broadcasts sent with that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app930516.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app930516.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app930516.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first save of any name is allowed.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first load of any name is allowed.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app930516.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app930516.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app930516.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no reply changes state while the service shuts down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set, since startSaving needs a map.
        saveIfChanged();
        if (cacheMap != null) {
            // The map stays in the static registry, so its listeners are cleared to keep it from
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only start the service; the other actions are handed to the matching
        // public methods.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev413647.app930516.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev413647.app930516.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FILENAME");
            // With no file name given, the current file is used; if neither exists, startSaving
            // ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev413647.app930516.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless an item changed after the last
            // successful save started.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.mivorio.dev413647.app930516.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoading(filename);
        }
        else if (action.equals("com.mivorio.dev413647.app930516.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev413647.app930516.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev413647.app930516.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev413647.app930516.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // START_NOT_STICKY means the system does not restart the service with an empty intent
        // after killing it.
        return START_NOT_STICKY;
    }

    public final void changeFile(String filename) {
        // When a file was already current, its map is registered and saved before switching, and
        // switchFile is told not to merge, so the old items stay only in the old file. When no
        // file was current yet, items gathered so far are merged into the new file's map.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // If the filename is unchanged, do nothing.
                if (filename.equals(currentFileName))
                    return;

                // No existing file, just switch to it.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchFile(filename, true);
                    return;
                }

                // Save the current cache file before switching.
                registerMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            // Reached on the first switch away from a named file, or directly when cacheMap is
            // null after onDestroy.
            switchFile(filename, false);
        }
    }

    /**
     * Null-safe check used by the receivers to decide whether a reply should lower the download
     * count.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Returns true when the item is already cached, already pending or a download was started;
     * false when caching is disabled, the URL is empty or there is no map. A second call for a
     * pending URL returns early, so the count is not raised twice.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) // Already in progress. This counts as a success for the caller.
            return true;
        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite && cacheMap.isCached(url)) { // See if we really have it.
                String path = cacheMap.getPath(url);
                File file = new File(path);
                // A cached entry whose file is gone falls through and is downloaded again.
                if (file.exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev413647.app930516.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev413647.app930516.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            // Checked after the cache lookup, so items already on disk are still reported while
            // downloading is disabled.
            if (!CacheSettings.isEnabled())
                return false;
            // Counted only here, where a downloader reply will count it down again.
            Notification note = getNotificationBuilder().setContentText("").build();
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, note);
            cacheMap.setStatus(url, CacheItem.Status.QUEUED);
            // The cache directory is created before the downloader starts so the target path can
            // be written.
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();
            // The generated path is stored in the map first and then read back for the downloader,
            // so the item and the request share one path.
            String path = cacheMap.generatePath(url);
            cacheMap.setPath(url, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", url);
            intent.putExtra("com.mivorio.dev413647.app930516.extra.TO_PATH", cacheMap.getPath(url));
            intent.putExtra("com.mivorio.dev413647.app930516.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY", autoplay);
            // Tags the request with the current file, which lets FileDownloaderReceiver tell
            // current replies from those of other files.
            intent.putExtra("com.mivorio.dev413647.app930516.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.mivorio.dev413647.app930516.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always gets false here; the overwrite argument only decides whether
            // the cache check above is skipped.
            intent.putExtra("com.mivorio.dev413647.app930516.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            // An HTML response is listed as unacceptable, so an error page is not saved as audio.
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev413647.app930516.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            // Marked pending only after the downloader is started, so replies are counted against
            // this URL.
            addPendingDownload(url);
            return true;
        }
        return false;
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    public final void cancelDownload(String url) {
        if (url == null || url.length() <= 0)
            return;
        if (cacheMap == null)
            return;
        CacheItem.Status status = cacheMap.getStatus(url);
        // Only queued or running downloads are cancelled; the count falls when the downloader's
        // CANCELLED reply arrives, not here.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent result = new Intent("com.mivorio.dev413647.app930516.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            result.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", url);
            result.putExtra("com.mivorio.dev413647.app930516.extra.TIMESTAMP", System.currentTimeMillis());
            result.putExtra("com.mivorio.dev413647.app930516.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(result);
        }
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public final boolean isItemTracked(String url) {
        if (cacheMap != null)
            return cacheMap.isTracked(url);
        return false;
    }

    public final boolean isItemCached(String url) {
        if (cacheMap != null)
            return cacheMap.isCached(url);
        return false;
    }

    /**
     * Returns an empty string when there is no map; otherwise whatever the map holds for the URL.
     */
    public final String getFilePath(String url) {
        String path = "";
        if (cacheMap != null)
            path = cacheMap.getPath(url);
        return path;
    }

    public final CacheItem getCacheItem(String url) {
        if (cacheMap != null)
            return cacheMap.getItem(url);
        // Returns CacheItem.empty() instead of null, so callers need no null check.
        return CacheItem.empty();
    }

    /**
     * Returns true whenever the map has the item cached, even though the file is deleted later in
     * the background. The item stays tracked with downloaded cleared and status READY, set right
     * away when the file is already gone or on success of the background delete.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cacheMap == null)
            return false;
        if (url == null || url.length() <= 0)
            return false;
        if (!CacheSettings.isEnabled())
            return false;
        if (cacheMap.isCached(url)) {
            final String path = cacheMap.getPath(url);
            // A cached item with no path has nothing to delete and counts as success without
            // changing its state.
            if (path == null || path.length() <= 0)
                return true;
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteComplete(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(url, false);
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(url, path);
                                }
                                else {
                                    AudioCacheService.this.broadcastErrorMessage(url,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                task.execute(path);
            }
            else {
                cacheMap.setDownloaded(url, false);
                cacheMap.setStatus(url, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the loader to merge the given cache file into the current map and
     * delete it, unless it is the current file or was already found missing.
     */
    public final void mergeAndDelete(String filename) {
        // Files flagged in preferences by markNotFound and the current file are skipped. Otherwise
        // the loader is started with the merge flag, and its reply reaches
        // AudioCacheLoaderReceiver, which merges the file into the current map and deletes it.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename,
                            false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev413647.app930516.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev413647.app930516.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
}
