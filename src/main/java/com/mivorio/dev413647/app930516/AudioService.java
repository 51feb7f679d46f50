package com.mivorio.dev413647.app930516;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player service the screen binds and starts. It plays the tracks of one playlist with a
 * MediaPlayer, acts on the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents and reports its state,
 * track, text, position and errors in local broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev413647.app930516.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** A playlist manager broadcasts its prefix + this when a load is done; the extra names the playlist. */
    private static final String MANAGER_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /** Playlists the managers have loaded, by id, so a play intent can name one by its id. */
    static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    static void addPlaylist(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    static void removePlaylist(Playlist playlist) {
        playlists.remove(playlist.id);
    }

    static Playlist getRegisteredPlaylist(String id) {
        return playlists.get(id);
    }

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int resumePosition;

    private final IBinder binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean startPaused;
    private int playerType;
    /** Waits for a manager's load of the playlist a PLAY named. */
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public void onDestroy() {
        cancelLoad();
        release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action == null || ACTION_START.equals(action))
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        cancelLoad();
        if (ACTION_PLAY.equals(action)) {
            startPaused = false;
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                startPaused = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            release();
            setState(State.Stopped);
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null)
                prepare(playlist.previous(), null);
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null)
                prepare(playlist.next(Playlist.AdvanceReason.MANUAL), null);
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (else the current track, else the first) of the playlist PLAYLIST_ID names:
     * this service's, a registered one, or else the one the load intent has the manager load.
     */
    private void play(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist registered = getRegisteredPlaylist(id);
            if (registered == null) {
                awaitLoad(id, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT), index, title);
                return;
            }
            setPlaylist(registered);
        }
        start(index, title);
    }

    /** Resumes track index when it is the one loaded, else prepares it. */
    private void start(int index, String title) {
        if (playlist == null)
            return;
        int i = playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0);
        if (isPrepared() && AudioItem.same(playlist.getItem(i), currentItem)) {
            playlist.setCurrentIndex(i);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            prepare(i, title);
        }
    }

    private void awaitLoad(final String id, String managerPrefix, PendingIntent loadIntent, final int index, final String title) {
        if (managerPrefix == null || loadIntent == null)
            return;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = getRegisteredPlaylist(id);
                if (id.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID)) && loaded != null) {
                    cancelLoad();
                    setPlaylist(loaded);
                    start(index, title);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + MANAGER_PLAYLIST_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            cancelLoad();
            fail();
        }
    }

    private void cancelLoad() {
        if (loadReceiver != null)
            broadcastManager.unregisterReceiver(loadReceiver);
        loadReceiver = null;
    }

    /** Makes track i of the playlist current and prepares it; title, when given, is the now-playing text. */
    private void prepare(int i, String title) {
        AudioItem item = playlist.getItem(i);
        if (item == null)
            return;
        release();
        playlist.setCurrentIndex(i);
        currentItem = item;
        nowPlayingText = title != null ? title : item.title;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
            return;
        }
        setState(State.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0)
            mp.seekTo(resumePosition);
        resumePosition = 0;
        if (startPaused) {
            startPaused = false;
            setState(State.Paused);
        } else {
            mp.start();
            setState(State.Playing);
        }
    }

    /** The playlist's order and repeat mode pick the next track; none stops the player. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.END_OF_TRACK) : -1;
        if (next != -1) {
            prepare(next, null);
        } else {
            release();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Stops, then reports the failure (after STATE_CHANGED, so the screen keeps the message). */
    private void fail() {
        release();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_service_error, currentItem != null ? currentItem.title : "")));
    }

    private void release() {
        if (player != null)
            player.release();
        player = null;
    }

    private void setState(State s) {
        state = s;
        if (playlist != null)
            playlist.playerState = s;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, s.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while a track is loaded: playing or paused. */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /** True while playing a remote file or a live stream from the network. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    /** The position in milliseconds, -1 when no track is loaded. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, -1 when no track is loaded or it is a live stream. */
    public int getDuration() {
        return isPrepared() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /** Moves the loaded track to ms and broadcasts the new position. */
    public void seekTo(int ms) {
        if (!isPrepared())
            return;
        player.seekTo(ms);
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist the actions play; a track already loaded plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** When true, the next prepared track waits Paused instead of starting. */
    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
