/*
 * Marks a downloaded track in a named cache file and writes that file back on the IntentService
 * worker thread. It runs in the foreground with the saver's notification. It prefers the
 * registry's live map, so unsaved changes in memory are kept and the update is visible to the rest
 * of the app at once. Otherwise it falls back to the file, or to a new map when no file exists.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one.
 * SET_DOWNLOADED takes the map of EXTRA_AUDIO_CACHE_FILENAME (from the registry, else from its
 * file, else a new one), marks EXTRA_KEY downloaded to the file named by EXTRA_PATH, writes the
 * file, and broadcasts SAVED or ERROR carrying all the request's extras. Started with
 * startForegroundService, so it goes foreground as soon as each start arrives.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED   = "com.example.musiclyricsbest.insurance.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED         = "com.example.musiclyricsbest.insurance.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR         = "com.example.musiclyricsbest.insurance.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater () {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Intents with any other action end here without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String  filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String  key      = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String  path     = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        boolean saved    = false;

        // A missing filename or key skips all work, and ERROR is sent.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                // Using the registered map means the save includes that map's other unsaved
                // changes, and readers of the registry see the new state at once.
                AudioCacheMap cache = AudioCacheService.getCacheMap(filename);

                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts a new map, so the first download recorded in a
                        // file creates that file.
                        cache = new AudioCacheMap(null);
                    }
                }

                cache.setFileName(key, AudioCacheService.fileNameOf(path));
                cache.setCached(key, true);
                // setStatus notifies the map's statusListener only when the status really changes.
                // A map loaded from file or newly created has no listener.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                cache.save(this, filename);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }

        Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver gets the key, the path and the
        // filename back unchanged.
        broadcast.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
