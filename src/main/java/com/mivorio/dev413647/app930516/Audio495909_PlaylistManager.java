/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: load
 * reads a file through Playlist.PlaylistLoader, checks its age and stores the result in the static
 * loadedPlaylist; expand rebuilds that stored playlist with tracks from string-array resources and
 * can then save it; save writes loadedPlaylist to a file. Every status change goes through
 * setStatus, which keeps it in a volatile field and in shared preferences, so getStatus can read
 * it from any context even when the service is not running. Cancel requests are caught in
 * onStartCommand on the main thread, where they set a flag and mark the current loader or builder
 * cancelled; the worker checks these after each step.
 */
package com.mivorio.dev413647.app930516;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio495909_PlaylistManager extends IntentService {

    /**
     * Keys for intent extras are built from this prefix, while actions and broadcasts use the
     * longer prefixes below.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app930516.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * createLoadIntent sets this to 0, which turns off the age check in loadPlaylist; when the
     * extra is absent, onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Name of the preferences file where setStatus stores the status under the key "STATUS".
     */
    private static final String STATUS_SHARED_PREFS_NAME = "com.mivorio.dev413647.app930516.Audio495909.PlaylistManager";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and never reset in this instance, so requests
     * still queued behind the cancel also see it as true.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives a single service instance, which stops once its queue is
     * empty; expand and save act on whatever the latest load, expand or setLoadedPlaylist left
     * here.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the loader for the current load or, after savePlaylist, for the current save; volatile
     * because onStartCommand and onDestroy touch it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.Builder expandTask;

    public Audio495909_PlaylistManager() {
        super("Audio495909_PlaylistManager");
    }

    /**
     * With a maximum age of 0, any saved playlist loads however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio495909_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * ACTION_PREFIX and BROADCAST_PREFIX both start with this string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {return loadedPlaylist;}

    static void setLoadedPlaylist(Playlist pl) {loadedPlaylist = pl;}

    /**
     * Reads the persisted status rather than the field, so a status such as LOADING stays until
     * the next setStatus call writes over it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activityOrApplication) {
        PlaylistStatus status = getStatus(activityOrApplication);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper activityOrApplication) {
        return getStatus(activityOrApplication) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activityOrApplication) {
        PlaylistStatus status = getStatus(activityOrApplication);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, loadTask is the loader writing the file, so it is not marked
        // cancelled; otherwise a pending or running load is cancelled through its state field.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expand already running on the worker; the cancel intent itself is still queued
        // and does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel wins over a result: even a fully loaded playlist is reported as
                    // CANCELLED_LOADING and is not stored in loadedPlaylist.
                    if (cancelled ||
                            (loadTask != null && loadTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status sent here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a change to loadedPlaylist during the build does
                // not affect this run.
                Playlist playlistToExpand = loadedPlaylist;
                String playlistToExpandId = null;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    playlistToExpandId = playlistToExpand.id;
                    // A missing resource id extra reads as 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveWhenExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder takes the original id and title, so the expanded
                            // playlist keeps the same id, and the lines below copy the rest of its
                            // metadata.
                            expandTask = new Playlist.Builder(playlistToExpand.id, playlistToExpand.title);
                            if (expandTask != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expandTask.dateCatalogued = playlistToExpand.dateCatalogued;
                                expandTask.creator = playlistToExpand.creator;
                                expandTask.emailAddress = playlistToExpand.emailAddress;
                                expandTask.websiteUrl = playlistToExpand.websiteUrl;
                                expandTask.shuffleMode = playlistToExpand.shuffleMode;
                                expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while addTracks or build is running marks the builder
                    // cancelled through onStartCommand and is caught here.
                    if (expandTask != null && expandTask.isCancelled()) { // could have been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Only the old playlist is removed from AudioService here; the expanded
                        // one replaces it in loadedPlaylist through broadcastPlaylistExpanded.
                        AudioService.removePlaylist(playlistToExpand);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveWhenExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) { // a cancel before the build was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    // With no loaded playlist the id is still null, so the error broadcast carries
                    // only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds right now; if it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlistToSave = loadedPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by the save action and by expand-then-save; it sets SAVING again because the expand
     * path arrives with the status EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loadTask so that onDestroy sees a loader for this save and, because the
            // status is SAVING, leaves it running.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    // Only IOException is turned into ERROR_SAVING; any other exception from save
                    // leaves this method.
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the status is on disk before the broadcast that follows, and
     * getStatus called by a receiver reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * loadedPlaylist is set before sending, so a receiver calling getLoadedPlaylist gets the
     * playlist named in this broadcast.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status comes from the field, so callers set it first; filename and playlist id are added
     * only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and the status tells
     * these apart, except that a cancel leaves it as LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before open, so the time spent opening the file does not count toward the
                // playlist's age.
                long dateTimeLoaded = System.currentTimeMillis();
                loadTask.open(this, filename);

                // If open marks the task failed, the status is ERROR_LOADING; if cancelled, null is
                // returned with the status still LOADING, and the caller reports it cancelled.
                if (!loadTask.isCancelled() && !loadTask.isFailed()) {
                    // Example: with a maximum age of 86,400,000 (one day) and a timestamp
                    // 90,000,000 ms before dateTimeLoaded, the age exceeds the maximum and the
                    // playlist is STALE; a timestamp later than dateTimeLoaded gives a negative
                    // age, which is also STALE.
                    long playlistAgeMillis = dateTimeLoaded - loadTask.timestamp;
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loadTask.loadPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only playlists read from a file are registered with AudioService here.
                        AudioService.addPlaylist(playlist);
                    }
                } else if (loadTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper activityOrApplication) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activityOrApplication.getSharedPreferences(STATUS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
