/*
 * Tests Audio458355_PlaylistManager through the broadcasts it sends and the file it writes, and
 * also tests Playlist's navigation and storage on their own. A local receiver logs each broadcast
 * as its action name and status. After each step a test compares that log in order and clears it.
 * Playlists are built from the resource arrays the way the screen expands them, with track 2
 * retitled so a test can tell which source the screen shows. Files are written with a timestamp
 * set back by a chosen age, which makes them fresh or stale.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The file name in the app's files directory that the manager reads and writes.
     */
    private static final String FILE = "Audio458355_playlist.json";
    /**
     * Broadcast actions add "broadcast." to this prefix, and requests to the manager add
     * "action.".
     */
    private static final String PREFIX = "com.beltevo.musiclyricsbest.insurance.Audio458355.PlaylistManager.";
    /**
     * One day in milliseconds; a file written 2 * DAY ago is refused as stale.
     */
    private static final long DAY = 86400000L;

    private Application application;
    private ServiceHost host;
    /** The manager's broadcasts as "ACTION STATUS": the status they carry, else the stored one. */
    private final List<String> log = new ArrayList<>();
    private final BroadcastReceiver logger = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(Audio458355_PlaylistManager.EXTRA_STATUS);
            // Cutting off PREFIX and the ten characters of "broadcast." leaves the bare name, such
            // as PLAYLIST_SAVED.
            log.add(intent.getAction().substring(PREFIX.length() + 10) + " "
                    + (status != null ? status : Audio458355_PlaylistManager.getStatus(application)));
        }
    };

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Audio458355_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(application);
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter, so the default category is added
        // to let broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(application).registerReceiver(logger, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(logger);
        host.stop();
    }

    private File file() {
        return new File(application.getFilesDir(), FILE);
    }

    /** The arrays' playlist as the screen expands it, with track 2 titled as given. */
    private Playlist arrays(String title) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(application);
        expander.id = "Audio458355/playlist_885303_714959_458355";
        String[] titles = application.getResources().getStringArray(R.array.Audio458355_track_titles);
        // Only track 2 is changed. The arrays' own title there is Night, which is how tests tell a
        // loaded file from a new expansion.
        titles[2] = title;
        return expander.expand(application.getResources().getStringArray(R.array.Audio458355_track_files), titles,
                application.getResources().getStringArray(R.array.Audio458355_track_descriptions),
                application.getResources().getStringArray(R.array.Audio458355_track_types)).build();
    }

    private void write(Playlist playlist, long age) throws Exception {
        JSONObject json = playlist.toJson();
        // The timestamp is moved back by age: 0 writes a fresh file and 2 * DAY a stale one.
        json.put("timestamp", System.currentTimeMillis() - age);
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private static String rowTitle(Audio458355 activity, int index) {
        return ((TextView) Rows.row(activity, index).findViewById(R.id.track_row_title)).getText().toString();
    }

    private List<String> takeLog() {
        // Copies the log and then clears it, so the next check sees only broadcasts sent after
        // this one.
        List<String> taken = new ArrayList<>(log);
        log.clear();
        return taken;
    }

    @Test
    public void refreshExpandsTheArraysSavesAndAnimatesUntilExpanded() throws Exception {
        // A fresh file titling track 2 "Old night" is loaded as the screen opens. The log is then
        // cleared of those load broadcasts.
        write(arrays("Old night"), 0);
        Audio458355 activity = Robolectric.buildActivity(Audio458355.class).setup().get();
        host.run();
        assertEquals("Old night", rowTitle(activity, 2));
        log.clear();

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // The refresh item's action view expands at once and stays so until host.run() lets the
        // manager expand and save.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), takeLog());
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals("Night", rowTitle(activity, 2));
        // Reading the file back proves the expanded Night was saved and not only shown.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(application, FILE);
        assertEquals("Night", new Playlist(storage, application).getItem(2).title);
    }

    @Test
    public void opensLoadFreshFileExpandMissingOrStaleOneAndStopSaves() throws Exception {
        ActivityController<Audio458355> controller = Robolectric.buildActivity(Audio458355.class).setup();
        host.run();
        // With no file, opening reports NOT_FOUND, then expands the arrays and saves them.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), takeLog());
        assertEquals("Night", rowTitle(controller.get(), 2));

        // Stopping the screen saves again, which recreates the deleted file.
        assertTrue(file().delete());
        controller.stop();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED SAVED"), takeLog());
        assertTrue(file().exists());

        write(arrays("Changed"), 0);
        controller.restart();
        host.run();
        // A fresh file is loaded as FRESH instead of being expanded, so Changed shows. Loading
        // still ends in a save.
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), takeLog());
        assertEquals("Changed", rowTitle(controller.get(), 2));

        controller.stop();
        host.run();
        // The file is written after stop, whose own save would otherwise overwrite it, and the log
        // is then cleared of that save.
        write(arrays("Stale"), 2 * DAY);
        log.clear();
        controller.restart();
        host.run();
        // The two-day-old file is refused as STALE and the arrays are expanded again, which brings
        // Night back.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), takeLog());
        assertEquals("Night", rowTitle(controller.get(), 2));
    }

    /** Starts the request and CANCEL; the manager's looper, which runs by itself, waits for both. */
    private void startAndCancel(Intent request) throws Exception {
        Looper looper = ReflectionHelpers.getField(host.get(Audio458355_PlaylistManager.class), "mServiceLooper");
        // Pausing the manager's looper holds the request, so CANCEL is already queued before
        // either one runs.
        shadowOf(looper).pause();
        application.startService(request);
        application.startService(new Intent(PREFIX + "action.CANCEL", null, application, Audio458355_PlaylistManager.class));
        host.run();
    }

    @Test
    public void managerReportsAnEmptyFileNameAndStopsOnCancel() throws Exception {
        // An empty file name is reported as ERROR_LOADING.
        application.startService(Audio458355_PlaylistManager.createLoadIntent(application, ""));
        host.run();
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), takeLog());

        write(arrays("Night"), 0);
        startAndCancel(Audio458355_PlaylistManager.createLoadIntent(application, FILE));
        // A cancelled load reports CANCELLED_LOADING and leaves no current playlist.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), takeLog());
        assertNull(Audio458355_PlaylistManager.getCurrentPlaylist());

        Playlist source = arrays("Night");
        Audio458355_PlaylistManager.setCurrentPlaylist(source);
        startAndCancel(new Intent(PREFIX + "action.EXPAND", null, application, Audio458355_PlaylistManager.class));
        List<String> expandLog = takeLog();
        assertEquals("ERROR CANCELLED_EXPANDING", expandLog.get(0));
        assertFalse(expandLog.toString().contains("PLAYLIST_EXPANDED"));
        // A cancelled expansion keeps the same playlist object current and sends no
        // PLAYLIST_EXPANDED.
        assertSame(source, Audio458355_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndTheRepeatMode() {
        Playlist list = arrays("Night");
        // Dropping item 3 leaves three tracks, indices 0 to 2.
        list.items.remove(3);
        assertTrue(list.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, list.currentTrack);
        // Manual moves wrap at the ends: previous from 0 goes to 2.
        assertTrue(list.previous());
        assertEquals(2, list.currentTrack);
        // With repeat OFF, a completed last track has nowhere to go, so next returns false and the
        // index stays at 2; a manual next from 2 wraps to 0.
        assertFalse(list.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(2, list.currentTrack);
        assertTrue(list.next(Playlist.ChangeReason.MANUAL));
        assertEquals(0, list.currentTrack);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on completion; a manual next still advances from 0 to 1.
        assertTrue(list.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(0, list.currentTrack);
        assertTrue(list.next(Playlist.ChangeReason.MANUAL));
        assertEquals(1, list.currentTrack);

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        list.repeatMode = Playlist.RepeatMode.OFF;
        // In shuffle, the order 2, 0, 1 is followed instead of the indices. From 1, last in that
        // order, a completed next fails with OFF, and previous steps back through 0 to 2.
        assertFalse(list.next(Playlist.ChangeReason.COMPLETED));
        assertTrue(list.previous());
        assertEquals(0, list.currentTrack);
        assertTrue(list.previous());
        assertEquals(2, list.currentTrack);
        list.currentTrack = 1;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, a completed next from 1 wraps to the start of the order, 2, then goes
        // on to 0.
        assertTrue(list.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(2, list.currentTrack);
        assertTrue(list.next(Playlist.ChangeReason.COMPLETED));
        assertEquals(0, list.currentTrack);

        list.shuffle();
        List<Integer> order = new ArrayList<>(list.shuffleOrder);
        java.util.Collections.sort(order);
        // Whatever order shuffle() picks must hold each index exactly once, so sorted it reads 0,
        // 1, 2.
        assertEquals(Arrays.asList(0, 1, 2), order);
        // An empty playlist has no next track.
        assertFalse(new Playlist().next(Playlist.ChangeReason.MANUAL));
    }

    @Test
    public void storageRoundTripKeepsItemsModesAndCurrentTrack() throws Exception {
        Playlist saved = arrays("Night");
        // The artist, shuffle order, repeat mode and current track are moved off their defaults,
        // so the round trip shows each one is written and read.
        saved.items.get(1).artist = "Someone";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.currentTrack = 2;
        Playlist.PlaylistStorage out = new Playlist.PlaylistStorage(saved);
        try (DataOutputStream stream = new DataOutputStream(new FileOutputStream(file()))) {
            out.write(stream);
        }
        Playlist.PlaylistStorage in = new Playlist.PlaylistStorage();
        in.load(application, FILE);
        Playlist loaded = new Playlist(in, application);
        assertEquals(out.timestamp, in.timestamp);
        assertEquals(saved.items, loaded.items);
        // Row 3's type comes back as a live stream.
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(3).type);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.currentTrack);
        assertEquals(saved.id, loaded.id);

        try {
            // A missing file must raise FileNotFoundException rather than return an empty
            // playlist.
            new Playlist.PlaylistStorage().load(application, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream stream = new FileOutputStream(file())) {
            // A lone "{" can't be parsed, so load throws an IOException and marks the storage
            // FAILED.
            stream.write("{".getBytes("UTF-8"));
        }
        try {
            in.load(application, FILE);
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.PlaylistStorage.StorageState.FAILED, in.state);
        }
    }
}
