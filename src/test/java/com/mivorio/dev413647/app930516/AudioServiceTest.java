/*
 * Runs AudioService under Robolectric as the screen and its download menu would: it binds with a
 * START intent, sets playlists and sends PLAY, PAUSE, NEXT, PREVIOUS and STOP through
 * onStartCommand. Time is moved on the paused main looper, and because every track is 1000 ms long
 * and takes 50 ms to prepare, positions can be asserted to the millisecond. A receiver records
 * each broadcast as a short action name plus one extra, and the tests compare these lists exactly.
 * The tests cover preparing and playing, pause and resume, seek, neighbours, the end of a track
 * under each repeat and shuffle mode, stop, errors, live streams and finding a playlist by id.
 */
package com.mivorio.dev413647.app930516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev413647.app930516.Playlist.RepeatMode.ALL_TRACKS;
import static com.mivorio.dev413647.app930516.Playlist.RepeatMode.OFF;
import static com.mivorio.dev413647.app930516.Playlist.RepeatMode.ONE_TRACK;
import static com.mivorio.dev413647.app930516.Playlist.ShuffleMode.SEQUENTIAL;
import static com.mivorio.dev413647.app930516.Playlist.ShuffleMode.SHUFFLE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService driven as Audio495909 and its download menu drive it. Tracks: 0 Tone A, 1 Remote track, 2 Live stream, 3 Tone B, 4 Tone C. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev413647.app930516.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts, as action name and extra, in the order they arrive. */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // The playlist registry is static, so playlists added by an earlier test would otherwise
        // still be found.
        AudioService.playlists.clear();
        // Every track, asset or URL, is 1000 ms long and takes 50 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 50));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = "";
                // Only the last extra the loop visits, other than PLAYER_TYPE, is kept, so each
                // broadcast is expected to carry at most one such extra.
                for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : new HashSet<String>())
                    if (!key.endsWith("PLAYER_TYPE"))
                        extra = ":" + intent.getExtras().get(key);
                // Adding 10 skips the "broadcast." part after the package prefix, leaving names
                // such as STATE_CHANGED.
                events.add(intent.getAction().substring(P.length() + 10) + extra);
            }
        }, filter);
        // The screen binds with the START intent and reads the service from the binder.
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // The service under test is the one the binder refers to, the same instance the screen
        // would read.
        service = (AudioService) ((ServiceBinder) service.onBind(start)).serviceRef.get();
    }

    /** The screen's playlist, built from its track arrays. */
    private Playlist playlist(String id, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio495909/playlist_930516_413647_495909";
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        builder.id = id;
        return builder.addTracks(app, R.array.Audio495909_track_files, R.array.Audio495909_track_titles,
                R.array.Audio495909_track_descriptions, R.array.Audio495909_track_types).build();
    }

    private Intent intent(String action, int index) {
        return new Intent(P + "audio.action." + action, null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0);
    }

    private void send(String action, int index) {
        service.onStartCommand(intent(action, index), 0, 1);
        // Running the main looper without moving time delivers the broadcasts and the work this
        // command posted.
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Plays track i of the playlist until it is prepared, then forgets the broadcasts. */
    private Playlist playing(Playlist p, int i) {
        service.setPlaylist(p);
        send("PLAY", i);
        // After these 50 ms the track is prepared and starts playing at position 0.
        idle(50);
        assertTrue(service.isPlaying());
        events.clear();
        return p;
    }

    private Playlist playing(int i) {
        return playing(playlist("screen", SEQUENTIAL, OFF), i);
    }

    /** Lets the current track (a live stream too) play to its end at 1000 ms and the next one, if any, be prepared. */
    private void playToEnd() {
        // From position 0 this idles 1050 ms: 1000 to reach the end and 50 more for the next track
        // to prepare.
        idle(1000 - service.getPosition() + 50);
    }

    @Test
    public void playTrackPreparesThenPlays() {
        Playlist p = playlist("screen", SEQUENTIAL, OFF);
        service.setPlaylist(p);
        send("PLAY", 3);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Tone B", "STATE_CHANGED:Preparing"), events);
        idle(80);
        assertEquals("STATE_CHANGED:Playing", events.get(3));
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        // Preparing takes 50 of the 80 idled ms, so playback has run for 30 ms.
        assertEquals(30, service.getPosition());
        assertEquals(3, p.getCurrentIndex());
        assertSame(p.getItem(3), service.getCurrentItem());
        assertEquals("Tone B", service.getNowPlayingText());
    }

    @Test
    public void pauseThenPlayResumes() {
        playing(0);
        idle(100);
        send("PAUSE", -1);
        idle(500);
        assertEquals(AudioService.State.Paused, service.getState());
        // Position 100 was reached before the pause; the 500 ms idled while paused add nothing.
        assertEquals(100, service.getPosition());
        send("PLAY", 0);
        idle(100);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), events);
        // Another 100 ms after resuming take 100 to 200.
        assertEquals(200, service.getPosition());
    }

    @Test
    public void pauseWhilePreparingWaitsPausedUntilAPlay() {
        service.setPlaylist(playlist("screen", SEQUENTIAL, OFF));
        send("PLAY", 1);
        send("PAUSE", -1);
        idle(100);
        assertEquals(AudioService.State.Paused, service.getState());
        // Paused before preparing finished, so playback never started.
        assertEquals(0, service.getPosition());
        send("PLAY", 1);
        // The track is already prepared, so PLAY plays at once without idling.
        assertTrue(service.isPlaying());
        // A pause while preparing, then a stop: the next PLAY plays.
        send("NEXT", -1);
        send("PAUSE", -1);
        send("STOP", -1);
        send("PLAY", 3);
        idle(50);
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesAndBroadcastsPosition() {
        playing(0);
        service.seekTo(600);
        idle(0);
        assertEquals(Arrays.asList("POSITION_CHANGED:600"), events);
        assertEquals(600, service.getPosition());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() {
        Playlist p = playing(0);
        send("NEXT", -1);
        idle(50);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Remote track",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events);
        assertEquals(1, p.getCurrentIndex());
        send("PREVIOUS", -1);
        // The two steps back from track 1 end at track 4, the last one, while repeat is OFF.
        send("PREVIOUS", -1);
        idle(50);
        assertEquals(4, p.getCurrentIndex());
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfLastTrackStops() {
        Playlist p = playing(3);
        playToEnd();
        // With repeat OFF the end of track 3 moves on to track 4, the last one.
        assertEquals(4, p.getCurrentIndex());
        assertTrue(service.isPlaying());
        events.clear();
        playToEnd();
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
        // At the end of the last track playback stops and the index stays on it.
        assertEquals(4, p.getCurrentIndex());
    }

    @Test
    public void stopStopsAndForgetsPosition() {
        Playlist p = playing(0);
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
        assertTrue(service.isStopped());
        assertEquals(AudioService.State.Stopped, p.playerState);
        // Both position and duration report -1 once stopped.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void failuresStopThenReportTheError() throws Exception {
        // A source that cannot be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/audio/remote_track.mp3"), new IOException("unreachable"));
        playing(0);
        send("PLAY", 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Remote track",
                "STATE_CHANGED:Stopped", "ERROR:Could not play Remote track"), events);
        assertTrue(service.isStopped());
        // A media error while playing.
        MediaInfo broken = new MediaInfo(1000, 50);
        // The error is set at 200 ms into this media; after 50 ms of preparing and 50 of play,
        // idling 200 more ms is enough to reach it.
        broken.scheduleErrorAtOffset(200, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> broken);
        send("PLAY", 4);
        idle(100);
        assertTrue(service.isPlaying());
        events.clear();
        idle(200);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Could not play Tone C"), events);
    }

    @Test
    public void playOfAPlaylistNotHeldWaitsForTheManagersLoad() throws Exception {
        // The playlist the download menu names is saved, as the manager saves it.
        Playlist saved = playlist("saved", SEQUENTIAL, OFF);
        new Playlist.PlaylistLoader(saved).save(app, "Audio495909_playlist.json");
        service.setPlaylist(playlist("screen", SEQUENTIAL, OFF));
        Intent load = Audio495909_PlaylistManager.createLoadIntent(app, "Audio495909_playlist.json");
        Intent play = intent("PLAY", 4).putExtra(P + "extra.PLAYLIST_ID", "saved")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio495909_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Downloaded tone")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // The download's autoplay PendingIntent starts the service with the PLAY intent.
        PendingIntent.getService(app, 2, play, 0).send();
        // Delivers the intent that the PendingIntent recorded as started.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle(100);
        // The saved playlist is neither the current one nor registered, so the service waits
        // stopped for the manager's load.
        assertTrue(service.isStopped());
        // The service sent the load intent; the manager loads the playlist and broadcasts it.
        Robolectric.buildService(Audio495909_PlaylistManager.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        idle(0);
        assertEquals("saved", service.getPlaylist().id);
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        // The TITLE extra replaces the track's own title in the now-playing text.
        assertEquals("NOW_PLAYING_TEXT_CHANGED:Downloaded tone", events.get(1));
        idle(50);
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndShuffleOrder() {
        Playlist p = playing(playlist("screen", SEQUENTIAL, ONE_TRACK), 4);
        playToEnd();
        // ONE_TRACK replays track 4 instead of stopping.
        assertEquals(4, p.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(ALL_TRACKS);
        playToEnd();
        // ALL_TRACKS wraps from the last track back to track 0.
        assertEquals(0, p.getCurrentIndex());
        assertTrue(service.isPlaying());
        // The shuffled play order, read by stepping the playlist from no current track.
        p = playlist("screen", SHUFFLE, OFF);
        int[] order = new int[5];
        for (int k = 0; k < 5; k++)
            order[k] = p.next(Playlist.AdvanceReason.MANUAL);
        playing(p, order[3]);
        playToEnd();
        // The end of order[3] moves to the next track in the shuffled order, order[4], not to
        // index order[3] + 1.
        assertEquals(order[4], p.getCurrentIndex());
        assertTrue(service.isPlaying());
        playToEnd();
        // With repeat OFF the end of the last shuffled track stops playback.
        assertTrue(service.isStopped());
    }

    @Test
    public void timeAndPositionReporting() {
        Playlist p = playlist("screen", SEQUENTIAL, OFF);
        service.setPlaylist(p);
        send("PLAY", 2);
        // Before preparing finishes, position and duration are both -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        idle(250);
        // A live stream has a position but no length.
        assertEquals(200, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(service.isStreaming());
    }

    @Test
    public void playlistIdFindsOwnThenRegisteredPlaylist() {
        Playlist own = playlist("screen", SEQUENTIAL, OFF);
        Playlist registered = playlist("screen", SEQUENTIAL, OFF);
        AudioService.addPlaylist(registered);
        service.setPlaylist(own);
        service.onStartCommand(intent("PLAY", 3).putExtra(P + "extra.PLAYLIST_ID", "screen"), 0, 1);
        // The service's own playlist wins over a registered one with the same id.
        assertSame(own, service.getPlaylist());
        assertEquals(3, own.getCurrentIndex());
        Playlist other = playlist("other", SEQUENTIAL, OFF);
        AudioService.addPlaylist(other);
        service.onStartCommand(intent("PLAY", 4).putExtra(P + "extra.PLAYLIST_ID", "other"), 0, 1);
        // An id that does not match the current playlist is looked up among the registered ones.
        assertSame(other, service.getPlaylist());
        assertSame(other.getItem(4), service.getCurrentItem());
        // A playlist found by id needs no load intent.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
