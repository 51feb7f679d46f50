package com.mivorio.dev413647.app930516;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * On SET_DOWNLOADED, records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME,
 * which need not be AudioCacheService's current file, and saves it. A file with no registered
 * map is loaded (or started empty) and registered first. Answers SAVED or ERROR with the request's
 * extras, AUTOPLAY ones included. Started with startForegroundService, so it goes to the
 * foreground as each request arrives.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev413647.app930516.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.PATH");
        String action = "com.mivorio.dev413647.app930516.AudioCacheUpdater.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    try (InputStream in = openFileInput(filename)) {
                        map = AudioCacheMap.read(in);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                    AudioCacheService.registerMap(filename, map);
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                }
                action = "com.mivorio.dev413647.app930516.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
