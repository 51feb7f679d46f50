/*
 * Handles one request per intent on IntentService's worker thread. copy writes the track to a
 * file, register records it in MediaStore and returns its content uri, and that uri becomes the
 * system default for the requested type. From API 29 copy writes to the app's cache, and register
 * streams the file into the new MediaStore entry and then deletes it. Before API 29 the file stays
 * in the type's public folder, and MediaStore is given its path. Unless the intent is null, one
 * broadcast is sent either way, carrying the track and the type.
 */
package com.mivorio.dev413647.app930516;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the ringtone (type 1), notification sound (2) or alarm sound (4), the types of
 * RingtoneManager. The track is copied to the external storage folder for that type (an asset from
 * the playlist's folder, a remote file through Downloader), registered with MediaStore and made the
 * default for the type. The answer is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev413647.app930516.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Chooses between the two storage paths that copy and register take.
     */
    private static final boolean SCOPED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Defaults to 0, which directory rejects on both storage paths, so a missing type ends in
        // an ERROR broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        // Starts as the success answer; the catch changes only its action, so both outcomes carry
        // the same extras.
        Intent answer = new Intent(BROADCAST_RINGTONE_SET);
        try {
            if (item == null)
                throw new IOException("No track");
            Uri uri = register(copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type), item, type);
            // The uri of the new MediaStore entry, not the file path, becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            answer.setAction(BROADCAST_ERROR);
            answer.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_AUDIO_ITEM, item);
        answer.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private static String directory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** The track as a file: in the type's public folder, or from API 29 (scoped storage) in the cache until MediaStore has it. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File dir = SCOPED ? getCacheDir() : Environment.getExternalStoragePublicDirectory(directory(type));
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        // The file is named after the uri's last path segment: a uri ending in "tones/bell.mp3"
        // gives "bell.mp3". Two tracks with the same last segment therefore write to the same
        // file.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        if (!item.isAsset()) {
            // A remote track is downloaded straight into the file, and the asset folder is not
            // used for it.
            Downloader.download(item.uri, file, "audio/*", Collections.singleton("text/html"), null);
            return file;
        }
        // An asset uri is relative to the playlist's folder when one is given: folder "sounds" and
        // uri "bell.mp3" open the asset "sounds/bell.mp3".
        String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
        try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return file;
    }

    private Uri register(File file, AudioItem item, int type) throws IOException {
        ContentValues values = new ContentValues();
        // From API 29 MediaStore takes no path: the file goes in by name and folder, its bytes through the resolver.
        if (SCOPED) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
        } else {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the file name's extension, so "bell.mp3" gives audio/mpeg; an
        // unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        // Each flag is true only for the requested type, so the sound is listed under that one
        // category.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Before API 29 the table is chosen from the file's path; from API 29 the external audio
        // table is used, and RELATIVE_PATH places the file.
        Uri uri = getContentResolver().insert(SCOPED ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null)
            throw new IOException("MediaStore did not take " + file);
        if (SCOPED) {
            // From API 29 the new entry has no bytes until they are written here from the cache
            // file.
            try (InputStream in = new FileInputStream(file); OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                // The cache copy is deleted whether or not the write succeeded; the MediaStore
                // entry stays as it is.
                file.delete();
            }
        }
        return uri;
    }
}
