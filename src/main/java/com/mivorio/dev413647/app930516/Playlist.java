package com.mivorio.dev413647.app930516;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A list of tracks with a current index, a play order (sequential or shuffled) and repeat mode.
 * Built from the track arrays by {@link Builder}, stored as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC expands the entries of an expandable type while tracks are added. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the player moves on: a user's request, or the end of the track. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * The application context and each playlist's asset folder, by id, so that a Builder made
     * from an id and title alone (as the managers make it) can read the playlist files it expands.
     */
    private static volatile Context appContext;
    private static final Map<String, String> folders = new ConcurrentHashMap<>();

    public final String id;
    public final String title;
    /** The asset folder the asset tracks' uris are relative to. */
    public final String folder;
    public String dateCatalogued;
    public String creator;
    public String emailAddress;
    public String websiteUrl;
    public String description;
    public String imageUrl;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** The play order: order[k] is the index of the k-th track to play. */
    private final int[] order;
    private int currentIndex = -1;

    Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = new ArrayList<>(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        if (id != null && folder != null)
            folders.put(id, folder);
    }

    private static void remember(Context context) {
        if (context != null)
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** -1 when no track is current. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no track current. */
    public synchronized void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public synchronized boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first track that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).matches(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** The same playlist, maybe another load or expansion of it: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same places. */
    public boolean matches(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o) || ((Playlist) o).size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).matches(((Playlist) o).items.get(i)))
                return false;
        return true;
    }

    public synchronized boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order. */
    public synchronized void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i : order)
            list.add(i);
        Collections.shuffle(list);
        for (int k = 0; k < order.length; k++)
            order[k] = list.get(k);
    }

    /** The place in the play order of the current track, or -1. */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return currentIndex;
        for (int k = 0; k < order.length; k++)
            if (order[k] == currentIndex)
                return k;
        return -1;
    }

    private int at(int k) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[k] : k;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track,
     * ONE_TRACK repeats it; past the last track, ALL_TRACKS and a MANUAL request start again at
     * the first, otherwise -1 is returned and the current index stays.
     */
    public synchronized int next(AdvanceReason reason) {
        if (items.isEmpty())
            return -1;
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return currentIndex;
        int k = position() + 1;
        if (k >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL)
                return -1;
            k = 0;
        }
        return currentIndex = at(k);
    }

    /** Moves to the previous track in play order, from the first to the last, and returns it. */
    public synchronized int previous() {
        if (items.isEmpty())
            return -1;
        int k = position() - 1;
        return currentIndex = at(k < 0 ? items.size() - 1 : k);
    }

    /** True when an entry of the types array is of an expandable type. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        remember(context);
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesRes);
        String[] files = r.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.Type.of(types[i]).isExpandable())
                return true;
        return false;
    }

    /** True when every registered playlist's current index and play order are sound. */
    static boolean verify() {
        for (Playlist p : AudioService.playlists.values()) {
            synchronized (p) {
                int[] sorted = p.order.clone();
                Arrays.sort(sorted);
                for (int k = 0; k < sorted.length; k++)
                    if (sorted[k] != k)
                        return false;
                if (p.currentIndex != -1 && !p.isValidIndex(p.currentIndex))
                    return false;
            }
        }
        return true;
    }

    /**
     * Reads and writes a playlist file, JSON in the app's private files. open reads the header,
     * loadPlaylist the playlist; save writes the playlist with the current time as timestamp.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private synchronized boolean advance(LoaderState to) {
            if (state == LoaderState.CANCELLED)
                return false;
            state = to;
            return true;
        }

        private IOException fail(IOException e) {
            advance(LoaderState.FAILED);
            return e;
        }

        /** Reads the file's header; FileNotFoundException when there is no such file. */
        public void open(Context context, String filename) throws IOException {
            remember(context);
            if (!advance(LoaderState.RUNNING))
                return;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw fail(new IOException("Bad playlist file " + filename, e));
            } catch (IOException e) {
                throw fail(e);
            }
        }

        /** The playlist of the file that open read. */
        public Playlist loadPlaylist(Context context) throws IOException {
            remember(context);
            if (json == null)
                throw fail(new IOException("No playlist file open"));
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    items.add(new AudioItem(str(t, "title"), str(t, "artist"), str(t, "album"), str(t, "year"),
                            str(t, "uri"), str(t, "description"), AudioItem.Type.valueOf(t.getString("type"))));
                }
                Playlist p = new Playlist(str(json, "id"), str(json, "title"), str(json, "folder"), items);
                p.dateCatalogued = str(json, "dateCatalogued");
                p.creator = str(json, "creator");
                p.emailAddress = str(json, "emailAddress");
                p.websiteUrl = str(json, "websiteUrl");
                p.description = str(json, "description");
                p.imageUrl = str(json, "imageUrl");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray order = json.getJSONArray("order");
                if (order.length() != p.order.length)
                    throw new JSONException("order does not fit the tracks");
                for (int k = 0; k < p.order.length; k++)
                    p.order[k] = order.getInt(k);
                p.setCurrentIndex(json.getInt("currentIndex"));
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                throw fail(new IOException("Bad playlist file", e));
            }
            advance(LoaderState.FINISHED);
            return playlist;
        }

        /** Writes the playlist to filename in the app's private files. */
        public void save(Context context, String filename) throws IOException {
            remember(context);
            advance(LoaderState.RUNNING);
            Playlist p = playlist;
            JSONObject o = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type.name()));
                }
                JSONArray order = new JSONArray();
                synchronized (p) {
                    for (int i : p.order)
                        order.put(i);
                    o.put("currentIndex", p.currentIndex);
                }
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp).put("id", p.id).put("title", p.title).put("folder", p.folder)
                        .put("dateCatalogued", p.dateCatalogued).put("creator", p.creator)
                        .put("emailAddress", p.emailAddress).put("websiteUrl", p.websiteUrl)
                        .put("description", p.description).put("imageUrl", p.imageUrl)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("playerState", p.playerState.name()).put("order", order).put("tracks", tracks);
            } catch (JSONException e) {
                throw fail(new IOException("Playlist not written", e));
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw fail(e);
            }
            advance(LoaderState.FINISHED);
        }

        private static String str(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }
    }

    /**
     * Builds a playlist from the track arrays. An entry of an expandable type becomes the tracks
     * its playlist file lists (path + "/" + file in the assets, one track a line:
     * file|title|description|type, type "asset" when left out); any other entry is one track.
     */
    public static class Builder {

        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String dateCatalogued;
        public String creator;
        public String emailAddress;
        public String websiteUrl;
        public String description;
        public String imageUrl;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public Builder(Context context) {
            remember(context);
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        /** A builder for another version of the playlist id; it keeps that playlist's folder. */
        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
            path = id != null ? folders.get(id) : null;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private synchronized boolean advance(PlaylistLoader.LoaderState to) {
            if (state == PlaylistLoader.LoaderState.CANCELLED || state == PlaylistLoader.LoaderState.FAILED)
                return false;
            state = to;
            return true;
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            remember(context);
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes),
                    r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length && advance(PlaylistLoader.LoaderState.RUNNING); i++) {
                AudioItem.Type type = AudioItem.Type.of(types[i]);
                if (type.isExpandable() && expandMode == ExpandMode.AUTOMATIC)
                    expand(files[i]);
                else
                    items.add(new AudioItem(get(titles, i), files[i], get(descriptions, i), type));
            }
            return this;
        }

        private void expand(String file) {
            Context context = appContext;
            if (context == null) {
                advance(PlaylistLoader.LoaderState.FAILED);
                return;
            }
            String name = path != null && !path.isEmpty() ? path + "/" + file : file;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(name), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#"))
                        continue;
                    String[] f = line.split("\\|", -1);
                    items.add(new AudioItem(f.length > 1 ? f[1] : f[0], f[0], get(f, 2),
                            AudioItem.Type.of(f.length > 3 ? f[3] : "asset")));
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                advance(PlaylistLoader.LoaderState.FAILED);
            }
        }

        private static String get(String[] a, int i) {
            return a != null && i < a.length ? a[i] : "";
        }

        /** The playlist, or null when the builder was cancelled or an expansion failed. */
        public Playlist build() {
            if (!advance(PlaylistLoader.LoaderState.FINISHED))
                return null;
            Playlist p = new Playlist(id, title, path, items);
            p.dateCatalogued = dateCatalogued;
            p.creator = creator;
            p.emailAddress = emailAddress;
            p.websiteUrl = websiteUrl;
            p.description = description;
            p.imageUrl = imageUrl;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            return p;
        }
    }
}
