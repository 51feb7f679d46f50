/*
 * Checks the three variants of each track-info helper (tag callbacks, fallbacks, metadata load
 * listeners and error toasts) against the screen that ScreenHost launches before every test. Each
 * helper is run directly, the main looper is idled so posted work runs, and the fields of the
 * dialog with id 2 are read back and compared. After each check that dialog is removed, so the
 * next helper must create and show it afresh rather than pass on what the last one left.
 */
package com.mivorio.dev413647.app930516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The track-info helpers, each called as its comment describes on the running screen. */
public class TrackInfoHelpersTest extends ScreenHost {
    private final AudioItem item = new AudioItem("Tone A", "", "", "", "tone_a.wav", "A short tone", AudioItem.Type.ASSET);

    @Before
    public void open() {
        launch(null, 0);
    }

    private String info(int id) {
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        // A field the dialog hides reads as empty, so the null-tag and fallback cases expect ""
        // for artist, album and year.
        return view.isShown() ? view.getText().toString() : "";
    }

    private void assertInfo(String title, String artist, String album, String year, String description) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, info(R.id.title_text));
        assertEquals(artist, info(R.id.artist_text));
        assertEquals(album, info(R.id.album_text));
        assertEquals(year, info(R.id.year_text));
        assertEquals(description, info(R.id.description_text));
        assertTrue(screen.showingTrackInfo);
        screen.removeDialog(2);
    }

    @Test
    public void callbacksFillTheTagsAndShowTheDialog() {
        TrackInfo tags = new TrackInfo("Band", "Live", "2001");
        for (TrackInfoCallback callback : new TrackInfoCallback[]{new Audio495909InfoCallback(screen, item),
                new Audio495893InfoCallback(screen, item), new Audio495896InfoCallback(screen, item)}) {
            callback.onTrackInfo(tags);
            assertInfo("Tone A", "Band", "Live", "2001", "A short tone");
            // Null tags must clear the artist, album and year shown by the call just before,
            // leaving only title and description.
            callback.onTrackInfo(null);
            assertInfo("Tone A", "", "", "", "A short tone");
        }
    }

    @Test
    public void fallbacksShowTitleAndDescriptionOnly() {
        // A stale artist is set first, so the fallbacks must not carry it into the dialog.
        screen.trackInfoArtist = "Old";
        for (Runnable fallback : new Runnable[]{new Audio495909InfoFallback(screen, item),
                new Audio495893InfoFallback(screen, item), new Audio495896InfoFallback(screen, item)}) {
            fallback.run();
            assertInfo("Tone A", "", "", "", "A short tone");
        }
    }

    @Test
    public void loadListenersShowTheResultAndKeepTheUrlOnCodesMinus3AndMinus1() {
        for (MetadataFetchTask.Listener listener : new MetadataFetchTask.Listener[]{new Audio495909LoadListener(screen, item),
                new Audio495893LoadListener(screen, item), new Audio495896LoadListener(screen, item)}) {
            listener.onResult(new StreamInfo(3, 1, 9, 100, 2, 128, "Tune"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(info(R.id.title_text).endsWith("Tune"));
            assertTrue(info(R.id.shoutcast_text).contains("128"));
            screen.removeDialog(2);
            for (int code : new int[]{-3, -2, -1, 0}) {
                // Reset on each pass so a URL left by an earlier code cannot make the check pass;
                // only codes -3 and -1 should keep the URL.
                screen.lastBadHtml = null;
                listener.onError("http://stream/" + code, code);
                assertEquals(code == -3 || code == -1 ? "http://stream/" + code : null, screen.lastBadHtml);
            }
        }
    }

    @Test
    public void errorToastsRemoveTheProgressDialogAndTell() {
        for (Runnable toast : new Runnable[]{new Audio495909ErrorToast(screen), new Audio495893ErrorToast(screen),
                new Audio495896ErrorToast(screen)}) {
            screen.showDialog(3);
            toast.run();
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // Clearing the toast record makes the next variant's text the only one the assertion
            // can see.
            ShadowToast.reset();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
