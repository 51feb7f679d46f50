/*
 * Drives the Audio495909 screen the way a user does, through the host's launch, click, pick, idle
 * and relaunch helpers, and reads the outcome off views, toasts, dialogs, the options menu and the
 * activities the screen starts. Small readers such as player, menu, modes and tint turn screen
 * state into strings or numbers, so each assert compares one value. The services are reached
 * through service for state the screen does not show. The inherited server, url and serve helpers
 * answer network requests on the loopback interface. The later tests cover track info, alarm and
 * ringtone sounds and the download cache, most of them starting from a saved playlist file.
 */
package com.mivorio.dev413647.app930516;

import static com.mivorio.dev413647.app930516.AudioItem.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The screen's uses as a user runs them, then the rules beneath them. */
public class ScreenTest extends ScreenHost {
    /**
     * The titles from the shipped resource arrays in list order, which the rows show once the
     * manager has expanded the arrays.
     */
    private static final String SHIPPED = "Tone A, Remote track, Live stream, Tone B, Tone C";

    /**
     * Title, elapsed and total time, then the shown buttons; a stopped player has an empty title,
     * so the string then begins with a space.
     */
    private String player() {
        return text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total) + " " + controls();
    }

    private String menu() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            s.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        return s.toString();
    }

    /** The checked shuffle and repeat entries, as the user sees them on opening the menu. */
    private String modes() {
        // Invalidating the menu and idling makes the screen rebuild it, so the check marks reflect
        // the current modes rather than those at launch.
        screen.invalidateOptionsMenu();
        idle(20);
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.shuffle_mode, R.id.repeat_mode}) {
            // Called with no index, sub.getItem() returns the item the submenu hangs from, which
            // supplies the "Shuffle" or "Repeat" part, and the checked child supplies the rest, as
            // in "Shuffle On".
            SubMenu sub = shadowOf(screen).getOptionsMenu().findItem(id).getSubMenu();
            for (int i = 0; i < sub.size(); i++)
                if (sub.getItem(i).isChecked())
                    s.append(s.length() > 0 ? ", " : "").append(sub.getItem().getTitle()).append(' ').append(sub.getItem(i).getTitle());
        }
        return s.toString();
    }

    /**
     * The color of the view's PorterDuff filter; an indicator counts as on when its tint equals
     * the play button's.
     */
    private int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    private String shared() {
        // A share puts its message in EXTRA_TEXT; each call consumes one started activity, so
        // every share needs its own call.
        return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private AudioService service() {
        return service(AudioService.class);
    }

    @Test
    public void launcherOpensTheScreenWithItsControlsAndMenu() {
        launch(null, 0);
        assertEquals("Audio Playlist", screen.getTitle().toString());
        assertEquals(SHIPPED, rows());
        // No track is current at launch, so both times read 0:00 and the seek bar is disabled.
        assertEquals("No track 0:00/0:00 Shuffle Previous Play Next Repeat", player());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals("Share, Refresh, Go to current track, Stop, Shuffle, Repeat", menu());
        assertEquals("Shuffle Off, Repeat Off", modes());
        // None was saved: the manager expanded the track arrays and saved the result for the next start.
        assertEquals(PlaylistStatus.SAVED, Audio495909_PlaylistManager.getStatus(app));
    }

    @Test
    public void savedPlaylistLoadsReloadsOnRestartAndRefreshExpandsTheArrays() throws IOException {
        saved(track("Saved one", "tone_a.wav", ASSET), track("Saved two", "tone_b.wav", ASSET));
        launch(null, 0);
        assertEquals("Saved one, Saved two", rows());
        // Stopping without destroying keeps the activity alive; restart and resume then reload the
        // file, which changes in between.
        controller.pause().stop();
        pump();
        saved(track("Changed", "tone_c.wav", ASSET));
        controller.restart().resume();
        idle(0);
        assertEquals("Changed", rows());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, the Refresh item shows an action view; the idle lets the
        // expansion finish, and the view is removed.
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        idle(0);
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(SHIPPED, rows());
    }

    @Test
    public void tapPlaysAndTheControlsFollow() {
        launch(null, 0);
        row(3).performClick();
        // The player takes 50 ms to prepare, so after 2,100 ms about 2,050 ms have played and the
        // time reads 0:02.
        idle(2100);
        assertEquals("Tone B 0:02/0:10 Shuffle Previous Pause Next Repeat", player());
        click(R.id.pause);
        assertEquals("Tone B 0:02/0:10 Shuffle Previous Play Next Repeat", player());
        // The time blinks while paused.
        assertFalse(shown(R.id.time_current));
        // While paused, the elapsed time shows and hides every 500 ms.
        idle(500);
        assertTrue(shown(R.id.time_current));
        idle(500);
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        // Another second of play: 2,050 + 1,000 = 3,050 ms, shown as 0:03.
        idle(1000);
        assertEquals("Tone B 0:03/0:10 Shuffle Previous Pause Next Repeat", player());
        assertTrue(shown(R.id.time_current));
        click(R.id.next);
        idle(100);
        assertEquals("Tone C 0:00/0:10 Shuffle Previous Pause Next Repeat", player());
        click(R.id.prev);
        idle(100);
        assertEquals("Tone B", text(R.id.track_title));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser set to true stands for a drag; 5,000 ms shows as
        // 0:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        idle(0);
        assertEquals("Tone B 0:05/0:10 Shuffle Previous Pause Next Repeat", player());
        assertEquals(5000, bar.getProgress());
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle(0);
        // Stop clears the title but keeps the total time of the last track.
        assertEquals(" 0:00/0:10 Shuffle Previous Play Next Repeat", player());
        assertTrue(service().isStopped());
    }

    @Test
    public void trackInTheLaunchIntentPlaysUnlessThePlayerIsPausedOnThisPlaylist() {
        // The extra names a row index: 2 is the third shipped track, the live stream.
        launch("AutoPlayTrack", 2);
        assertEquals("Live stream", text(R.id.track_title));
        assertTrue(service().isPlaying());
        click(R.id.pause);
        controller.pause().stop().destroy();
        // Because the player is paused on this playlist, the second launch keeps the live stream
        // paused and ignores index 4.
        launch("AutoPlayTrack", 4);
        assertEquals("Live stream Shuffle Previous Play Next Repeat", text(R.id.track_title) + " " + controls());
        assertTrue(service().isPaused());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
        launch(null, 0);
        // When off, the shuffle indicator is tinted differently from the play button; when on, it
        // takes the play button's tint.
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        // Each tap moves repeat from off to current, then to all, then back to off, so four taps
        // end on current.
        for (String toast : new String[]{"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"}) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals("Shuffle On, Repeat Current song", modes());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("Shuffle Off, Repeat All songs", modes());
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        // The relaunch shows that the modes were stored, not just held by the destroyed screen.
        relaunch();
        assertEquals("Shuffle Off, Repeat All songs", modes());
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        // Row 4 is the last of five; this 100 ms plus the later 10,000 ms cover its 50 ms prepare
        // and its 10 s length.
        row(4).performClick();
        idle(100);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // Repeating all songs, the last track's end starts the first.
        idle(10000);
        assertEquals("Tone A", text(R.id.track_title));
    }

    /** Taps the first track and presses Next four times: the titles in the order they play. */
    private String nexts() {
        row(0).performClick();
        idle(100);
        StringBuilder s = new StringBuilder(text(R.id.track_title));
        for (int i = 0; i < 4; i++) {
            click(R.id.next);
            idle(100);
            s.append(", ").append(text(R.id.track_title));
        }
        return s.toString();
    }

    @Test
    public void refreshWithShuffleOnPlaysAShuffledOrderKeptOnRelaunch() {
        launch(null, 0);
        click(R.id.indicator_shuffle);
        // A shuffle may come out in list order or a turn of it: refreshed until not, ten times at most.
        String order = SHIPPED;
        // The loop stops at the first order that differs from list order; ten tries bound it in
        // case the shuffles keep matching the list.
        for (int i = 0; i < 10 && order.equals(SHIPPED); i++) {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            idle(0);
            order = nexts();
        }
        assertNotEquals(SHIPPED, order);
        relaunch();
        // The shuffled order is kept with the playlist, so the relaunched screen plays it again.
        assertEquals(order, nexts());
        // Turning shuffle off and refreshing restores list order.
        click(R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        idle(0);
        assertEquals(SHIPPED, nexts());
    }

    @Test
    public void gotoCurrentTrackBringsThePlayingRowIntoView() throws IOException {
        // Thirty rows are more than the list shows at once, so scrolling and going to the current
        // track change which rows are laid out.
        AudioItem[] tracks = new AudioItem[30];
        for (int i = 0; i < tracks.length; i++)
            tracks[i] = track("Track " + i, "tone_a.wav", ASSET);
        saved(tracks);
        launch(null, 0);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        row(2).performClick();
        idle(100);
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(29);
        assertTrue(rows().endsWith("Track 29"));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // After going to the current track, the playing row 2 is the first laid-out row.
        assertTrue(rows().startsWith("Track 2, Track 3"));
    }

    @Test
    public void shareFromTheMenuAndFromATrack() {
        launch(null, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        // With no current track, the share names the playlist's title.
        assertEquals("Listening to Audio", shared());
        row(1).performClick();
        idle(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing a remote track adds its URI; the asset track shared from the row menu below gets
        // its title alone.
        assertEquals("Listening to Remote track http://example.com/audio/remote_track.mp3", shared());
        pick(3, "Share");
        assertEquals("Listening to Tone B", shared());
    }

    @Test
    public void shareTextNamesTitleArtistAlbumYearAndAnyRemoteUri() throws IOException {
        saved(new AudioItem("Song", "Band", "Live", "1999", "a.wav", "", ASSET),
                new AudioItem("Song", "Band", "", "1999", "a.wav", "", ASSET),
                new AudioItem("Song", "", "Live", "", "http://h/s.mp3", "", REMOTE),
                new AudioItem("Song", "", "", "1999", "a.wav", "", ASSET),
                new AudioItem("", "Band", "", "", "http://h/x.mp3", "", REMOTE));
        launch(null, 0);
        // The text is the title, then the non-empty artist, album and year in parentheses joined
        // by commas, then the URI for a remote track. "Song" by "Band" with no album, from "1999",
        // gives "Song (Band, 1999)". An empty title drops the parentheses even when there is an
        // artist, leaving only the URI.
        String[] texts = {"Song (Band, Live, 1999)", "Song (Band, 1999)", "Song (Live) http://h/s.mp3", "Song (1999)", "http://h/x.mp3"};
        for (int i = 0; i < texts.length; i++) {
            pick(i, "Share");
            assertEquals("Listening to " + texts[i], shared());
        }
    }

    /** The stream server's status page, /7.html beside the stream, and the requests for it. */
    private volatile String statusPage = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";
    /**
     * The server's thread increments this and the test thread reads it, hence volatile.
     */
    private volatile int statusRequests;
    /**
     * A count of zero lets the handler answer at once; a test installs a latch of one to hold the
     * answer back.
     */
    private CountDownLatch answer = new CountDownLatch(0);

    private String stream() {
        // Registers the status page on the inherited server; the stream URL returned below sits at
        // the server root, beside /7.html.
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = statusPage.getBytes();
            // An empty page answers 404 with length -1, which HttpServer takes as no body;
            // otherwise it answers 200 with the exact length.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return url("/;stream.mp3");
    }

    @Test
    public void trackInfoOfALiveStreamARemoteFileAndAnAsset() throws IOException {
        String remote = url("/tune.mp3");
        saved(track("Radio", stream(), STREAM), track("Tune", remote, REMOTE), track("Tone A", "tone_a.wav", ASSET));
        // This key must equal the data source the screen's retriever gets for the remote URL, or
        // the title and artist tags are not found.
        DataSource tune = DataSource.toDataSource(remote, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(tune, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(tune, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        launch(null, 0);
        pick(0, "Track info");
        // The page's fields map onto these lines: 12 listeners, 1 for online, 40 peak, 100
        // maximum, 9 unique, 128 kbit/s, then the song title.
        assertEquals("Radio\n\nBand - Song\nThe stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s\nRadio notes", info());
        // Robolectric prepares a managed dialog only when it first creates it (a device, at each show): one dialog a launch.
        relaunch();
        pick(1, "Track info");
        // A file's tags come as the stream's info would, its numbers all 0.
        assertTrue(info(), info().startsWith("Tune\n\nBand - Tune\nThe stream is offline\n") && info().endsWith("\nTune notes"));
        relaunch();
        pick(2, "Track info");
        assertEquals("Tone A\nTone A notes", info());
    }

    @Test
    public void trackInfoFailuresShowTitleAndNotesAndCancelShowsNothing() throws Exception {
        // With an empty page the server answers 404, the failure case for the stream.
        statusPage = "";
        String remote = url("/tune.mp3");
        saved(track("Radio", stream(), STREAM), track("Tune", remote, REMOTE), track("Gone", "gone.wav", ASSET));
        // Reading the remote file's tags throws, so only its title and notes show.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<>()), new IllegalArgumentException("no tags"));
        launch(null, 0);
        pick(0, "Track info");
        assertEquals("Radio\nRadio notes", info());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A stream that failed is not asked again.
        pick(0, "Track info");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The server saw one request in all; the second Track info did not ask again.
        assertEquals(1, statusRequests);
        // i = 1 is the remote file whose tags fail, and i = 2 is an asset with no file; a relaunch
        // before each gives a fresh dialog.
        for (int i = 1; i < 3; i++) {
            relaunch();
            pick(i, "Track info");
            assertEquals(i == 1 ? "Tune\nTune notes" : "Gone\nGone notes", info());
        }
        // The user cancels while the stream server has not answered yet.
        answer = new CountDownLatch(1);
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTask work moves to a real thread, so the request can still be pending while the
        // test cancels on the main thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        relaunch();
        choose(0, "Track info");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        waiting.cancel();
        idle(0);
        // The answer arrives only after the cancel; waiting for the executor to end ensures the
        // late result has been posted before the final idle.
        answer.countDown();
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        idle(0);
        // The same dialog is still the latest and stays hidden, so the late answer showed nothing
        // new.
        assertSame(waiting, ShadowDialog.getLatestDialog());
        assertFalse(waiting.isShowing());
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app; MODE_ERRORED makes the screen ask for it
        // first.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The title of the sound a setting names, as MediaStore holds it, and its length. */
    private String sound(String setting) {
        Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Returns the MediaStore title and the byte length of the file at its data path;
            // File.length gives 0 for a missing file.
            return c.getString(0) + " " + new File(c.getString(1)).length();
        }
    }

    @Test
    public void alarmNotificationAndRingtoneSoundsThroughThePermissionDialogs() {
        // Storage is mounted here; when it is removed, the next test shows the screen refusing.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch(null, 0);
        pick(3, "Set as alarm sound");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting sends the user to the system write-settings screen, started for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The app op is allowed before the result returns, as if the user granted it there; the
        // screen then goes on to request storage.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        idle(0);
        // Row 3 is Tone B; its sound is set only after both permissions are held.
        assertEquals("Tone B 4044", sound(Settings.System.ALARM_ALERT));
        // Both permissions held, the others are set at once.
        pick(4, "Set as notification sound");
        pick(0, "Set as ringtone");
        assertEquals("Tone C 4044", sound(Settings.System.NOTIFICATION_SOUND));
        assertEquals("Tone A 4044", sound(Settings.System.RINGTONE));
    }

    @Test
    public void soundRequestsRefusedOrImpossibleSetNothing() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch(null, 0);
        // The write-settings dialog: cancelled, then granted nothing in the settings.
        pick(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        // The negative button starts no settings activity.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        pick(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The settings screen returns with the app op still errored, so no storage permission is
        // requested.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 0, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // Storage refused once: the reason first, then a refusal.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(0, "Set as notification sound");
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), ((TextView) why.findViewById(android.R.id.message)).getText().toString());
        // Declining the explanation requests nothing.
        why.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        pick(0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, so nothing is started.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{-1});
        assertNull(shadowOf(app).peekNextStartedService());
        // Granted, but a live stream, or no storage mounted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Row 2 is a live stream, which cannot be set as a sound even with both permissions held.
        pick(2, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        pick(0, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        // None of the refused or impossible requests wrote a setting.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    private String cached(String url) {
        AudioCacheService cache = service(AudioCacheService.class);
        // The cache status followed by the cached file's size; a deleted or never-written file
        // gives 0.
        return cache.getCacheItem(url).status + " " + new File(cache.getFilePath(url)).length();
    }

    @Test
    public void trackMenuCacheEntriesAgainstALoopbackServer() throws Exception {
        String remote = serve("/remote.mp3", "audio/mpeg", new byte[5000]);
        String slow = url("/slow.mp3");
        // asked lets the test wait until the server has the request; answer holds the response
        // back until the test releases it.
        CountDownLatch asked = new CountDownLatch(1);
        answer = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            asked.countDown();
            try (OutputStream out = exchange.getResponseBody()) {
                answer.await();
                exchange.sendResponseHeaders(200, 100);
                out.write(new byte[100]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        saved(track("Tone A", "tone_a.wav", ASSET), track("Remote", remote, REMOTE), track("Slow", slow, REMOTE));
        launch(null, 0);
        pick(1, "Download");
        // The whole 5,000-byte file is cached.
        assertEquals("DOWNLOADED 5000", cached(remote));
        pick(1, "Delete downloaded file");
        assertEquals("READY 0", cached(remote));
        pick(1, "Download and play");
        idle(100);
        assertEquals("DOWNLOADED 5000", cached(remote));
        // Download and play starts playback at 0:00.
        assertEquals("Remote 0:00/0:10 Shuffle Previous Pause Next Repeat", player());
        pick(1, "Pause");
        assertEquals("Remote 0:00/0:10 Shuffle Previous Play Next Repeat", player());
        pick(1, "Play");
        idle(2000);
        assertEquals("Remote 0:02/0:10 Shuffle Previous Pause Next Repeat", player());
        // Reset goes back to 0:00 and keeps playing.
        pick(1, "Reset");
        assertEquals("Remote 0:00/0:10 Shuffle Previous Pause Next Repeat", player());
        pick(1, "Stop");
        assertEquals(" 0:00/0:10 Shuffle Previous Play Next Repeat", player());
        // Cancelled while the server is still sending.
        choose(2, "Download");
        // choose does not idle, so deliver hands the started download intent to the cache service
        // by hand.
        deliver();
        // Waits until the request has reached the server, so the cancel falls in the middle of the
        // download.
        asked.await();
        choose(2, "Cancel download");
        deliver();
        // The server is released only after the cancel; the outcome must be CANCELLED with nothing
        // stored.
        answer.countDown();
        pump();
        assertEquals("CANCELLED 0", cached(slow));
    }

    @Test
    public void cacheStatesAreReconciledWhenTheScreenComesBack() throws IOException {
        String remote = serve("/remote.mp3", "audio/mpeg", new byte[5000]);
        saved(track("Tone A", "tone_a.wav", ASSET), track("Remote", remote, REMOTE));
        launch(null, 0);
        pick(1, "Download and play");
        idle(100);
        AudioCacheService cache = service(AudioCacheService.class);
        // The file is deleted without the cache knowing; the resume below must notice.
        new File(cache.getFilePath(remote)).delete();
        controller.pause().stop();
        controller.restart().resume();
        idle(0);
        // The file is gone and the player streams the track.
        assertFalse(cache.getCacheItem(remote).downloaded);
        // The deleted track is still the one playing, so its state becomes STREAMING.
        assertEquals(CacheItem.Status.STREAMING, cache.getCacheItem(remote).status);
        // After another track is played and the screen resumes again, the remote track is left
        // STOPPED.
        row(0).performClick();
        idle(100);
        controller.pause().stop();
        controller.restart().resume();
        idle(0);
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem(remote).status);
    }

    @Test
    public void cacheStatesAreReconciledOnAFreshStart() throws IOException {
        String one = serve("/one.mp3", "audio/mpeg", new byte[5000]);
        String two = serve("/two.mp3", "audio/mpeg", new byte[3000]);
        saved(track("One", one, REMOTE), track("Two", two, REMOTE));
        launch(null, 0);
        pick(0, "Download");
        pick(1, "Download");
        AudioCacheService cache = service(AudioCacheService.class);
        new File(cache.getFilePath(one)).delete();
        // A full relaunch reconciles as well: the deleted download no longer counts as downloaded,
        // while the other keeps its 3,000 bytes.
        relaunch();
        assertFalse(cache.getCacheItem(one).downloaded);
        assertTrue(cache.getCacheItem(two).downloaded);
        assertEquals("DOWNLOADED 3000", cached(two));
    }
}
