package com.mivorio.dev413647.app930516;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player service the screen binds and starts.
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
