/*
 * Each request runs on the IntentService worker thread, one at a time: the named private file is
 * parsed with AudioCacheMap.read, the map is handed to AudioCacheService.registerMap, and a local
 * broadcast carries the outcome.
 */
package com.mivorio.dev413647.app930516;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a map and registers it with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE
 * echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev413647.app930516.extra.FILENAME");
        // ERROR is the default, so a missing or empty FILENAME, or an IOException while reading or
        // parsing (read wraps JSON errors in IOException), still gets a reply.
        String action = "com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            try (InputStream in = openFileInput(filename)) {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(in));
                action = "com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a file
                // never written yet is told apart from one that fails to read.
                action = "com.mivorio.dev413647.app930516.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev413647.app930516.extra.FILENAME", filename);
        // A request without MERGE_AND_DELETE is answered with false.
        reply.putExtra("com.mivorio.dev413647.app930516.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev413647.app930516.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
