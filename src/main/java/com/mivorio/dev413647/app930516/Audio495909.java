/*
 * Shows one playlist of audio tracks in a list under a player bar and drives playback by sending
 * intents to a bound audio service. onCreate either builds the playlist at once from resource
 * arrays or asks a playlist manager service to load or expand a saved JSON copy, and the result
 * comes back as a local broadcast to PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers three local receivers, and onStop releases them again, so the playlist,
 * audioService and audioCacheService fields are shared by UI callbacks, receivers and a background
 * cache task. A per-track context menu adds track info, ringtone setting behind permission checks,
 * sharing and cache actions.
 */
package com.mivorio.dev413647.app930516;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio495909 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so the value is shared by every instance of the activity rather than reset on
     * recreation.
     */
    private static boolean enabled = true;

    /**
     * Shared helper that isParentReachable asks whether the current theme is the "material" one.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Last toolbar swatch background, also painted behind the music controls bar.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is compared with
     * the no_track string to decide whether a new title may overwrite it, and it survives
     * recreation through the "StatusText" key.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection. Stays null until the first connection and is dropped
     * only in onDestroy, so it can outlive an unbind in onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between the cache connection callback and onStop or a disconnect, and it guards
     * the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one reconciliation task is kept; updateCache cancels the previous one before
     * starting another and onStop cancels it.
     */
    private Audio495909.CacheUpdateTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by updateTrackInfoDisplay and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved on rotation and restored by a posted
     * scrollTo so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings below fill dialog 2; setTrackInfo writes them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before progress dialog 3 is shown, read by
     * onPrepareDialog to start the fetch, cleared when a result is shown, and saved as
     * "GettingTrackInfo" so a restored progress dialog can restart its fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel, clearTrackInfoState and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch failed. A later request for the same URL
     * skips the network and shows empty stream info at once.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list can be expanded by the playlist manager; it decides
     * whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0, after which it is
     * cleared.
     */
    private boolean refreshPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, or null when the menu is not built yet or has no refresh
     * entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once the refresh item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, and used on
     * recreation to choose the load age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheLoader;
    /**
     * The player views below are found lazily on first use and cached; onStop drops seekBar and
     * titleView so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it once from TitleResolver and the share fallback
     * uses it for the app title.
     */
    int appIconResId;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request
     * waiting on a permission answer; -1 in either means none is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast;
    /**
     * Both tints start as white with alpha 0xdf and are replaced by applyThemeColors once the
     * theme or toolbar swatch is known.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is true only after onServiceConnected; bindPending marks a bindService call
     * whose callback has not arrived, so onStart and playTrack do not bind a second time
     * meanwhile.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * Feature switches for the context-menu entries and the toolbar share button;
     * onCreateTrackMenu and the handlers read them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareButtonVisible;
    /**
     * Visibility that the next blink tick applies to the current-time label.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity on the UI thread; results from background callbacks are posted
     * through it so dialogs are touched on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationValue;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used
     * once, by whichever of the service connection and refreshList first has both a playlist and a
     * service, then reset to -1.
     */
    private int autoPlayTrack;

    /**
     * Sets the -1 sentinels and defaults that the rest of the class tests before use: no icon id,
     * no pending permission request, no autoplay track and no known rotation.
     */
    public Audio495909() {
        appIconResId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        bindPending = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareButtonVisible = true;
        blinkVisible = false;
        lastRotationValue = -1;
        autoPlayTrack = -1;
    }

    /**
     * Runs when bindService from onStart or playTrack succeeds. It reconciles playlists: when the
     * service already holds a non-empty copy of the same playlist, the activity adopts the
     * service's instance so both share one current index and state; when the service holds none,
     * the activity's playlist is handed over; a different non-empty playlist in the service is
     * left playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder must be a ServiceBinder; serviceRef.get() may yield null, which every
            // later use of audioService checks for.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused service playing this list gets the blinking time label right away, as the
            // Paused broadcast would have done.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later index or mode changes in the
                        // activity are seen by the service without another setPlaylist.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setStartPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setStartPaused(false);
                }
                // A pending autoplay request wins over refreshPending, and both flags are consumed
                // here so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the bound flag is cleared; audioService keeps its last reference and the
            // playlist keeps its state.
            serviceBound = false;
        }
    };

    /**
     * On connection it calls changeFile with "audio_cache.dat" and mergeAndDelete with the
     * activity's own cache file name, in that order, before reconciling. updateCache does nothing
     * until the playlist is loaded; the playlist-loaded and expanded handlers call it again then.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio495909_cache.dat");
            updateCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            // Dropped on disconnect along with the bound flag.
            cacheLoader = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the label alternates visible
            // and invisible; stopBlink forces it back to visible.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label once, then posts itself again a second later only while
     * the service reports playing, so it stops on pause, stop, or when the service or seek bar is
     * gone. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // Position and setProgress use the same unit as getDuration, which
                    // refreshPlayerUi sets as the seek bar maximum, and TimeFormatter turns it
                    // into the label text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title comes first, then the non-empty artist, album
     * and year in parentheses, comma separated, then the uri for remote items after a space. For
     * example, a local item with title "Song", artist "Band" and album "Live" gives "Song (Band,
     * Live)". Without a title only the uri is used. A non-empty result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem audioitem) {
        String description = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                if (year != null && year.length() > 0)
                    hasYear = true;
                String text;
                // Builds the parenthesised part from whichever fields are present; with only a
                // year, title "Song" and year "1999" gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                } else {
                    text = title;
                }
                // For remote items the text is never empty here, since it begins with a non-empty
                // title, so a space always separates it from the uri.
                if (audioitem.isRemote()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + audioitem.uri;
                }
                description = text;
            } else {
                // With no title, a non-empty uri alone is used; an item with neither yields the
                // empty string, and the caller substitutes the app title.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    description = audioitem.uri;
            }
        }
        // listening_to is a format string with one argument; an empty description is returned
        // unchanged so callers can detect it.
        return description.length() == 0 ? description : getString(R.string.listening_to, description);
    }

    /**
     * requestCode: 1 for ringtone, 2 for notification sound, 3 for alarm sound. trackIndex is the
     * track index. Both go into the pending fields because the answer may arrive later, through
     * the dialog, onRequestPermissionsResult or onActivityResult. -1 in either field means nothing
     * is pending.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Checking the grant first means a ringtone request with the permission already held goes
        // straight to setRingtone below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When Android says an explanation is due, the request only proceeds if the user
                // accepts this dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio495909.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // For a first request, the outcome arrives in onRequestPermissionsResult with the same
            // request code. The pending fields stay set until then.
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Maps the request codes onto RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Other codes do nothing but still clear the pending
        // fields.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age, passed to the manager along with the JSON file name.
     * The answer comes back as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.action.LOAD", null, this, Audio495909_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME", "Audio495909_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and optional stream info. With stream info other than
     * the shared empty instance, a non-empty song title is appended after a blank line, so title
     * "Radio" and song "Tune" give "Radio", blank line, "Tune". The shoutcast text is then five
     * lines: online or offline, current and unique listeners, peak, maximum and bitrate.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Compares by reference with StreamInfo.empty(), which the failure path passes, so only a
        // real result builds the listener block.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so updateTrackInfoDisplay hides those rows
        // for every track shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from fetch callbacks and the asset fallback. It clears the fetch state at once, then
     * on the UI thread removes progress dialog 3, fills the fields, resets the scroll to the top
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posting keeps dialog calls on the handler's thread whatever thread the listener ran
            // on.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Stops a running track-info fetch and forgets its item, as a result does before it is shown.
     */
    void clearTrackInfoState() {
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A fresh track-info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The same click listener receives both buttons and tells them apart by its which argument;
     * cancelling by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the dimmer secondary tint; SHUFFLE keeps the
     * drawable and uses the primary tint; any other value resets to the dim look and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, updates the icon, and
     * persists the mode under PLAYLIST_MODE with a synchronous commit. It then toasts message if
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            // Shuffling happens only when switching into SHUFFLE; returning to SEQUENTIAL just
            // records the mode on the playlist.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            // The service copy is reshuffled only when there is no activity playlist or the two
            // orders differ, so a service holding the activity's own instance is not shuffled
            // twice.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat drawable dimmed; ONE_TRACK shows the repeat-one drawable;
     * ALL_TRACKS shows the plain drawable; the last two use the primary tint set at the end of the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service first, then to the activity playlist, icon and the
     * REPEAT_MODE preference. Options-menu callers pass a null message, so only the toolbar toggle
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Pause shows only when playing is true and the service holds this activity's playlist. Exactly
     * one of play and pause is visible. The views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * that the file exists at the path the cache service builds for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri while lastBadHtml is still null, so a stream is fetched at least
     * once; false for a null uri.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the request as pending and asks the user to open the system page that grants this
     * package permission to modify system settings. That page returns through onActivityResult
     * with code 50, which resumes with ensureStoragePermission; declining or cancelling here
     * clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is pointed at this app by a package: data uri.
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app930516"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist yet, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // A service playing some other playlist, neither the activity's current one nor
                // the same playlist as the new one, is left alone and keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at its current item.
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by uri. For example, a service at index 3 whose item has moved to
                    // position 5 in the reloaded list makes 5 the new current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so the new instance reports the same playing
                // or paused state to the list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 asks for the toolbar theme's primary text colour; if that theme attribute is
     * missing, primaryColor keeps its previous value. secondaryColor starts equal to primary and
     * is replaced by the theme's secondary text colour when the theme exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.textColorPrimary(ThemeUtils.themedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.textColorSecondary(ThemeUtils.themedContext(this, theme), primaryColor);
        }
        // Primary colour goes on the transport buttons and time and title labels, secondary on the
        // shuffle and repeat indicators, which update*Icon later re-tint for the active mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textview1 = (TextView) findViewById(R.id.track_title);
        if (textview1 != null)
            textview1.setTextColor(primaryColor);
        TextView textview2 = (TextView) findViewById(R.id.time_current);
        if (textview2 != null)
            textview2.setTextColor(primaryColor);
        ImageView imagebutton = (ImageView) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView imagebutton1 = (ImageView) findViewById(R.id.next);
        if (imagebutton1 != null)
            imagebutton1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null)
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview1 != null)
            imageview1.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView textview3 = (TextView) findViewById(R.id.time_total);
        if (textview3 != null)
            textview3.setTextColor(primaryColor);
    }

    /**
     * trackIndex is a track, ringtoneType a type (1, 2 or 4). Checks run in order: storage mounted,
     * playlist present, index valid, not a live stream, telephony for type 1. Each failure shows a
     * long toast and stops. The work itself is done by SetRingtoneService, which also receives the
     * playlist folder.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                else
                    audioitem = null;
                if (audioitem != null) {
                    // Live streams cannot become a ringtone, and the toast names the requested
                    // type through getRingtoneTypeName.
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone radio.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev413647.app930516.SetRingtoneService.AUDIO_ITEM", audioitem);
                    // The playlist folder is sent with the item, as asset paths are resolved
                    // relative to it elsewhere in this class.
                    intent.putExtra("com.mivorio.dev413647.app930516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev413647.app930516.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The index is set before the adapter lookup. Nothing is sent unless there is both an adapter
     * item at index and a service. recyclerView is dereferenced without a check.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The adapter item, not the playlist item, decides whether playback starts; with no
        // adapter nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (adapter != null)
            audioitem = (AudioItem) adapter.getItem(index);
        else
            audioitem = null;
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setStartPaused(false);
            // The play action carries the index so the service starts that exact track in the
            // playlist it was just given.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app930516.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi rewrite the title from the
            // service's now-playing text for the new track.
            titleView = null;
            // If the service is not bound yet, binding with the same intent is started and the
            // connection callback refreshes the UI instead.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
     * for anything else; callers pass only those constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text survives until the
     * view exists or the activity is recreated.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Expansion rebuilds the playlist from the resource arrays in the manager service. The builder
     * with path, current modes and the class name as id is stored in the manager before the intent
     * is sent, so the service finds it when it runs; the result comes back as PLAYLIST_EXPANDED or
     * an ERROR broadcast, which hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio495909_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio495909/playlist_930516_413647_495909";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio495909_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495909_track_files);
        intent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495909_track_titles);
        intent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495909_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495909_track_types);
        intent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME", "Audio495909_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and as both click
            // and menu listener; later calls only swap in the current playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio495909));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The scroll position comes from the activity's own preferences, where savePlaylistState
        // stores it, not from the shared getPrefs file.
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java reads this as stopped OR (paused AND other playlist), so a service paused
                // on this same list is not restarted. For example, stopped plays the track, paused
                // on another list plays it, paused here does nothing.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request or pending refresh there is nothing to start and the
                // flag stays as it is.
                if (!refreshPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            refreshPending = false;
        }
    }

    /** Reconciles the cache states once both the cache service and the playlist are there. */
    private void updateCache() {
        if (playlist == null || audioCacheService == null)
            return;
        // Cancelling first keeps at most one reconciliation running; the old task also checks
        // isCancelled inside its loop.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheUpdateTask();
        cacheTask.execute();
    }

    /**
     * One preferences file holds the shuffle and repeat modes, read again each time the modes are
     * needed.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev413647.app930516.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode1;
        if (sharedpreferences != null)
            repeatmode1 = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatmode1 = null;
        if (repeatmode1 == null) {
            if (playlist != null)
                repeatmode1 = playlist.repeatMode;
            else if (audioService != null)
                repeatmode1 = audioService.getRepeatMode();
            else
                repeatmode1 = Playlist.RepeatMode.OFF;
        }
        return repeatmode1;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode1;
        if (sharedpreferences != null)
            shufflemode1 = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shufflemode1 = null;
        if (shufflemode1 == null) {
            if (playlist != null)
                shufflemode1 = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode1 = audioService.getShuffleMode();
            else
                shufflemode1 = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode1;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state name and current index. It is called on every pause and before a
     * refresh expands the list.
     */
    private void savePlaylistState() {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The common gate for the player bar: true only when the service holds the same playlist as
     * this activity, so broadcasts and buttons about some other playlist are ignored.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Modifying system settings needs an explicit user grant from API 23 on; older versions always
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony() {
        // Devices with no TelephonyManager are treated as having telephony, so only a reported
        // phone type of NONE blocks the ringtone entry.
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a progress view; if the options menu is not built yet, the
     * request is remembered in startProgressWhenReady.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Also drops any deferred spinner request, so a later onCreateOptionsMenu does not show a
     * stale spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up every time, since onStop clears it; without one the method does
     * nothing. When the service holds this playlist the bar is enabled and, once prepared, takes
     * duration as its maximum and the current position, with -1 for either shown as "0:00".
     * Otherwise the whole bar resets to the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when no title view is cached, nothing was shown
                // yet, or it still shows no_track, so an error message set by the receiver is not
                // replaced.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second progress updater; it stops rescheduling on its own when
                // playback stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this list; the label
                    // follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        // The list is redrawn so rows drop any playing highlight; recyclerView must already exist
        // here.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The playlist is stored in the manager before the SAVE intent starts, as with expandPlaylist,
     * and is written to the same JSON file that loadPlaylist reads; the reply is a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.action.SAVE", null, this, Audio495909_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.FILENAME", "Audio495909_playlist.json");
        Audio495909_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Does nothing until the time label has been cached, then stops ticking and leaves the label
     * visible.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected decodes both. The info entry needs an item, the ringtone entry needs
     * telephony, and the cache entries only appear for downloadable, non-live items.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextmenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem audioitem = playlist.getItem(trackIndex);
        if (audioitem != null) {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony())
            contextmenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            contextmenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            contextmenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            contextmenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        // The cache and player entries that onContextItemSelected handles in groups 11 to 19.
        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
            contextmenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
            contextmenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            contextmenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            contextmenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_cached_file);
        }
        // Play, pause, stop and reset are offered for every track; pause, stop and reset act in
        // the handler only when the track matches the service's state.
        contextmenu.add(14, trackIndex, 0, R.string.play);
        contextmenu.add(16, trackIndex, 0, R.string.pause);
        contextmenu.add(17, trackIndex, 0, R.string.menu_stop);
        contextmenu.add(18, trackIndex, 0, R.string.audio_context_menu_reset);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio495909_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent activity is reachable only under the material theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is not used; the permission is checked directly, and on success the pending
        // request continues to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts its current index, or 0 without a
            // playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    else
                        index = 0;
                    intent.putExtra("com.mivorio.dev413647.app930516.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev413647.app930516.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, previous and next go to it; otherwise
                // only the playlist's own current index moves and the list is redrawn, so no
                // playback starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toolbar toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // mode.
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id is the track index set by onCreateTrackMenu; items with id -1 are left to
        // the superclass.
        int trackIndex = menuitem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // The info entry only records the item and shows progress dialog 3; onPrepareDialog starts
        // the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null) {
                    audioitem.type.isLiveStream();
                    trackInfoItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone, notification and alarm requests pass two gates in order, system-settings
            // write access and then storage permission, before setRingtone runs; each gate may
            // detour through a dialog or system screen and resume from the pending fields.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            String description = describeTrack(audioitem);
                            // A track with no usable text shares "listening to" with the app title
                            // instead.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, TitleResolver.getTitle(this, appIconResId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download-and-play builds a PendingIntent for the service's PLAY action with the
            // track, playlist id, manager prefix, optional title and a nested PendingIntent that
            // reloads the playlist file. The cache service fires it once the download finishes,
            // bound or reached through a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent separate;
                        // with flags 0 a matching earlier PendingIntent would be reused with its
                        // old extras.
                        int requestCode = IdGenerator.nextId();
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.mivorio.dev413647.app930516.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev413647.app930516.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev413647.app930516.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev413647.app930516.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev413647.app930516.extra.PLAYLIST_MANAGER_PREFIX", Audio495909_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev413647.app930516.extra.TITLE", title);
                        Intent loadIntent = Audio495909_PlaylistManager.createLoadIntent(this, "Audio495909_playlist.json");
                        playIntent.putExtra("com.mivorio.dev413647.app930516.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioitem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev413647.app930516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent with autoplay off starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioitem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev413647.app930516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("com.mivorio.dev413647.app930516.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one the entry just reports as
                // handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null) {
                        audioCacheService.cancelDownload(audioitem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            // Group 15 is handled like play, though onCreateTrackMenu adds only group 14.
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the chosen track is the current one of the
                // playlist the service is playing; otherwise the entry does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setStartPaused(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setStartPaused(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Reset rewinds the current track to 0 and clears its download progress. For any other
            // track only the download progress is cleared, and only when the cache service is
            // bound; the list is then redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null) {
                        // Deletion goes to the bound cache service directly, or through a DELETE
                        // intent that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioitem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev413647.app930516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev413647.app930516.extra.FROM_URI", audioitem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio495909_activity_title);
        // The control bar is a ViewStub inflated with the music_controls layout; NO_ID lets the
        // inflated view keep the id from that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        ImageButton imageButton;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if ((imageButton = (ImageButton) findViewById(R.id.prev)) != null)
            imageButton.setOnClickListener(this);
        if ((imageButton = (ImageButton) findViewById(R.id.next)) != null)
            imageButton.setOnClickListener(this);
        if ((imageButton = (ImageButton) findViewById(R.id.indicator_shuffle)) != null)
            imageButton.setOnClickListener(this);
        if ((imageButton = (ImageButton) findViewById(R.id.indicator_repeat)) != null)
            imageButton.setOnClickListener(this);

        // The layout must contain the recycler view, since it is used without a null check here
        // and elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent;
        boolean isLoading;
        if (appIconResId == -1) {
            appIconResId = TitleResolver.getAppIconResId(this);
        }

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A non-null restored trackInfoItem means an info fetch was running when state was
            // saved.
            isLoading = trackInfoItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            isLoading = false;
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is busy loading or expanding, its result arrives later as a broadcast
        // to the receiver registered in onStart, so nothing is started here.
        if (!Audio495909_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio495909_track_types, R.array.Audio495909_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for a saved copy at most one day old (86,400,000 ms), but passes 0 when a
                // track-info dialog or fetch is being restored.
                loadPlaylist(!showingTrackInfo && !isLoading ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built here straight from the four resource
                // arrays, with the stored modes and the class name as id, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio495909/playlist_930516_413647_495909";
                builder = builder.addTracks(this, R.array.Audio495909_track_files, R.array.Audio495909_track_titles,
                        R.array.Audio495909_track_descriptions, R.array.Audio495909_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags already hold these values, so they are computed
            // only on a fresh start.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio495909_track_types, R.array.Audio495909_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio495909_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            lastRotationValue = display.getRotation();
        // Tints come from the theme until onToolbarSwatchReady supplies a colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the collected track info; dialog 3 is the indeterminate progress shown
        // while it is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // Both dismissal paths clear the flag, so onSaveInstanceState stops saving
                        // the dialog's scroll and onCreate stops treating it as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressdialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is promoted to an always-visible toolbar icon, or removed entirely when
        // the button is turned off.
        if (shareButtonVisible) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner requested earlier is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback does not show a dialog after destruction,
        // and drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null)
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first so refreshList can return to it after the
            // expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Sharing prefers the service's now-playing text while it is prepared, plus the uri
            // for remote items, even if the service is playing another playlist; otherwise the
            // playlist's current item is described; with no text at all, the app title is shared.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (description.length() > 0)
                            description = description + " ";
                        description = description + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                String text = description.length() == 0
                        ? getString(R.string.listening_to, TitleResolver.getTitle(this, appIconResId)) : description;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items apply the mode but report unhandled, so the call also reaches the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track for the next
        // refreshList.
        savePlaylistState();
        retaining = false;
    }

    /**
     * Puts the track-info fields into dialog 2's views, as onPrepareDialog does each time the
     * dialog shows.
     */
    void updateTrackInfoDisplay() {
        if (!showingTrackInfo || trackInfoView == null)
            return;
        TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textview != null) {
            textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Each optional row, for artist, album, year, shoutcast and description, shows its
        // heading, divider and text together when its field is non-empty and hides all three
        // otherwise.
        View view = trackInfoView.findViewById(R.id.artist_heading);
        View view1 = trackInfoView.findViewById(R.id.artist_line);
        TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null)
                view.setVisibility(View.VISIBLE);
            if (view1 != null)
                view1.setVisibility(View.VISIBLE);
            if (textview1 != null) {
                textview1.setText(trackInfoArtist);
                textview1.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null)
                view.setVisibility(View.GONE);
            if (view1 != null)
                view1.setVisibility(View.GONE);
            if (textview1 != null)
                textview1.setVisibility(View.GONE);
        }
        View view2 = trackInfoView.findViewById(R.id.album_heading);
        View view3 = trackInfoView.findViewById(R.id.album_line);
        TextView textview2 = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view2 != null)
                view2.setVisibility(View.VISIBLE);
            if (view3 != null)
                view3.setVisibility(View.VISIBLE);
            if (textview2 != null) {
                textview2.setText(trackInfoAlbum);
                textview2.setVisibility(View.VISIBLE);
            }
        } else {
            if (view2 != null)
                view2.setVisibility(View.GONE);
            if (view3 != null)
                view3.setVisibility(View.GONE);
            if (textview2 != null)
                textview2.setVisibility(View.GONE);
        }
        View view4 = trackInfoView.findViewById(R.id.year_heading);
        View view5 = trackInfoView.findViewById(R.id.year_line);
        TextView textview3 = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view4 != null)
                view4.setVisibility(View.VISIBLE);
            if (view5 != null)
                view5.setVisibility(View.VISIBLE);
            if (textview3 != null) {
                textview3.setText(trackInfoYear);
                textview3.setVisibility(View.VISIBLE);
            }
        } else {
            if (view4 != null)
                view4.setVisibility(View.GONE);
            if (view5 != null)
                view5.setVisibility(View.GONE);
            if (textview3 != null)
                textview3.setVisibility(View.GONE);
        }
        View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
        View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView textview4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view6 != null)
                view6.setVisibility(View.VISIBLE);
            if (view7 != null)
                view7.setVisibility(View.VISIBLE);
            if (textview4 != null) {
                textview4.setText(trackInfoShoutcast);
                textview4.setVisibility(View.VISIBLE);
            }
        } else {
            if (view6 != null)
                view6.setVisibility(View.GONE);
            if (view7 != null)
                view7.setVisibility(View.GONE);
            if (textview4 != null)
                textview4.setVisibility(View.GONE);
        }
        View view8 = trackInfoView.findViewById(R.id.description_heading);
        View view9 = trackInfoView.findViewById(R.id.description_line);
        TextView textview5 = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view8 != null)
                view8.setVisibility(View.VISIBLE);
            if (view9 != null)
                view9.setVisibility(View.VISIBLE);
            if (textview5 != null) {
                textview5.setText(trackInfoDescription);
                textview5.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the new text is laid out and the view has
                // its full height.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (view8 != null)
                view8.setVisibility(View.GONE);
            if (view9 != null)
                view9.setVisibility(View.GONE);
            if (textview5 != null)
                textview5.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoDisplay();
        } else if (id == 3) {
            // For dialog 3 the fetch starts here, so it also restarts when a managed dialog is
            // reshown. Live streams fetch stream metadata unless the URL failed last time; assets
            // read tags from the packaged file; other tracks read tags from their uri. Each result
            // reaches showTrackInfo.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        this.trackInfoItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new MetadataListener() {
                            @Override
                            public void onMetadataFailed(String url) {
                                // Recording the failing URL makes the next request for it skip the
                                // fetch and show empty info straight away.
                                lastBadHtml = url;
                                showTrackInfo(item, StreamInfo.empty());
                            }

                            @Override
                            public void onMetadataReceived(String url, StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                AssetInfoTask.TagInfoListener listener = new AssetInfoTask.TagInfoListener() {
                    @Override
                    public void onTagsFailed() {
                        showTrackInfo(item, null);
                    }

                    @Override
                    public void onTagsRead(StreamInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Assets are opened under the playlist folder when one is set; folder
                        // "music" and uri "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        // If the asset cannot be opened, the dialog still appears without stream
                        // info, posted so it runs after this callback returns.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTagInfoTask tagTask = new RemoteTagInfoTask(listener);
                trackInfoTask = tagTask;
                tagTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed on a later pass of the handler
            // rather than from inside its own prepare callback.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu1 = menuitem.getSubMenu();
            if (submenu1 != null) {
                MenuItem menuitem3 = submenu1.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuitem3 != null)
                    menuitem3.setChecked(true);
            }
        }
        MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
        if (menuitem1 != null) {
            SubMenu submenu = menuitem1.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // OFF and any other value tick the off entry.
                int j = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        j = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        j = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuitem2 = submenu.findItem(j);
                if (menuitem2 != null)
                    menuitem2.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingTrackIndex holds the track index stored by ensureStoragePermission. The pending
     * values are cleared for any request code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which comes with an interrupted request, counts as
                // refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: a list last expanded is expanded
        // again, and a saved one is reloaded if its copy is at most one day old.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playliststatus = Audio495909_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here match the ones onCreate reads, including the spelling of
        // "LastBad7Html".
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 0; bindPending stops a second bind before
        // the first callback arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev413647.app930516.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app930516.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, so a repeated onStart without
        // onStop does not register it twice; onStop unregisters and clears all three.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev413647.app930516.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev413647.app930516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev413647.app930516.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev413647.app930516.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev413647.app930516.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev413647.app930516.SetRingtoneService.RINGTONE_SET");
            intentfilter2.addAction("com.mivorio.dev413647.app930516.SetRingtoneService.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter2);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter1.addAction("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter1.addAction("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter1.addAction("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter1.addAction("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter1);
        }
        // At this point the service is often not connected yet, so the bar shows the no-track
        // state until onServiceConnected refreshes it.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio495909_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again; the cache service reference
        // is dropped as well.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart, and any spinner is
        // cleared because the menu may be rebuilt.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // backgroundColor is -1 for none. textColor goes to applyThemeColors, where -1 means derive
        // the colour from the theme.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            // The swatch colour is painted on the inflated control bar when it is found by this
            // id.
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(swatchColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev413647.app930516.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev413647.app930516.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when a service exists and either
                // holds no playlist or holds the same playlist as the current one, so a service on
                // some other list is not switched over.
                boolean attachToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio495909_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded copy replaces the activity's playlist but takes the modes stored
                    // in preferences, not those saved with it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    updateCache();
                    // Only the LOADED path saves right away and refreshes the player bar; EXPANDED
                    // relies on the manager's save-after-expanding flag.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused)
                        startBlink();
                }
                return;
            }
            // No usable saved copy makes the manager expand the list from resources instead.
            if ("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio495909_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    updateCache();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            // Only ERROR broadcasts carry a status to act on; an ERROR_EXPANDING status hides the
            // refresh spinner, and an unknown status name makes valueOf throw.
            if (!"com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev413647.app930516.Audio495909.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev413647.app930516.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusName);
                    switch (playliststatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All player broadcasts are ignored unless the service is playing this activity's
            // playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev413647.app930516.broadcast.STATE_CHANGED".equals(action)) {
                String stringVal = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app930516.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.State constant; valueOf throws for a
                // missing or unknown name.
                switch (AudioService.State.valueOf(stringVal)) {
                    // Preparing shows the new title and the pause button straight away and resets
                    // progress, before the track actually plays.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing runs the full refresh, which also restarts the progress updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so the row highlight follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev413647.app930516.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.dev413647.app930516.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev413647.app930516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track; non-empty text is blanked while the
                // service is stopped and the title is something other than no_track, matching the
                // stopped handling above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Track changes need no action here, since state broadcasts follow; errors put the
            // message in the title line.
            if (!"com.mivorio.dev413647.app930516.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev413647.app930516.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player state.
    final class CacheUpdateTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the shared playlist and service fields;
            // isCancelled is checked on each loop pass so updateCache and onStop can stop it
            // early.
            Playlist current = playlist;
            boolean changed = false;
            if (current != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service bound, file states and player-driven statuses are both
                // reconciled; without one only the downloaded flag and DOWNLOADED status are
                // checked against the disk.
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for its
                    // current item and no track here is treated as current.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int j = playlist.size();
                    changed = false;
                    for (int i = 0; i < j && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only while caching is on and the
                                    // file exists; for example, caching turned off clears the flag
                                    // and marks the list as changed.
                                    if (!(cacheEnabled && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading when auto-download is on; stale
                                // PLAYING or STREAMING entries that are not the service's current
                                // track become STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other state leaves it
                            // untouched.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status playingStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playingStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.Status.PAUSED;
                                }
                                audioCacheService.setStatus(uri, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int i = playlist.size();
                    changed = false;
                    for (int j = 0; j < i && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result tells onPostExecute whether any cache state changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean) obj;
            // Runs on the UI thread and redraws the list only for a task that finished uncancelled
            // with changes.
            if (!isCancelled() && boolean1 && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
