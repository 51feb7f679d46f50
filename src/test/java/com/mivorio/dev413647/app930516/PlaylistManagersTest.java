/*
 * Runs one set of scenarios against three playlist manager services whose methods differ only in
 * name; the Manager table adapts them to one shape. Each test loops over MANAGERS and, for each
 * one, prepares the shared playlist file in the app's files directory and the manager's static
 * playlist slot, then calls run. run creates the service with Robolectric and listens for the
 * manager's local broadcasts. It can cancel first through onStartCommand, then feeds the work
 * intents straight to onHandleIntent on the test thread and idles the main looper so the
 * broadcasts arrive. Its result string, the broadcasts heard followed by the stored status, is
 * what every assert compares.
 */
package com.mivorio.dev413647.app930516;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three playlist managers, each started as the screen starts it, with its own names. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * All three managers share this extras prefix, while action and broadcast names take each
     * manager's own prefix; a key such as FILENAME becomes this prefix followed by FILENAME.
     */
    static final String EXTRA = "com.mivorio.dev413647.app930516.PlaylistManager.extra.";
    static final String FILE = "Audio495909_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86400000L;

    /** One manager: its class, action prefix, worker call, static playlist slot and stored status. */
    record Manager(Class<? extends IntentService> type, String prefix, BiConsumer<IntentService, Intent> handle,
                   Consumer<Playlist> set, Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
    }

    /**
     * The first manager names its slot loadedPlaylist and the third reads its status with
     * readStatus rather than getStatus; the method references hide these differences so each test
     * body is written once.
     */
    static final Manager[] MANAGERS = {
            new Manager(Audio495909_PlaylistManager.class, Audio495909_PlaylistManager.getActionPrefix(),
                    (s, i) -> ((Audio495909_PlaylistManager) s).onHandleIntent(i),
                    Audio495909_PlaylistManager::setLoadedPlaylist, Audio495909_PlaylistManager::getLoadedPlaylist,
                    Audio495909_PlaylistManager::getStatus),
            new Manager(Audio495893_PlaylistManager.class, Audio495893_PlaylistManager.getActionPrefix(),
                    (s, i) -> ((Audio495893_PlaylistManager) s).onHandleIntent(i),
                    Audio495893_PlaylistManager::setCurrentPlaylist, Audio495893_PlaylistManager::getCurrentPlaylist,
                    Audio495893_PlaylistManager::getStatus),
            new Manager(Audio495896_PlaylistManager.class, Audio495896_PlaylistManager.getActionPrefix(),
                    (s, i) -> ((Audio495896_PlaylistManager) s).onHandleIntent(i),
                    Audio495896_PlaylistManager::setCurrentPlaylist, Audio495896_PlaylistManager::getCurrentPlaylist,
                    Audio495896_PlaylistManager::readStatus),
    };

    final Application app = RuntimeEnvironment.getApplication();

    /** As the screen builds it: the asset folder and the screen's id, with the arrays' tracks or none yet. */
    Playlist screenPlaylist(boolean withTracks) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio495909/playlist_930516_413647_495909";
        builder.id = "com.mivorio.dev413647.app930516.Audio495909";
        // Without tracks the builder yields an unexpanded playlist, which is what the expansion
        // and cancel tests hand to an EXPAND intent.
        return (withTracks ? builder.addTracks(app, R.array.Audio495909_track_files, R.array.Audio495909_track_titles,
                R.array.Audio495909_track_descriptions, R.array.Audio495909_track_types) : builder).build();
    }

    /**
     * Builds an explicit intent for the manager class whose action is the prefix, then "action.",
     * then the given name, and reads extras as alternating key and value pairs. An odd count makes
     * extras[i + 1] throw ArrayIndexOutOfBoundsException. For example, intent(m, "LOAD",
     * "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY) gives the LOAD action with a String file name
     * and a long maximum age of 86,400,000.
     */
    Intent intent(Manager m, String action, Object... extras) {
        Intent intent = new Intent(m.prefix() + "action." + action, null, app, m.type());
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object v = extras[i + 1];
            // Unboxing selects the primitive putExtra overload, so the manager finds a real long,
            // int or boolean extra; any other value falls through to the String cast, which throws
            // ClassCastException unless it is a String.
            if (v instanceof Long) intent.putExtra(key, (long) (Long) v);
            else if (v instanceof Integer) intent.putExtra(key, (int) (Integer) v);
            else if (v instanceof Boolean) intent.putExtra(key, (boolean) (Boolean) v);
            else intent.putExtra(key, (String) v);
        }
        return intent;
    }

    /**
     * SAVE_AFTER_EXPANDING set to true makes a successful expansion also save to FILE, which is
     * why the tests expect PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
     */
    Intent expandIntent(Manager m) {
        return intent(m, "EXPAND", "FILES_RES_ID", R.array.Audio495909_track_files,
                "TITLES_RES_ID", R.array.Audio495909_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio495909_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio495909_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A new service handles the work intents on the worker's behalf, after a CANCEL through
     * onStartCommand when one is given. Returns the broadcasts heard (action, status) and the
     * status the manager left.
     */
    String run(Manager m, Intent cancel, Intent... work) {
        // create runs onCreate only, and no worker thread handles intents here; the test calls
        // onHandleIntent itself, so every step runs in order on the test thread.
        IntentService service = Robolectric.buildService(m.type()).create().get();
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Drops the prefix and the ten characters of "broadcast." so only the broadcast
                // name remains, then appends the STATUS extra when there is one: a stale load is
                // recorded as PLAYLIST_NOT_LOADED:STALE and a success as PLAYLIST_LOADED.
                heard.add(intent.getAction().substring(m.prefix().length() + 10) + (status != null ? ":" + status : ""));
            }
        };
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are heard; anything else the manager sends leaves no trace in
        // the result.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(m.prefix() + "broadcast." + b);
        // Every category an intent carries must appear in the filter, so adding the default
        // category lets broadcasts that carry it still match; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The CANCEL intent reaches the service before any work intent, so the work handled next
        // finds it already cancelled, as cancelStopsALoadAndAnExpansion expects.
        if (cancel != null)
            service.onStartCommand(cancel, 0, 1);
        for (Intent w : work)
            m.handle().accept(service, w);
        // LocalBroadcastManager delivers through a main-looper handler; without this idle the
        // receiver would be unregistered before hearing anything, and the list would come back
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The result reads like "[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED": the List.toString of
        // what was heard, a space, then the status stored for the app.
        return heard + " " + m.status().apply(app);
    }

    /**
     * One LOAD of FILE with the given maximum age and no cancel; a maximum age of 0 accepts a file
     * of any age.
     */
    String load(Manager m, long maxAge) {
        return run(m, null, intent(m, "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", maxAge));
    }

    /** Gives the saved file another timestamp, as if it were saved then. */
    void stamp(long timestamp) throws Exception {
        // A missing file makes readAllBytes throw, so callers save FILE before stamping it.
        Path path = app.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), UTF_8));
        // Only the timestamp key changes; every other field of the saved JSON is written back as
        // it was.
        Files.write(path, json.put("timestamp", timestamp).toString().getBytes(UTF_8));
    }

    Playlist readBack() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open must come before loadPlaylist, which reads from the file the loader opened.
        loader.open(app, FILE);
        return loader.loadPlaylist(app);
    }

    @Test
    public void loadOfAFreshFileMakesItTheManagersPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            // Clearing the static slot first keeps a playlist left by an earlier test or manager
            // from satisfying the checks below.
            m.set().accept(null);
            Playlist saved = screenPlaylist(true);
            new Playlist.PlaylistLoader(saved).save(app, FILE);
            assertEquals("[PLAYLIST_LOADED] FRESH", load(m, DAY));
            assertTrue(saved.matches(m.get().get()));
            // The manager's playlist must be the very object AudioService has registered under the
            // saved playlist's id, not an equal copy.
            assertSame(m.get().get(), AudioService.getRegisteredPlaylist(saved.id));
        }
    }

    @Test
    public void loadOfAStaleMissingBadOrUnnamedFileLoadsNothing() throws Exception {
        for (Manager m : MANAGERS) {
            m.set().accept(null);
            new Playlist.PlaylistLoader(screenPlaylist(true)).save(app, FILE);
            // Two days old against a one-day maximum gives STALE, and no playlist is loaded.
            stamp(System.currentTimeMillis() - 2 * DAY);
            assertEquals("[PLAYLIST_NOT_LOADED:STALE] STALE", load(m, DAY));
            // The file now holds only a timestamp; with a maximum age of 0 the age check cannot
            // fail, so ERROR_LOADING comes from the missing playlist data.
            Files.write(app.getFileStreamPath(FILE).toPath(), "{\"timestamp\": 1}".getBytes(UTF_8));
            assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING] ERROR_LOADING", load(m, 0L));
            // deleteFile returns true only when the file existed, which confirms the NOT_FOUND
            // case below really has no file.
            assertTrue(app.deleteFile(FILE));
            assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND] NOT_FOUND", load(m, DAY));
            // An empty file name is reported as an ERROR broadcast rather than
            // PLAYLIST_NOT_LOADED.
            assertEquals("[ERROR:ERROR_LOADING] ERROR_LOADING", run(m, null, intent(m, "LOAD", "FILENAME", "")));
            // After all four failures, the slot cleared at the start of this iteration is still
            // null.
            assertNull(m.get().get());
        }
    }

    @Test
    public void expandFromTheShippedArraysThenSave() throws Exception {
        for (Manager m : MANAGERS) {
            // The result is ignored because the file may not exist yet; the save under test must
            // create it.
            app.deleteFile(FILE);
            Playlist unexpanded = screenPlaylist(false);
            // Registering the unexpanded playlist lets the check below show that the expansion
            // removes it from AudioService's registry.
            AudioService.addPlaylist(unexpanded);
            m.set().accept(unexpanded);
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", run(m, null, expandIntent(m)));
            Playlist expanded = m.get().get();
            // The shipped arrays give five tracks; index 3 is tone_b.wav, the fourth file entry.
            assertEquals(5, expanded.size());
            assertEquals("tone_b.wav", expanded.getUri(3));
            assertNull(AudioService.getRegisteredPlaylist(unexpanded.id));
            // Reading FILE back proves the save wrote the expanded playlist and not the unexpanded
            // one.
            assertTrue(expanded.matches(readBack()));
        }
    }

    @Test
    public void saveWritesTheManagersPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            app.deleteFile(FILE);
            Playlist playlist = screenPlaylist(true);
            m.set().accept(playlist);
            assertEquals("[PLAYLIST_SAVED] SAVED", run(m, null, intent(m, "SAVE", "FILENAME", FILE)));
            assertTrue(playlist.matches(readBack()));
            // With no playlist in the slot, the SAVE below fails with ERROR_SAVING instead of
            // writing.
            m.set().accept(null);
            assertEquals("[ERROR:ERROR_SAVING] ERROR_SAVING", run(m, null, intent(m, "SAVE", "FILENAME", FILE)));
        }
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        for (Manager m : MANAGERS) {
            m.set().accept(null);
            new Playlist.PlaylistLoader(screenPlaylist(true)).save(app, FILE);
            // The file is fresh and valid, so the only reason this load fails is the CANCEL
            // delivered before it.
            assertEquals("[ERROR:CANCELLED_LOADING] CANCELLED_LOADING",
                    run(m, intent(m, "CANCEL"), intent(m, "LOAD", "FILENAME", FILE)));
            assertNull(m.get().get());
            Playlist unexpanded = screenPlaylist(false);
            m.set().accept(unexpanded);
            assertEquals("[ERROR:CANCELLED_EXPANDING] CANCELLED_EXPANDING", run(m, intent(m, "CANCEL"), expandIntent(m)));
            // A cancelled expansion leaves the very same unexpanded object in the slot.
            assertSame(unexpanded, m.get().get());
        }
    }

    /** Stale: stamped in the future, or older than the max age, one day when none is given; 0 takes any age. */
    @Test
    public void ageCheck() throws Exception {
        for (Manager m : MANAGERS) {
            new Playlist.PlaylistLoader(screenPlaylist(true)).save(app, FILE);
            // A timestamp one minute in the future counts as stale even though it is well within
            // the one-day maximum.
            stamp(System.currentTimeMillis() + 60000L);
            assertEquals("[PLAYLIST_NOT_LOADED:STALE] STALE", load(m, DAY));
            // No MAX_AGE_MILLISECS extra is sent here, so the one-day default applies, and a file
            // one minute younger than a day loads. The minute of margin keeps the result from
            // depending on the time that passes between stamp and load.
            stamp(System.currentTimeMillis() - DAY + 60000L);
            assertEquals("[PLAYLIST_LOADED] FRESH", run(m, null, intent(m, "LOAD", "FILENAME", FILE)));
            // One minute older than a day fails the same default.
            stamp(System.currentTimeMillis() - DAY - 60000L);
            assertEquals("[PLAYLIST_NOT_LOADED:STALE] STALE", run(m, null, intent(m, "LOAD", "FILENAME", FILE)));
            stamp(System.currentTimeMillis() - 30 * DAY);
            // Thirty days old, the file still loads because a maximum age of 0 accepts any age.
            assertEquals("[PLAYLIST_LOADED] FRESH", load(m, 0L));
        }
    }
}
