/*
 * Tests Playlist, its Builder and its PlaylistLoader directly, without the manager services. It
 * covers a save and load through a file, the expansion of playlist entries into the tracks their
 * lists name, and the cancelling of a builder and a loader. The builder helper fills a builder
 * from the shipped resource arrays with a given folder and the screen's id, and each test builds
 * or saves from it.
 */
package com.mivorio.dev413647.app930516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist managers rest on: the file, the expansion and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The folder is a parameter, so a test can point the same arrays at another folder and watch
     * the build fail.
     */
    Playlist.Builder builder(String path) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = path;
        builder.id = "com.mivorio.dev413647.app930516.Audio495909";
        return builder.addTracks(app, R.array.Audio495909_track_files, R.array.Audio495909_track_titles,
                R.array.Audio495909_track_descriptions, R.array.Audio495909_track_types);
    }

    @Test
    public void fileRoundTripKeepsTracksOrderIndexAndModes() throws Exception {
        Playlist.Builder builder = builder("Audio495909/playlist_930516_413647_495909");
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.creator = "Creator";
        builder.websiteUrl = "http://example.com/";
        builder.imageUrl = "http://example.com/cover.png";
        Playlist saved = builder.build();
        // The index and player state are set after build, so the round trip also checks that save
        // keeps state that changes during playback.
        saved.setCurrentIndex(3);
        saved.playerState = AudioService.State.Paused;
        // This reading brackets the timestamp with the one in the assert below, so save must stamp
        // the time at which it ran.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "p.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.loadPlaylist(app);
        assertTrue(saved.matches(loaded));
        assertEquals("Tone B", loaded.getItem(3).title);
        assertEquals("A short 660 Hz tone", loaded.getItem(3).description);
        assertEquals(AudioItem.Type.STREAM, loaded.getItem(2).type);
        assertTrue(saved.hasSameOrder(loaded));
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioService.State.Paused, loaded.playerState);
        assertEquals("Creator", loaded.creator);
        assertEquals("http://example.com/", loaded.websiteUrl);
        assertEquals("http://example.com/cover.png", loaded.imageUrl);
        assertEquals(saved.folder, loaded.folder);
        // A successful open and load leave the loader not failed.
        assertFalse(loader.isFailed());
    }

    @Test
    public void anExpandableEntryBecomesTheTracksItsListNames() {
        // isExpandable looks only at the types and files arrays; the build below turns the
        // expandable entry into the tracks it names.
        assertTrue(Playlist.isExpandable(app, R.array.Audio495909_track_types, R.array.Audio495909_track_files));
        Playlist p = builder("Audio495909/playlist_930516_413647_495909").build();
        String[] uris = {"tone_a.wav", "http://example.com/audio/remote_track.mp3", "http://example.com/stream/live",
                "tone_b.wav", "tone_c.wav"};
        // The build yields five tracks, in the order of this array.
        assertEquals(uris.length, p.size());
        for (int i = 0; i < uris.length; i++)
            assertEquals(uris[i], p.getUri(i));
        assertEquals("Tone C", p.getItem(4).title);
        assertEquals(AudioItem.Type.ASSET, p.getItem(4).type);

        // Another build of the same id (as a manager makes it) finds the list in that playlist's folder.
        Playlist.Builder again = new Playlist.Builder(p.id, p.title);
        // The count of 3 includes the tracks that more_tones.txt names as well as x.wav, so the
        // list entry itself does not become a track.
        assertEquals(3, again.addTracks(new String[]{"more_tones.txt", "x.wav"}, new String[]{"", "X"},
                new String[]{"", ""}, new String[]{"playlist", "asset"}).build().size());

        // A list that is not in the folder fails the build.
        assertNull(builder("Audio495909/elsewhere").build());
    }

    @Test
    public void cancelledBuilderAndLoaderGiveNothing() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio495909/playlist_930516_413647_495909";
        // Cancelling before addTracks keeps the flag set through it, and build then returns null.
        builder.cancel();
        builder.addTracks(app, R.array.Audio495909_track_files, R.array.Audio495909_track_titles,
                R.array.Audio495909_track_descriptions, R.array.Audio495909_track_types);
        assertTrue(builder.isCancelled());
        assertNull(builder.build());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set directly before open, so opening a missing file leaves the loader
        // cancelled.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.open(app, "missing.json");
        assertTrue(loader.isCancelled());
    }
}
