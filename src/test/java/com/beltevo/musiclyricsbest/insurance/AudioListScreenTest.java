/*
 * Tests the Audio458355 screen end to end under Robolectric, with ServiceHost running AudioService
 * and AudioCacheService. Each test opens the screen through start or open, which sets the activity
 * up and then calls host.run so the service intents it sent are handled. The helpers read what a
 * user would see: the prepared options menu, the checked submenu entry, the next share intent, the
 * stored mode preferences, icons and the info dialog's text. setUp clears the playlist manager's
 * current playlist and tearDown stops every service, so no state carries over between tests.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioListScreenTest {
    private Application application;
    private ServiceHost host;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // The current playlist is static, so without this reset a playlist from an earlier test
        // would be reused.
        Audio458355_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(application);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private ActivityController<Audio458355> start() throws Exception {
        ActivityController<Audio458355> controller = Robolectric.buildActivity(Audio458355.class).setup();
        host.run();
        return controller;
    }

    private Audio458355 open() throws Exception {
        return start().get();
    }

    /** The options menu as the toolbar builds and prepares it. */
    private static Menu options(Audio458355 activity) {
        // A new menu on every call, so the check marks come only from onCreateOptionsMenu and
        // onPrepareOptionsMenu under the current modes.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Returns the id of the one checked entry in the submenu, or -1 if none is checked. The assert
     * fails if two are checked.
     */
    private static int checked(Menu menu, int submenu) {
        SubMenu sub = menu.findItem(submenu).getSubMenu();
        int id = -1;
        for (int i = 0; i < sub.size(); i++) {
            if (sub.getItem(i).isChecked()) {
                assertEquals(-1, id);
                id = sub.getItem(i).getItemId();
            }
        }
        return id;
    }

    private static String shared(Audio458355 activity) {
        // Each call consumes one started activity, so every share in a test must be read once, in
        // the order it was sent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences modes() {
        return application.getSharedPreferences("com.beltevo.musiclyricsbest.insurance.AudioActivity", 0);
    }

    private static int iconRes(Audio458355 activity, int id) {
        // Compares the button's icon by the resource it was created from, since the drawables
        // themselves are new objects.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(Audio458355 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A fixed width and the given height decide how many rows the LinearLayoutManager lays out,
     * which lets a test look at a chosen window of rows.
     */
    private static RecyclerView layout(Audio458355 activity, int height) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }


    @Test
    public void opensTheListFromTheArraysThroughThePlaylistManager() throws Exception {
        Audio458355 activity = open();

        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        // Nothing is current right after opening, so the track title and both times show their
        // empty values.
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        TextView title = Rows.row(activity, 2).findViewById(R.id.track_row_title);
        assertEquals("Night", title.getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio458355_PlaylistManager.getStatus(activity));
        // Opening the screen saves the playlist to this file, which is what the reopen test later
        // restores from.
        assertTrue(new File(application.getFilesDir(), "Audio458355_playlist.json").exists());
    }

    @Test
    public void shuffleAndRepeatIconsAndSubmenusSetTheStoredModes() throws Exception {
        Audio458355 activity = open();
        AudioService service = host.get(AudioService.class);
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The colour filter while shuffle is off. The assertions below compare against it to see
        // the tint change and return.
        Object offFilter = shuffle.getColorFilter();
        assertEquals(R.id.shuffle_mode_off, checked(options(activity), R.id.shuffle_mode));
        assertEquals(R.id.repeat_mode_off, checked(options(activity), R.id.repeat_mode));

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(offFilter, shuffle.getColorFilter());
        assertEquals(R.id.shuffle_mode_on, checked(options(activity), R.id.shuffle_mode));
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(offFilter, shuffle.getColorFilter());
        assertEquals(R.id.shuffle_mode_off, checked(options(activity), R.id.shuffle_mode));

        // Parallel arrays, one index per click: the repeat button cycles OFF → ONE_TRACK →
        // ALL_TRACKS → OFF. ALL_TRACKS and OFF share one icon, as icons shows.
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], modes().getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode().name());
            assertEquals(icons[i], iconRes(activity, R.id.indicator_repeat));
            assertEquals(items[i], checked(options(activity), R.id.repeat_mode));
        }

        assertTrue(activity.onOptionsItemSelected(options(activity).findItem(R.id.repeat_mode_all)));
        activity.onOptionsItemSelected(options(activity).findItem(R.id.shuffle_mode_on));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Menu menu = options(activity);
        // the submenu items announce nothing
        assertEquals(R.id.repeat_mode_all, checked(menu, R.id.repeat_mode));
        assertEquals(R.id.shuffle_mode_on, checked(menu, R.id.shuffle_mode));
        // The latest toast is still the one from the last repeat-button click.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningTextWithARemoteTracksUrl() throws Exception {
        Audio458355 activity = open();
        // Row 2 is the remote track. Only a track with a remote URL puts the URL in the text, as
        // the other two shares show.
        String night = "Listening to Night http://127.0.0.1:8000/files/night.wav";

        // Group 4 of a row's context menu is the screen's share entry.
        assertTrue(activity.onContextItemSelected(Rows.item(Rows.contextMenu(activity, 0), 4)));
        assertEquals("Listening to Morning", shared(activity));
        activity.onContextItemSelected(Rows.item(Rows.contextMenu(activity, 2), 4));
        assertEquals(night, shared(activity));
        activity.onContextItemSelected(Rows.item(Rows.contextMenu(activity, 3), 4));
        assertEquals("Listening to Live Radio", shared(activity));

        // With no current track, the toolbar's share uses the playlist's title, "Music".
        activity.onOptionsItemSelected(options(activity).findItem(R.id.share));
        assertEquals("Listening to Music", shared(activity));
        Rows.row(activity, 2).performClick();
        host.run();
        activity.onOptionsItemSelected(options(activity).findItem(R.id.share));
        assertEquals(night, shared(activity));
    }

    @Test
    public void aRowsContextMenuOffersEveryHandledEntryForItsIndex() throws Exception {
        Audio458355 activity = open();

        ContextMenu menu = Rows.contextMenu(activity, 1);

        // The header title is read by reflection because ContextMenu has no getter for it.
        assertEquals("Evening", menu.getClass().getMethod("getHeaderTitle").invoke(menu).toString());
        TreeSet<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry carries the row index as its item id, here 1.
            assertEquals(1, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        // 14 entries: groups 1, 2, 3, 4 and 6 from the screen and groups 11 to 19 from
        // TrackListAdapter.
        assertEquals(14, menu.size());
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 11, 12, 13, 14, 15, 16, 17, 18, 19), Arrays.asList(groups.toArray()));
    }

    @Test
    public void reopeningKeepsTheListPositionAndTheCurrentTrack() throws Exception {
        ActivityController<Audio458355> controller = start();
        Audio458355 activity = controller.get();
        Rows.row(activity, 2).performClick();
        host.run();
        // A list exactly two rows high, so after the scroll below, positions 1 and 2 fill it.
        int height = 2 * Rows.row(activity, 0).getHeight();
        ((LinearLayoutManager) layout(activity, height).getLayoutManager()).scrollToPositionWithOffset(1, 0);
        // The second layout applies the scroll requested above.
        layout(activity, height);
        controller.pause().stop().destroy();
        // Delivers what the screen starts while it closes, before the services are stopped.
        host.run();
        // the process ends: the current track comes back from the saved playlist file
        host.stop();
        Audio458355_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(application);

        activity = open();

        RecyclerView list = layout(activity, height);
        // Child 0 is then position 1 and child 1 is position 2, the Night row tapped before
        // closing, which must still be the current and activated row.
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertFalse(list.getChildAt(0).isActivated());
        assertTrue(list.getChildAt(1).isActivated());
    }

    @Test
    public void theTrackInfoDialogSurvivesAConfigurationChange() throws Exception {
        ActivityController<Audio458355> controller = start();
        Audio458355 activity = controller.get();
        // Group 6 is the screen's entry that opens the track info dialog.
        activity.onContextItemSelected(Rows.item(Rows.contextMenu(activity, 0), 6));
        host.run();
        assertEquals("Morning", infoText(R.id.title_text));

        controller.recreate();
        // the system shows the saved dialog again (Robolectric's showDialog keeps no saved state)
        controller.get().showDialog(2);
        host.run();

        // recreate must have built a new activity, or the dialog check below would prove nothing.
        assertNotSame(activity, controller.get());
        assertEquals("Morning", infoText(R.id.title_text));
        assertEquals("A short rising tone.", infoText(R.id.description_text));
    }
}
