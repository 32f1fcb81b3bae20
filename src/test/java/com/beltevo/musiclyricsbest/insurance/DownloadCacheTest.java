/*
 * Tests the download cache under Robolectric against a local RadioServer that serves stubs/files.
 * Downloads start from row 2's context menu, are handled by AudioCacheService and FileDownloader
 * through ServiceHost, and are checked through files on disk, the cache map, the row's status
 * label, the broadcasts and the download notification. The listener records each broadcast's
 * action without the prefix A, together with the notification's progress at that moment. Cache
 * maps are also registered statically by file name, so setUp and tearDown clear both names around
 * each test. The last tests build AudioCacheMap objects directly to check merging, syncing with
 * files on disk, file naming and reading.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import stubs.RadioServer;

import static com.beltevo.musiclyricsbest.insurance.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Every broadcast this test listens for has an action that starts with A, and the listener
     * strips it.
     */
    private static final String A = "com.example.musiclyricsbest.insurance.";
    /**
     * Row 2's URL as the playlist gives it, with port 8000. Tests that download replace it with
     * the test server's port through openWith.
     */
    private static final String NIGHT = "http://127.0.0.1:8000/files/night.wav";
    private Application app;
    private ServiceHost host;
    private RadioServer server;
    private final List<String> heard = new ArrayList<>();
    /**
     * Stays -1 until a broadcast arrives while the download notification is posted.
     */
    private int progress = -1;
    private int progressMax = -1;
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction().substring(A.length()));
            // The notification is read when each broadcast arrives, so progress and progressMax
            // hold their values from the last such broadcast.
            Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            if (n != null) {
                progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
                progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Audio458355_PlaylistManager.setCurrentPlaylist(null);
        clearRegistry();
        host = new ServiceHost(app);
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = RadioServer.start(0, new File("stubs/files"));
        // Registered after the cache service's receiver, so it sees each broadcast's effect.
        IntentFilter filter = new IntentFilter(A + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(A + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(A + "AudioCache.broadcast.DELETED");
        // An intent matches a filter only if every category the intent carries is in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        // This must come before host.stop, which drops the LocalBroadcastManager instance; after
        // that, getInstance would return a new manager that never had this receiver.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        host.stop();
        server.stop();
        clearRegistry();
    }

    private static void clearRegistry() {
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio458355_cache.dat", null);
    }

    private Audio458355 open() throws Exception {
        Audio458355 activity = Robolectric.buildActivity(Audio458355.class).setup().get();
        host.run();
        return activity;
    }

    /** Opens the screen with the remote row 2 pointing at the test server's path. */
    private Audio458355 openWith(String path) throws Exception {
        Audio458355 activity = open();
        // The item is the object the adapter binds, so the context menu actions then use the new
        // URL.
        track(activity).uri = url(path);
        return activity;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.port() + path;
    }

    private static RecyclerView list(Audio458355 activity) {
        return activity.findViewById(R.id.recycler);
    }

    private static AudioItem track(Audio458355 activity) {
        // Index 2 is the remote row, the one openWith retargets.
        return ((TrackListAdapter) list(activity).getAdapter()).playlist.getItem(2);
    }

    /** The row's download state once the list is drawn again, as the screen's refreshes do. */
    private static String status(Audio458355 activity, int index) {
        // The rebind makes statusText read the cache map again.
        list(activity).getAdapter().notifyDataSetChanged();
        TextView view = Rows.row(activity, index).findViewById(R.id.track_row_status);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    /** Picks the entry of the given group in row 2's context menu, as a long press would show it. */
    private static void select(Audio458355 activity, int group) throws Exception {
        assertTrue(activity.onContextItemSelected(Rows.item(Rows.contextMenu(activity, 2), group)));
    }

    /**
     * Takes entries in groups of four: key, file name, cached flag and status.
     */
    private static AudioCacheMap map(Object... entries) {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < entries.length; i += 4) {
            String key = (String) entries[i];
            map.setFileName(key, (String) entries[i + 1]);
            map.setCached(key, (Boolean) entries[i + 2]);
            map.setStatus(key, (CacheItem.Status) entries[i + 3]);
        }
        return map;
    }

    private static AudioCacheMap read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheWithProgressInItsNotification() throws Exception {
        Audio458355 activity = openWith("/files/night.wav");
        String url = track(activity).uri;

        // Group 12 is the adapter's download entry.
        select(activity, 12);
        host.run();

        AudioCacheService cache = cache();
        File file = new File(cache.getPath(url));
        long size = new File("stubs/files/night.wav").length();
        assertEquals(new File(cache.audioCacheMap.getDirectory()), file.getParentFile());
        assertEquals(size, file.length());
        assertTrue(cache.isCached(url));
        assertEquals(DOWNLOADED, cache.getItem(url).status);
        // At the last broadcast the notification shows progress equal to the file size in bytes,
        // so the bar is full.
        assertEquals(size, progress);
        assertEquals(size, progressMax);
        assertTrue(heard.contains("AudioCache.broadcast.DOWNLOADED"));
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(read(new File(app.getFilesDir(), "audio_cache.dat")).isCached(url));
        assertEquals("Downloaded", status(activity, 2));

        // Already in the cache: nothing to fetch, and the download notification goes again.
        select(activity, 12);
        host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileThroughTheAutoplayIntent() throws Exception {
        Audio458355 activity = openWith("/files/night.wav");
        String url = track(activity).uri;

        select(activity, 11);
        host.run();

        AudioService player = host.get(AudioService.class);
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        assertTrue(cache().isCached(url));
        assertEquals(AudioService.State.Playing, player.getState());
        // The player is fed the cached file's local path, not the URL.
        assertEquals(DataSource.toDataSource(cache().getPath(url)), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        Audio458355 activity = openWith("/stream");
        String url = track(activity).uri;

        select(activity, 12);
        // Still QUEUED, since nothing runs until host.run.
        assertEquals(QUEUED, cache().getItem(url).status);
        // The cancel, group 13, is queued before host.run, so it is handled while the endless
        // /stream download runs.
        select(activity, 13);
        // Should the cancel miss, the endless download ends when the server stops, and not as CANCELLED.
        Timer guard = new Timer(true);
        guard.schedule(new TimerTask() {
            @Override
            public void run() {
                server.stop();
            }
        }, 20000);
        host.run();
        // Cancelled at once, so a guard that did not fire cannot stop the server under a later
        // step.
        guard.cancel();

        assertEquals(CANCELLED, cache().getItem(url).status);
        assertFalse(cache().isCached(url));
        assertFalse(new File(cache().getPath(url)).exists());
        // The partial file, path plus ".tmp", must be gone too.
        assertFalse(new File(cache().getPath(url) + ".tmp").exists());
    }

    @Test
    public void aDownloadedTrackIsDeleted() throws Exception {
        Audio458355 activity = openWith("/files/night.wav");
        String url = track(activity).uri;
        select(activity, 12);
        host.run();
        File file = new File(cache().getPath(url));
        assertTrue(file.exists());

        // Group 19 deletes the download.
        select(activity, 19);
        host.run();

        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
        assertTrue(heard.contains("AudioCache.broadcast.DELETED"));
        assertEquals("", status(activity, 2));
    }

    @Test
    public void unreachableServersHtmlPagesAndMissingFilesEndInError() throws Exception {
        Audio458355 activity = open();
        int closed;
        // The port is bound and then closed, so nothing listens on it when the download tries to
        // connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }

        // Three failures: a refused connection, a server reply that is an HTML page, and a file
        // the server does not have. Each must end as ERROR with no file and a "Download failed"
        // label.
        for (String url : new String[] {"http://127.0.0.1:" + closed + "/files/night.wav", url("/page.html"),
                url("/files/missing.wav")}) {
            track(activity).uri = url;
            select(activity, 12);
            host.run();

            assertEquals(url, ERROR, cache().getItem(url).status);
            assertFalse(url, cache().isCached(url));
            assertFalse(url, new File(cache().getPath(url)).exists());
            assertEquals(url, "Download failed", status(activity, 2));
        }
    }

    @Test
    public void screenCacheIsMergedOnceSavedAndLoadedAgainAfterARestart() throws Exception {
        String key = "http://example.com/merged.wav";
        // The screen's own cache file, written before the screen opens.
        File own = new File(app.getFilesDir(), "Audio458355_cache.dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(own))) {
            map(key, "merged.wav", true, DOWNLOADED).write(out);
        }

        open();
        // Opening merges the screen's file into the main cache and deletes it, and records it as
        // not found.
        assertFalse(own.exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio458355_cache.dat"));
        assertTrue(cache().isCached(key));

        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        host.run();
        // Stopping the services and clearing the registry acts as a restart, so the next open must
        // read the cache back from audio_cache.dat.
        host.stop();
        clearRegistry();
        host = new ServiceHost(app);
        open();

        AudioCacheService cache = cache();
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isCached(key));
        assertEquals(DOWNLOADED, cache.getItem(key).status);
        // The path is rebuilt from the stored file name inside the cache directory.
        assertEquals(cache.getCachePath("merged.wav"), cache.getPath(key));
    }

    @Test
    public void aStatusChangeWhileTheCacheIsBeingSavedIsSavedNext() throws Exception {
        // Stopping first drops the LocalBroadcastManager instance, so the receiver below, on a
        // fresh manager, is registered before the cache service that the new ServiceHost creates.
        host.stop();
        // Heard before the cache service: the change lands after the saver wrote, before its reply.
        IntentFilter saved = new IntentFilter("com.example.musiclyricsbest.insurance.AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The clock moves forward so the change does not fall in the same millisecond as
                // the write.
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                cache().setStatus("late", ERROR);
            }
        }, saved);
        host = new ServiceHost(app);
        cache().setStatus("late", QUEUED);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        app.startService(save);
        host.run();

        // This save is made only if the cache changed since the last save, so the ERROR written
        // here proves the late change counted as one.
        app.startService(save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.run();

        assertEquals(ERROR, read(new File(app.getFilesDir(), "audio_cache.dat")).getStatus("late"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = url("/files/night.wav");
        File to = new File(cache().getCachePath("other_night.wav"));
        // FileDownloader is started directly, with the cache file name of another cache.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, to.getPath())
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other_cache.dat"));
        host.run();

        AudioCacheMap other = read(new File(app.getFilesDir(), "other_cache.dat"));
        assertTrue(to.exists());
        assertTrue(other.isCached(url));
        assertEquals(DOWNLOADED, other.getStatus(url));
        assertEquals(to.getPath(), other.getPath(url));
        // The main cache gets no entry for a download recorded in another cache file.
        assertFalse(cache().hasItem(url));
        assertTrue(heard.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void cacheSyncSetsTheRowsCacheStatesFromTheFilesOnDisk() throws Exception {
        // Three cases: cached with its file gone, not cached with its file present, and not cached
        // with no file. After the sync they read not cached, cached and NONE.
        AudioCacheMap map = map(NIGHT, "gone.wav", true, DOWNLOADED,
                "morning.wav", "here.wav", false, DOWNLOADED,
                "evening.wav", "gone2.wav", false, DOWNLOADED);
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "here.wav").createNewFile());
        AudioCacheService.putCacheMap("audio_cache.dat", map);

        Audio458355 activity = open();

        AudioCacheService cache = cache();
        assertFalse(cache.isCached(NIGHT));
        assertTrue(cache.isCached("morning.wav"));
        assertEquals(NONE, cache.getItem("evening.wav").status);
        // Row 0 has the key morning.wav, so the sync's result shows as "Downloaded".
        assertEquals("Downloaded", status(activity, 0));
        assertEquals("", status(activity, 2));
    }

    @Test
    public void cacheMapMergeFileNamesAndReadRules() throws Exception {
        AudioCacheMap mine = map("both", "mine.wav", true, DOWNLOADED, "mineOnly", "m.wav", true, DOWNLOADED,
                "theirsOnly", "", false, CANCELLED, "same", "s.wav", true, DOWNLOADED);
        AudioCacheMap theirs = map("both", "theirs.wav", true, DOWNLOADED, "mineOnly", "x.wav", false, ERROR,
                "theirsOnly", "t.wav", true, DOWNLOADED, "same", "s.wav", true, READY, "new", "n.wav", false, QUEUED);
        File theirFile = new File(mine.getDirectory(), "theirs.wav");
        theirFile.getParentFile().mkdirs();
        assertTrue(theirFile.createNewFile());
        List<String> deleted = new ArrayList<>();
        mine.deleteListener = (key, path, success) -> deleted.add(key + " " + new File(path).getName() + " " + success);

        // The rules checked below: when both maps name a file for a key, mine keeps its name and
        // theirs is deleted; mine's cached entry keeps its status; an uncached entry in mine takes
        // theirs; with the same file name, theirs' status wins; new keys are added.
        mine.merge(theirs);
        // The delete of their file runs through the service work that host.run drives, after which
        // deleteListener has been called.
        host.run();

        assertEquals(new File(mine.getDirectory(), "mine.wav").getPath(), mine.getPath("both"));
        assertFalse(theirFile.exists());
        assertEquals("[both theirs.wav true]", deleted.toString());
        assertEquals(DOWNLOADED, mine.getStatus("mineOnly"));
        assertTrue(mine.isCached("theirsOnly"));
        assertEquals(READY, mine.getStatus("same"));
        assertEquals(QUEUED, mine.getStatus("new"));

        String url = "http://a/x/song name.wav";
        // The name depends on the whole URL, so the same file name on another host gives another
        // name. Spaces become underscores.
        String name = mine.createFileName(url);
        assertNotEquals(name, mine.createFileName("http://b/song name.wav"));
        assertTrue(name.endsWith("_song_name.wav"));
        mine.setFileName("other", name);
        // Once a name is taken, the next one for the same URL gets the prefix "1_".
        assertEquals("1_" + name, mine.createFileName(url));

        // Each byte array must make read throw an IOException rather than return a map.
        for (byte[] bad : new byte[][] {{0, 0, 0, 2}, {0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 'k', 0, 0, 0, 0, 1, 'X'}}) {
            try {
                AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream(bad)));
                fail();
            } catch (IOException expected) {
            }
        }
    }
}
