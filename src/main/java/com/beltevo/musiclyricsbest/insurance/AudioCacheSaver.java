/*
 * Writes an in-memory cache map back to its private file on the IntentService worker thread. Each
 * request names the file, the map comes from AudioCacheService's registry, and the outcome is
 * broadcast locally with the filename. The shared savingNotification also serves
 * AudioCacheUpdater, which writes cache files the same way.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap gives for EXTRA_FILENAME to that private file,
 * then broadcasts SAVED or ERROR with EXTRA_FILENAME. Started with startForegroundService, so it
 * goes foreground as soon as each start arrives, on the "audio_cache" channel that
 * AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED         = "com.example.musiclyricsbest.insurance.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR         = "com.example.musiclyricsbest.insurance.AudioCacheSaver.broadcast.ERROR";

    /**
     * The notifications are posted on this channel, and AudioCacheService is the class that
     * creates it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver () {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the services that write cache files.
     */
    static Notification savingNotification (Context context) {
        // The application context is used, so the builder does not keep a reference to the calling
        // service.
        return new NotificationCompat.Builder(context.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly, so it
        // is called for every start, before the intent is queued for onHandleIntent.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null) {
            return;
        }

        String        filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A null result means no map is registered under that name. Nothing is written and ERROR
        // is sent.
        AudioCacheMap cache    = AudioCacheService.getCacheMap(filename);
        boolean       saved    = false;

        if (cache != null) {
            try {
                cache.save(this, filename);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }

        // A missing map and a failed write both end as ERROR. The filename lets the receiver tell
        // requests apart.
        Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
