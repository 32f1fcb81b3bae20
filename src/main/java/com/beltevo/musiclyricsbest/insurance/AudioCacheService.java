/*
 * Runs an Android service that holds the audio cache map of the current cache meta file and hands
 * the slow work to other services (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater,
 * FileDownloader) through intents. Their results come back as local broadcasts to four inner
 * receivers, which are registered in onCreate and unregistered in onDestroy, and each result is
 * passed on to clients as this service's own AudioCache broadcasts. Maps reach the helper services
 * through the static cacheMaps table keyed by file name, so the helpers receive only a file name.
 * A new download raises activeDownloads and puts the service in the foreground. Each tracked
 * completion, cancel or error lowers the count, and at zero the map is saved if changed and the
 * service leaves the foreground. Status changes stamp lastChangeTime, and a confirmed save moves
 * lastSaveTime, which together decide whether a save is needed.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either by binding, through ServiceBinder, or by starting it with one of the
 * ACTION_* intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {
    /**
     * Name of the cache meta file whose map is active. selectFile sets it, and download passes it
     * to FileDownloader as EXTRA_AUDIO_CACHE_FILENAME so completion broadcasts can be matched back
     * to the map that started them.
     */
    String             currentFilename = "";

    /**
     * Shared by every instance and by the helper services through the public static getCacheMap.
     * It is created lazily by putCacheMap and is null until the first publish.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheMap.DeleteListener     mapCallback    = new AudioCacheMap.DeleteListener() {
                                                        @Override
                                                        public void onDeleteResult (String key, String path, boolean success) {
                                                            if (success) {
                                                                broadcastDeleted(key, path);
                                                            } else {
                                                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                                                            }
                                                        }
                                                    };

    /**
     * The initial map gets only the delete listener here. statusCallback is attached in onCreate,
     * so status changes made before onCreate are neither stamped nor broadcast.
     */
    AudioCacheMap audioCacheMap  = new AudioCacheMap(mapCallback);

    /**
     * Attached as statusListener to every map this service makes current: in onCreate, in
     * selectFile and in the merge path of the loader receiver.
     */
    private AudioCacheProvider.StatusListener         statusCallback = new AudioCacheProvider.StatusListener() {
                                                        @Override
                                                        public void onStatusChanged (String key, CacheItem.Status status) {
                                                            // Stamping here is what makes isChangedSinceSave
                                                            // true, so the next saveIfChanged writes the meta
                                                            // file.
                                                            lastChangeTime = System.currentTimeMillis();

                                                            // Broadcast item status change
                                                            {
                                                                Intent broadcast = new Intent();

                                                                broadcast.setAction(BROADCAST_STATUS_CHANGE);
                                                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                                                // The status travels as the enum constant's name, so
                                                                // receivers can turn it back with
                                                                // CacheItem.Status.valueOf.
                                                                broadcast.putExtra(EXTRA_STATUS, status.name());
                                                                broadcast.putExtra(EXTRA_FILE, key);

                                                                localBroadcastManager.sendBroadcast(broadcast);
                                                            }

                                                            // Forwarding happens after the broadcast, so the
                                                            // broadcast goes out even when no listener is set.
                                                            if (statusListener != null) {
                                                                // Forward the status change to the listener
                                                                statusListener.onStatusChanged(key,
                                                                                                                status);
                                                            }
                                                        }
                                                    };
    private AudioCacheProvider.StatusListener statusListener;
    /**
     * Set in onCreate. Every broadcast sent or received by this service goes through it, so
     * messages stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * URLs whose downloads this service is following and that have not finished, been cancelled or
     * failed. The field is set back to null whenever it empties, and trackDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of outstanding foreground holds. download adds one per new request, and every tracked
     * completion, cancel or error removes one. It is clamped at 0, and reaching 0 triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates keep editing one notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Checked when a save ends, whether it succeeded, was cancelled or failed. If it is not empty,
     * loadCache runs for it and it is cleared. loadCache also clears it when it starts that same
     * file.
     */
    private String queuedLoadFilename = "";

    // Time of the last change to the audio cache map; compared with lastSaveTime to decide
    // whether the audio cache needs to be saved.
    private long                lastChangeTime;
    /**
     * Set only by the saver receiver, to saveStartTime of the save it confirms.
     */
    private long                lastSaveTime;
    // When the running save started; a confirmed save covers the changes made before it.
    private long                saveStartTime;

    /**
     * A non-null receiver field means that receiver is registered; onDestroy unregisters it and
     * sets it back to null.
     */
    private AudioCacheSaverReceiver       saverReceiver;
    /**
     * File currently being saved, empty when no save is running. startSave refuses a second save
     * of the same name, and the saver receiver ignores outcomes for any other name.
     */
    private String                        savingFilename;
    private AudioCacheLoaderReceiver      loaderReceiver;
    /**
     * File currently being loaded, empty when idle. loadCache uses it to skip duplicate loads, and
     * the loader receiver reports cancels and errors only for this name.
     */
    private String                        loadingFilename;
    private AudioCacheUpdaterReceiver     updaterReceiver;
    /**
     * Receives FileDownloader's five broadcasts; its filter is built in onCreate.
     */
    private FileDownloaderReceiver        downloaderReceiver;

    /**
     * Publishes a map under a file name so another service can fetch it with getCacheMap. A null
     * or empty key is ignored. A null cache removes the entry instead, because ConcurrentHashMap
     * rejects null values and put would throw.
     */
    public static void putCacheMap (String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes. An empty key returns false without opening the
     * preferences. The key must not be null, since key.length() is called directly.
     */
    static boolean isNotFound (Context context, String key) {
        boolean notFound = false;

        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SP_AUDIO_CACHE_SERVICE, MODE_PRIVATE);

            if (prefs != null) {
                // The flag key is the prefix followed by the file name; for example "a.cache" is
                // looked up as "notfound_a.cache", and false is returned if it was never set.
                notFound = prefs.getBoolean(SP_NOTFOUND_PREFIX + key, false);
            }
        }

        return notFound;
    }

    // Writes the audio cache meta file if it has been modified since it was last saved.
    private void saveIfChanged () {
        // Nothing is written unless a status change or a merge stamped lastChangeTime after the
        // last confirmed save. startSave can still decline, when currentFilename is empty or a
        // save of that file is running; lastSaveTime then stays behind, so the change remains
        // pending.
        if (isChangedSinceSave()) {
            long timeStamp = System.currentTimeMillis();

            startSave(currentFilename, audioCacheMap);
        }
    }

    /**
     * Only the file name goes into the intent, so the map is first published in cacheMaps, where
     * AudioCacheSaver can look it up. A null or empty name, or a null map, starts nothing.
     */
    private void startSave (String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // At most one save per file name runs at a time. A repeat request while one runs is
            // dropped, not queued; the still-pending change is picked up by a later saveIfChanged.
            if (!filename.equals(savingFilename)) {
                // Launch an intent to save the audio cache meta file
                Intent saver = new Intent(this, AudioCacheSaver.class);

                putCacheMap(filename, cache);
                saver.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                // Recorded before the saver starts, so a status change stamped while it runs (say
                // 1600, for a save started at 1500) is later than the lastSaveTime this save
                // confirms, and the next check still reports a change.
                saveStartTime = System.currentTimeMillis();

                // On API 26 and up this calls startForegroundService, which requires the started
                // service to call startForeground within the platform's time limit.
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was published, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap (String filename) {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }

        return result;
    }

    /**
     * The flag is written with apply, so it is visible in memory at once and reaches disk in the
     * background. A null or empty key writes nothing.
     */
    private static void markNotFound (Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SP_AUDIO_CACHE_SERVICE, MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putBoolean(SP_NOTFOUND_PREFIX + key, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Both times come from System.currentTimeMillis. lastChangeTime is 1600 after a confirmed save
     * started at 1500 means changed; a confirmed save started at 1700 makes it unchanged. Both start at 0, so
     * nothing counts as changed until the first status change.
     */
    private boolean isChangedSinceSave () {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the application context and the channel that onCreate creates on API 26 and up.
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again, and setOngoing
     * keeps the user from swiping it away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet ignores a URL that is already present, so tracking the same download twice keeps a
     * single entry.
     */
    private void trackDownload (String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Keeps the text after the last '/', and uses the last '\' only when there is no '/'. For
     * example, "/data/cache/song.mp3" gives "song.mp3", "dir\song.mp3" gives "song.mp3",
     * "song.mp3" comes back unchanged, "dir/" gives an empty string, and null gives "".
     */
    static String fileNameOf (String path) {

        String result;

        if (path != null) {
            int pos = path.lastIndexOf('/');

            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }

            if (pos >= 0) {
                path = path.substring(pos + 1);
            }

            result = path;
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Extra keys shared with the helper services and with clients of this service's broadcasts.
     */
    public static final String EXTRA_FILENAME                    = "com.example.musiclyricsbest.insurance.extra.FILENAME";
    public static final String EXTRA_FILE                        = "com.example.musiclyricsbest.insurance.extra.FILE";
    public static final String EXTRA_FROM_URI                    = "com.example.musiclyricsbest.insurance.extra.FROM_URI";
    public static final String EXTRA_TO_PATH                     = "com.example.musiclyricsbest.insurance.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER               = "com.example.musiclyricsbest.insurance.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE                   = "com.example.musiclyricsbest.insurance.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY                    = "com.example.musiclyricsbest.insurance.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT             = "com.example.musiclyricsbest.insurance.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TIMESTAMP                   = "com.example.musiclyricsbest.insurance.extra.TIMESTAMP";
    public static final String EXTRA_MERGE_AND_DELETE            = "com.example.musiclyricsbest.insurance.extra.MERGE_AND_DELETE";
    public static final String EXTRA_PROGRESS_BYTES              = "com.example.musiclyricsbest.insurance.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES                 = "com.example.musiclyricsbest.insurance.extra.TOTAL_BYTES";
    public static final String EXTRA_STATUS                      = "com.example.musiclyricsbest.insurance.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE               = "com.example.musiclyricsbest.insurance.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME       = "com.example.musiclyricsbest.insurance.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES     = "com.example.musiclyricsbest.insurance.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ONLY_IF_CHANGED             = "com.example.musiclyricsbest.insurance.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_KEY                         = "com.example.musiclyricsbest.insurance.extra.KEY";
    public static final String EXTRA_PATH                        = "com.example.musiclyricsbest.insurance.extra.PATH";

    /**
     * Result actions sent by AudioCacheSaver, matched by SAVER_INTENT_FILTER.
     */
    private static final String BROADCAST_SAVED                  = "com.example.musiclyricsbest.insurance.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED        = "com.example.musiclyricsbest.insurance.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR            = "com.example.musiclyricsbest.insurance.AudioCacheSaver.broadcast.ERROR";

    /**
     * Result actions sent by AudioCacheLoader, matched by LOADER_INTENT_FILTER.
     */
    private static final String LOADER_BROADCAST_LOADED          = "com.example.musiclyricsbest.insurance.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND  = "com.example.musiclyricsbest.insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED       = "com.example.musiclyricsbest.insurance.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR           = "com.example.musiclyricsbest.insurance.AudioCacheLoader.broadcast.ERROR";

    /**
     * The request action sent to AudioCacheUpdater; the three after it are the results it sends
     * back, matched by UPDATER_INTENT_FILTER.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED    = "com.example.musiclyricsbest.insurance.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED          = "com.example.musiclyricsbest.insurance.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED      = "com.example.musiclyricsbest.insurance.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR          = "com.example.musiclyricsbest.insurance.AudioCacheUpdater.broadcast.ERROR";

    /**
     * FileDownloader's broadcasts, gathered into a filter in onCreate.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED  = "com.example.musiclyricsbest.insurance.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.example.musiclyricsbest.insurance.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS    = "com.example.musiclyricsbest.insurance.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED   = "com.example.musiclyricsbest.insurance.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR       = "com.example.musiclyricsbest.insurance.FileDownloader.broadcast.ERROR";

    /**
     * Everything from here to BROADCAST_ERROR is what this service itself sends to its clients.
     */
    private static final String BROADCAST_SAVED_AUDIO_CACHE      = "com.example.musiclyricsbest.insurance.AudioCache.broadcast.SAVED";

    private static final String BROADCAST_DOWNLOADED       = "com.example.musiclyricsbest.insurance.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING      = "com.example.musiclyricsbest.insurance.AudioCache.broadcast.DOWNLOADING";

    private static final String BROADCAST_DELETED          = "com.example.musiclyricsbest.insurance.AudioCache.broadcast.DELETED";

    private static final String BROADCAST_LOADED                 = "com.example.musiclyricsbest.insurance.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED              = "com.example.musiclyricsbest.insurance.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ALREADY_IN_CACHE       = "com.example.musiclyricsbest.insurance.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE          = "com.example.musiclyricsbest.insurance.AudioCache.broadcast.STATUS_CHANGE";

    private static final String BROADCAST_ERROR                  = "com.example.musiclyricsbest.insurance.AudioCache.broadcast.ERROR";

    /**
     * Actions handled by onStartCommand, all built on this common prefix.
     */
    public static final String ACTION_AUDIO_CACHE             = "com.example.musiclyricsbest.insurance.AudioCache";

    public static final String ACTION_START                   = ACTION_AUDIO_CACHE + ".action.START";
    public static final String ACTION_SAVE_CACHE              = ACTION_AUDIO_CACHE + ".action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE              = ACTION_AUDIO_CACHE + ".action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM                = ACTION_AUDIO_CACHE + ".action.SET_ITEM";

    public static final String ACTION_DOWNLOAD                = ACTION_AUDIO_CACHE + ".action.DOWNLOAD";
    public static final String ACTION_DELETE                  = ACTION_AUDIO_CACHE + ".action.DELETE";

    /**
     * The same id must be used when onCreate creates the channel and when the builder posts to it.
     */
    private static final String NOTIFICATION_CHANNEL_ID       = "audio_cache";

    /**
     * The static filters are completed by the static block below, which runs when the class is
     * initialized and so before onCreate registers them.
     */
    private static final IntentFilter SAVER_INTENT_FILTER     = new IntentFilter(BROADCAST_SAVED);
    private static final IntentFilter LOADER_INTENT_FILTER = new IntentFilter();
    private static final IntentFilter UPDATER_INTENT_FILTER     = new IntentFilter();

    /**
     * Name of the private preferences file, and the prefix of its per-file not-found flags.
     */
    private static final String SP_AUDIO_CACHE_SERVICE     = "AudioCacheService";
    private static final String SP_NOTFOUND_PREFIX         = "notfound_";

    static {
        // CATEGORY_DEFAULT is added because an intent only matches a filter that lists every
        // category the intent carries, and the broadcasts handled here carry that category.
        SAVER_INTENT_FILTER.addAction(SAVER_BROADCAST_CANCELLED);
        SAVER_INTENT_FILTER.addAction(SAVER_BROADCAST_ERROR);
        SAVER_INTENT_FILTER.addCategory(Intent.CATEGORY_DEFAULT);

        LOADER_INTENT_FILTER.addAction(LOADER_BROADCAST_LOADED);
        LOADER_INTENT_FILTER.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
        LOADER_INTENT_FILTER.addAction(LOADER_BROADCAST_CANCELLED);
        LOADER_INTENT_FILTER.addAction(LOADER_BROADCAST_ERROR);
        LOADER_INTENT_FILTER.addCategory(Intent.CATEGORY_DEFAULT);

        UPDATER_INTENT_FILTER.addAction(UPDATER_BROADCAST_SAVED);
        UPDATER_INTENT_FILTER.addAction(UPDATER_BROADCAST_CANCELLED);
        UPDATER_INTENT_FILTER.addAction(UPDATER_BROADCAST_ERROR);
        UPDATER_INTENT_FILTER.addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Only a download that belongs to the active map is handled here: either it was started for
     * currentFilename, or its URL is already an item of the map. DOWNLOADED has a further step
     * that hands downloads started for another file to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            String  url              = null;
            String  path             = null;
            String  message;

            String  cacheFilename    = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // True only when the download was started while the same file was current. If it was
            // started under "a.cache" and the service has since switched to "b.cache", this is
            // false and the hasItem checks decide instead.
            boolean hasCacheItem = cacheFilename != null && cacheFilename.equals(currentFilename);

            // Marks the item as downloading, adds it to the tracked set and tells clients the
            // target path. activeDownloads is not changed here.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0
                        && (hasCacheItem || audioCacheMap.hasItem(url))) {
                    path = intent.getStringExtra(EXTRA_TO_PATH);
                    audioCacheMap.setStatus(url,
                                    CacheItem.Status.DOWNLOADING);
                    trackDownload(url);

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, url);
                    broadcast.putExtra(EXTRA_TO_PATH, path);

                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            // Marks the item cached and downloaded, fires the autoplay intent if asked, releases
            // this download's foreground hold and broadcasts DOWNLOADED.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);

                // Update cache
                if (url != null && url.length() > 0) {
                    if (hasCacheItem || audioCacheMap.hasItem(url)) {
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        audioCacheMap.setCached(url, true);
                        audioCacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // Start playback if requested
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent;

                            autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent whose owner has cancelled it throws here;
                                    // the exception is swallowed, so a stale autoplay request does
                                    // not stop the rest of the completion handling.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Read before the URL is removed below, because after removal
                        // isPendingDownload would always answer false and the hold would never be
                        // given back.
                        boolean trackedDownload = hasCacheItem || isPendingDownload(url);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url,
                                                                     path);

                        // When the count reaches zero, pending changes are saved and
                        // stopForeground(true) also removes the notification. The clamp at 0 keeps
                        // a stray extra completion from driving the count negative.
                        if (trackedDownload) {
                            // Update active download count, and leave the foreground when nothing remains to do
                            --activeDownloads;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whenever the download was not started for the current file, even if the
                    // item also exists in the current map and was updated above. The update is
                    // then also written to the file that was current when the download started.
                    if (!hasCacheItem) {
                        // Call on AudioCacheUpdater to record the item in its own cache file, since the
                        // current cache map is not tracking this download.
                        path = intent.getStringExtra(EXTRA_TO_PATH);

                        // All three values must be present. A download started while
                        // currentFilename was empty carries an empty file name, so it is not
                        // recorded anywhere else.
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            // The four-argument Intent constructor sets the action and also names
                            // AudioCacheUpdater as the explicit component.
                            Intent                    update = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)  {
                                // Copies every extra from the downloader's broadcast, including
                                // the autoplay flag and intent; the three puts that follow then
                                // set the file name, key and path.
                                update.putExtras(intent.getExtras());
                            }

                            update.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            update.putExtra(EXTRA_KEY, url);
                            update.putExtra(EXTRA_PATH, path);

                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }

            // Updates the foreground notification with the target file's name and bytes done out
            // of the total. For example, 500 of 1000 shows half-full, and a missing total gives a
            // maximum of 0.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0
                        && (hasCacheItem || audioCacheMap.hasItem(url))) {
                    long    downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long    total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    Notification                  n;

                    path = intent.getStringExtra(EXTRA_TO_PATH);
                    path = AudioCacheService.fileNameOf(path);
                    NotificationCompat.Builder    nb = getNotificationBuilder();
                    nb.setContentText(path);
                    nb.setProgress((int) total, (int) downloaded, false);
                    n = nb.build();
                    // Uses the same id that download passed to startForeground, so the progress
                    // replaces the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }

            // A cancel sends no broadcast of its own; clients see it only through the
            // status-change broadcast, if the map reports the change. It frees the foreground hold
            // only for a download this service tracked.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0
                        && (hasCacheItem || audioCacheMap.hasItem(url))) {
                    audioCacheMap.setStatus(url, CacheItem.Status.CANCELLED);

                    boolean trackedCancel = hasCacheItem || isPendingDownload(url);

                    if (trackedCancel) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Update active download count, and leave the foreground when nothing remains to do
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // On error, the downloader's message is sent as the EXTRA_FILE value of an ERROR
            // broadcast, with no EXTRA_ERROR_MESSAGE. Without a message, the generic error with an
            // empty EXTRA_FILE is sent.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0
                        && (hasCacheItem || audioCacheMap.hasItem(url))) {
                    audioCacheMap.setStatus(url, CacheItem.Status.ERROR);
                    message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    if (message != null && message.length() > 0) {
                        Intent error = new Intent();

                        error.setAction(BROADCAST_ERROR);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra(EXTRA_FILE, message);

                        localBroadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }

                    // As with cancels, the counter is touched only for tracked downloads.
                    // Otherwise an error for a download started by another component would release
                    // a hold that some other download still needs.
                    boolean trackedError = hasCacheItem || isPendingDownload(url);

                    if (trackedError) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Update active download count, and leave the foreground when nothing remains to do
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads recorded into a cache file other than the
     * current one. A key this service tracks also gives back its foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            String  key;

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // The autoplay flag and intent read here are whatever extras the updater's
                    // broadcast carries.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent;

                        autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Both branches broadcast DOWNLOADED. Only a tracked key also leaves the
                    // tracked set and lowers activeDownloads.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Update active download count, and leave the foreground when nothing remains to do
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                // Cancelled and failed updates send nothing to clients; they only release a
                // tracked download's hold.
                key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Update active download count, and leave the foreground when nothing remains to do
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Update active download count, and leave the foreground when nothing remains to do
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader's results in two modes, chosen by EXTRA_MERGE_AND_DELETE. A plain
     * load of the current file swaps its loaded map in. A merge load takes another file's map,
     * makes it current under currentFilename with the current entries folded in, and then deletes
     * the other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean done = false;

                        // A merge from the current file is refused, since the steps below would
                        // delete the file that is still in use.
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCacheMap(filename);

                            // If the loader published no map under this name, nothing happens and
                            // no LOADED broadcast is sent.
                            if (cache != null) {
                                if (cache != null) {
                                    // The two listeners are attached first, so status and delete
                                    // events from the map now becoming current reach this service.
                                    cache.deleteListener = mapCallback;
                                    cache.statusListener = statusCallback;

                                    if (cache != audioCacheMap && audioCacheMap != null) {
                                        // The loaded map takes in the entries of the map that was
                                        // current; the map object is then re-published under
                                        // currentFilename, so it replaces the current map in
                                        // place.
                                        cache.merge(audioCacheMap);
                                    }

                                    audioCacheMap = cache;
                                    AudioCacheService.putCacheMap(currentFilename, audioCacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask deleter;
                                    deleter = new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public void onFinished (boolean result) { }
                                    });

                                    deleter.execute(path);
                                }

                                // Flags the merged file so that isNotFound reports it from now on.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0
                                        && cacheMaps != null) {
                                    // Only the table entry under the old name is dropped; the same
                                    // map object stays published under currentFilename.
                                    cacheMaps.remove(filename);
                                }

                                done = true;
                            }
                        }

                        if (done) {
                            // Stamping the change makes the next saveIfChanged write the merged
                            // map to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only a load of the file that is still current is applied. selectFile
                        // with merge finds the map the loader published and folds into it any
                        // entries gathered in the placeholder that selectFile created before the
                        // load began. If it finds the placeholder itself, the identity check skips
                        // the merge.
                        if (filename.equals(currentFilename)) {
                            selectFile(filename,
                            true);

                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }

                            // Stamped so the merged result counts as unsaved, and loadingFilename
                            // is cleared so a later loadCache of this file is not skipped.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                // Only the load this service is waiting on is reported as cancelled; any other is
                // ignored.
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND
                               .equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // In merge mode a missing source file is only flagged. For a plain load of the
                // waited-on file, clients get the generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors in merge mode are dropped without a broadcast; only a failed plain load
                // of the waited-on file is reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver's three outcomes for the file named in savingFilename. Each one
     * clears savingFilename and then starts any queued load; only a success moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if (BROADCAST_SAVED.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime advances only on a confirmed save for the file this service
                    // asked for, to the time that save started: changes made while it ran, and
                    // cancelled or failed saves, leave the changes pending for the next
                    // saveIfChanged.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();

                    // Relayed to clients under this service's own SAVED action, with the file
                    // name.
                    broadcast.setAction(BROADCAST_SAVED_AUDIO_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    // Started only after savingFilename is cleared, so a load can follow a save
                    // that has finished.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime where it was, so the unsaved change
                    // still counts for the next saveIfChanged.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Generic failure notice: an empty EXTRA_FILE and no message, sent when there is no file or
     * message to report.
     */
    void broadcastError () {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves the current map under any given name without checking for changes. An empty name does
     * nothing, and a name that is already being saved is dropped.
     */
    void saveCache (String filename) {
        startSave(filename, audioCacheMap);
    }

    /**
     * These setters act on the current map and do nothing once onDestroy has set it to null.
     */
    public void setProgress (String key, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setStatus (String key, CacheItem.Status status) {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(key, status);
        }
    }

    /**
     * Tells clients a URL is now stored at the given path; used for direct downloads and for those
     * recorded by AudioCacheUpdater.
     */
    void broadcastDownloaded (String url, String path) {
        Intent dialog = new Intent();

        dialog.setAction(BROADCAST_DOWNLOADED);
        dialog.addCategory(Intent.CATEGORY_DEFAULT);
        dialog.putExtra(EXTRA_FROM_URI, url);
        dialog.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(dialog);
    }

    /*
        Switches to the audio map for the indicated file
     */
    void selectFile (String filename, boolean merge) {
        // When nothing is published under the name, a fresh empty map becomes current at once and
        // is published, and a load starts. When that load finishes, the loader receiver calls back
        // here with merge set to true. When a map exists, it is reused, wired to this service's
        // listeners and, if asked, given the current entries. currentFilename is set last in both
        // cases.
        AudioCacheMap newCache = getCacheMap(filename);

        if (newCache == null) {
            audioCacheMap = new AudioCacheMap(mapCallback);
            audioCacheMap.statusListener = statusCallback;
            putCacheMap(filename, audioCacheMap);
            loadCache(filename);
        } else {
            newCache.deleteListener = mapCallback;
            newCache.statusListener = statusCallback;
            if (merge && audioCacheMap != null && newCache != audioCacheMap) {
                newCache.merge(audioCacheMap);
            }
            audioCacheMap = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader as a plain service with the file name only; the loader publishes its
     * result in cacheMaps and reports back by broadcast. A repeat request for the file already
     * loading is skipped.
     */
    void loadCache (String filename) {
        // Launch an intent to load the audio cache meta file
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent saver = new Intent(this, AudioCacheLoader.class);

                saver.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;

                startService(saver);

                // A direct load of the queued file also satisfies the queue, so it is not loaded
                // twice.
                if (filename.equals(queuedLoadFilename)) {
                    queuedLoadFilename = "";
                }
            }
        }
    }

    /**
     * Sent with the key under EXTRA_FROM_URI and the removed file's path under EXTRA_TO_PATH.
     */
    void broadcastDeleted (String url, String path) {
        Intent                        dialog = new Intent();

        dialog.setAction(BROADCAST_DELETED);
        dialog.addCategory(Intent.CATEGORY_DEFAULT);
        dialog.putExtra(EXTRA_FROM_URI, url);
        dialog.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(dialog);
    }

    @Override
    public void setCached (String key, boolean cached) {
        if (audioCacheMap != null) {
            audioCacheMap.setCached(key, cached);
        }
    }

    /**
     * Unlike broadcastError, this carries the key under EXTRA_FILE and a readable message under
     * EXTRA_ERROR_MESSAGE.
     */
    void broadcastFileError (String from, String message) {
        Intent                        error = new Intent();

        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        error.putExtra(EXTRA_FILE, from);

        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Null-safe: a null URL, or no tracked downloads at all, gives false.
     */
    boolean isPendingDownload (String url) {
        boolean result = false;

        if (pendingDownloads != null && url != null) {
            result = pendingDownloads.contains(url);
        }

        return result;
    }

    /**
     * Short form for binders: no overwrite, no autoplay and no autoplay intent.
     */
    public boolean download (String url) {
        return download(url, false, false, null);
    }

    @Override
    public IBinder onBind (Intent intent) {
        // A new binder wrapping this service is returned on each call.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate () {
        super.onCreate();

        // Must come before any receiver registration or broadcast below, since every one of them
        // goes through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = 
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The channel has low importance, no lights,
        // no vibration and no badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel     channel;

            channel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                            getString(R.string.audio_manager_notification_channel),
                                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced, so this service never writes into the object that
        // getCachePath falls back on.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(mapCallback);
        }

        // From here on, status changes on the map stamp lastChangeTime and are broadcast.
        audioCacheMap.statusListener = statusCallback;

        // Unlike the other three, the downloader filter is built here at run time rather than held
        // in a static field.
        if (downloaderReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                                                                      filter);
            }
        }

        if (saverReceiver == null) {
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager
                        .registerReceiver(saverReceiver, SAVER_INTENT_FILTER);
                // Starts with no save and no load in progress, so the first request of each kind
                // is not skipped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager
                        .registerReceiver(loaderReceiver, LOADER_INTENT_FILTER);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager
                        .registerReceiver(updaterReceiver, UPDATER_INTENT_FILTER);
            }
        }

    }

    @Override
    public void onDestroy () {
        // Receivers come off first, so no helper result can reach the service while it is being
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before the saveIfChanged below keeps the duplicate check
            // from blocking this last save.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave publishes the map in the static cacheMaps, so the saver can still read it
        // after audioCacheMap is set to null below. The confirmation will not be received, because
        // the saver receiver is already gone.
        saveIfChanged();

        if (audioCacheMap != null) {
            // The map stays reachable through cacheMaps, so its listeners are cleared to stop it
            // calling back into the destroyed service.
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }

        audioCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Expects an intent carrying an action. START_NOT_STICKY at the end means the system does
        // not recreate the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Save the cache file
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Falls back to the current file. If both are empty, the name stays null or empty and
            // startSave does nothing.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Without EXTRA_ONLY_IF_CHANGED the save always starts. With it, the save starts only
            // when lastChangeTime is later than lastSaveTime.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
                        || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load the cache file
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Same fallback as for saves; loadCache ignores a name that is still null or empty.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadCache(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Begin a download
            String      from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean     overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean     autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // May be null, in which case no autoplay intent is passed on.
            PendingIntent   autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(from, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {
            // Delete a media file
            String url = intent.getStringExtra(EXTRA_FROM_URI);

            // The boolean result is not passed back to the starter; clients learn the outcome from
            // the DELETED or ERROR broadcasts.
            delete(url);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Returns true if the URL is already downloading, is cached with its file present, or a new
     * download was started. It returns false when the map is gone, the URL is empty or storage is
     * not writable. A foreground hold is taken before any check and given back at the end unless a
     * download is now tracked.
     */
    public boolean download (String from,
                      boolean overwrite,
                      boolean autoplay,
                      PendingIntent autoplayIntent) {
        boolean result = false;

        // A repeat request for a URL already in flight is answered true without a second download
        // or another hold.
        if (isPendingDownload(from)) {
            result = true;
        } else {
            NotificationCompat.Builder nb = getNotificationBuilder();
            Notification               n = nb.setContentText("").build();

            // Keep the service alive while we work
            ++activeDownloads;
            // Every new request calls startForeground with the same id, so all downloads share one
            // notification.
            startForeground(R.id.audio_download_notification, n);

            if (audioCacheMap != null && from != null && from.length() > 0) {
                // overwrite skips this check. If the recorded file no longer exists, the item
                // falls through to a fresh download.
                if (!overwrite && audioCacheMap.isCached(from)) {
                    String fileName = audioCacheMap.getPath(from);

                    if ((new File(fileName)).exists()) {
                        // For example, a cached URL whose file exists is set to READY,
                        // ALREADY_IN_CACHE is sent with its path, and the hold taken above is
                        // returned by the check at the end.
                        audioCacheMap.setStatus(from,
                                        CacheItem.Status.READY);

                        Intent info = new Intent();

                        info.setAction(BROADCAST_ALREADY_IN_CACHE);
                        info.addCategory(Intent.CATEGORY_DEFAULT);
                        info.putExtra(EXTRA_FROM_URI, from);
                        info.putExtra(EXTRA_TO_PATH, fileName);

                        localBroadcastManager.sendBroadcast(info);

                        result = true;
                    }
                }

                // Both new downloads and rewrites of a stale or overwritten item go through here.
                // When StorageUtils reports storage not writable, the result stays false.
                if (!result && StorageUtils.isWritable()) {
                    audioCacheMap.setStatus(from,
                                    CacheItem.Status.QUEUED);

                    File cacheDirectory = new File(audioCacheMap.getDirectory());
                    // Creates the cache directory and any missing parents. If it already exists,
                    // nothing changes.
                    cacheDirectory.mkdirs();

                    // Assign the cache file name for the item
                    String fileName = audioCacheMap.createFileName(from);
                    // The name is stored on the item before the intent is built, so getPath on the
                    // next lines already returns the new target.
                    audioCacheMap.setFileName(from, fileName);

                    Intent download = new Intent(this, FileDownloader.class);

                    download.putExtra(EXTRA_FROM_URI, from);
                    download.putExtra(EXTRA_TO_PATH, audioCacheMap.getPath(from));
                    // The downloader is asked for audio, and text/html is listed among the types
                    // it must not accept.
                    download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    download.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Carries the file current at start time, so completion broadcasts can be
                    // matched to this map or, after a switch, routed to AudioCacheUpdater.
                    download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    download.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        download.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }

                    // The caller's overwrite flag only decides whether the cache check above is
                    // skipped; the downloader itself is always sent false.
                    download.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                    startService(download);

                    // Tracked only after the downloader was started; this is what keeps the hold
                    // from being returned just below.
                    trackDownload(from);
                    result = true;
                }
            }

            // Nothing was started (already in cache, empty URL or storage not writable), so the
            // count taken above is given back as a finished download does.
            if (!isPendingDownload(from)) {
                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Returns true as soon as the URL is cached in the map, even when the stored path is empty or
     * the background delete later fails. It returns false when there is no map, the URL is empty,
     * storage is not writable or the item is not cached.
     */
    public boolean delete (String fromUrl) {
        boolean result = false;

        if (audioCacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            if (StorageUtils.isWritable()) {
                // If the file is in the cache and downloaded then delete it
                if (audioCacheMap.isCached(fromUrl)) {
                    final String fileName = audioCacheMap.getPath(fromUrl);

                    if (fileName != null && fileName.length() > 0) {
                        File file = new File(fileName);

                        // An existing file is deleted in the background and the item is updated
                        // only when the task reports back. A file that is already gone is marked
                        // uncached and READY at once, with no broadcast.
                        if (file.exists()) {
                            FileDeleteTask deleter;
                            deleter = new FileDeleteTask(new FileDeleteTask.Listener() {
                                @Override
                                public void onFinished (boolean success) {
                                    if (success) {
                                        // Goes through the service's setters, which check
                                        // audioCacheMap for null, because the task may finish
                                        // after onDestroy has set the map to null.
                                        setCached(fromUrl, false);
                                        setStatus(fromUrl, CacheItem.Status.READY);

                                        broadcastDeleted(fromUrl,
                                                                                      fileName);
                                    } else {
                                        broadcastFileError(fromUrl,
                                                                                    getString(R.string.unable_to_delete_file,
                                                                                                     fileName));
                                    }
                                }
                            });

                            deleter.execute(fileName);
                        } else {
                            audioCacheMap.setCached(fromUrl, false);
                            audioCacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                        }
                    }

                    result = true;
                }

            }
        }

        return result;
    }

    public CacheItem getItem (String key) {
        // Without a map, an empty item comes back instead of null.
        return audioCacheMap != null ? audioCacheMap.getItem(key)
                    : CacheItem.empty();
    }

    public boolean hasItem (String key) {
        return audioCacheMap != null && audioCacheMap.hasItem(key);
    }

    public boolean isCached (String from) {
        return audioCacheMap != null && audioCacheMap.isCached(from);
    }

    public String getPath (String from) {
        // Without a map, the path is an empty string.
        return audioCacheMap != null ? audioCacheMap.getPath(from)
                                                    : "";
    }

    /**
     * Path of the named file in the cache directory, whether it exists or not.
     */
    public String getCachePath (String fileName) {
        // Falls back to EMPTY's directory once the map is gone. With a directory of "/files/audio"
        // and "a.mp3", the result is "/files/audio/a.mp3".
        AudioCacheMap map = audioCacheMap != null ? audioCacheMap : AudioCacheMap.EMPTY;

        return new File(map.getDirectory(), fileName).getPath();
    }

    /**
     * Sent after a plain load is applied and after a merge completes, carrying the loaded file's
     * name.
     */
    void broadcastLoaded (String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both cancelled loads and cancelled saves, so clients cannot tell them apart by
     * action alone.
     */
    void broadcastCancelled (String filename) {
        Intent cancelled = new Intent();

        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(cancelled);
    }
}
