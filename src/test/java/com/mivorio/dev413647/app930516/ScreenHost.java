package com.mivorio.dev413647.app930516;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A run of the whole app, the host's part: the services the screen starts are created once and
 * run, its binds get the services' real binders, the loopers are idled and the media player knows
 * every track (10 s long, 50 ms to prepare). The rest is read off the screen as a user would.
 */
public abstract class ScreenHost extends CacheHost {
    ActivityController<Audio495909> controller;
    Audio495909 screen;
    /** Robolectric lists a bind among the started services; the system starts nothing for it. */
    private final List<Intent> binds = new ArrayList<>();

    @Before
    public void hostServices() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(10000, 50));
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    /** The user leaves at the end, so nothing of the screen outlives its test. */
    @After
    public void leave() {
        if (controller != null && !screen.isDestroyed())
            controller.pause().stop().destroy();
    }

    private void bindable(Intent intent, Class<? extends Service> type) {
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    @Override
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (binds.stream().noneMatch(intent::filterEquals))
                service(ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName())
                        .asSubclass(Service.class)).onStartCommand(intent, 0, 1);
    }

    /** Starts the screen as the launcher does (with one extra, when named) and lets it settle. */
    Audio495909 launch(String extra, int value) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra != null)
            intent.putExtra(extra, value);
        controller = Robolectric.buildActivity(Audio495909.class, intent).setup();
        screen = controller.get();
        idle(100);
        return screen;
    }

    /** The user leaves the screen and starts the app again. */
    Audio495909 relaunch() {
        controller.pause().stop().destroy();
        pump();
        return launch(null, 0);
    }

    /** Saves the playlist file the screen's manager loads: as a load or an expansion left it. */
    void saved(AudioItem... tracks) throws IOException {
        new Playlist.PlaylistLoader(new Playlist(Audio495909.class.getName(), "Audio",
                "Audio495909/playlist_930516_413647_495909", Arrays.asList(tracks))).save(app, "Audio495909_playlist.json");
    }

    static AudioItem track(String title, String uri, AudioItem.Type type) {
        return new AudioItem(title, uri, title + " notes", type);
    }

    /** Lets ms pass on the main thread's clock, running what the screen starts meanwhile. */
    void idle(long ms) {
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        idle(0);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The player buttons shown, by their descriptions. */
    String controls() {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat})
            if (shown(id))
                s.append(s.length() > 0 ? " " : "").append(screen.findViewById(id).getContentDescription());
        return s.toString();
    }

    String rows() {
        idle(20);
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            s.append(i > 0 ? ", " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        return s.toString();
    }

    View row(int i) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Long-presses row i and chooses the entry of its context menu with this title. */
    void choose(int i, String title) {
        row(i).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int k = 0; k < entries.getCount(); k++)
            if (((MenuItem) entries.getItem(k)).getTitle().toString().equals(title)) {
                menu.getListView().performItemClick(null, k, k);
                return;
            }
        throw new AssertionError("no entry " + title);
    }

    void pick(int i, String title) {
        choose(i, title);
        idle(0);
    }

    /** The track-info dialog's shown sections, one a line. */
    String info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text})
            if (dialog.isShowing() && dialog.findViewById(id).getVisibility() == View.VISIBLE)
                s.append(((TextView) dialog.findViewById(id)).getText()).append('\n');
        return s.toString().replace(System.getProperty("line.separator"), "\n").trim();
    }
}
