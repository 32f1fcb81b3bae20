/*
 * Loads a saved audio cache file on the IntentService worker thread and hands the map to
 * AudioCacheService's registry. It then answers by local broadcast. The broadcast action tells the
 * outcome, and the echoed filename and merge flag let the receiver match the answer to its request
 * and decide what to do with the loaded map.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file EXTRA_FILENAME into a new AudioCacheMap, puts it in AudioCacheService's
 * registry under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each reply carries
 * EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED         = "com.example.musiclyricsbest.insurance.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.example.musiclyricsbest.insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR          = "com.example.musiclyricsbest.insurance.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader () {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // A null intent has nothing to load, so no broadcast is sent for it.
        if (intent == null) {
            return;
        }

        String  filename      = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // This stays ERROR when the filename is missing or empty, so every request with an intent
        // still gets an answer.
        String  action        = BROADCAST_ERROR;

        if (filename != null && filename.length() > 0) {
            try {
                // The registry is updated only when the whole file has been read. A failed read
                // leaves any existing entry for that name untouched.
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
                action = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                // The missing-file case is caught before the general IOException it extends, so a
                // missing file is reported as FILE_NOT_FOUND and not as ERROR.
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }

        Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is only echoed here. Acting on it is left to the receiver of the broadcast.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
