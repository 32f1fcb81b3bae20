/*
 * Drives playback from the Audio458355 screen end to end. Each test taps rows, clicks controls,
 * picks context-menu entries or lets time pass. It then checks the AudioService's state and
 * position against the title, time labels, seek bar and play/pause buttons the screen shows. Every
 * action goes through a helper that then calls host.run(), so the checks that follow see what the
 * screen and the service settle into. The service's MediaPlayer is read by reflection, which tells
 * whether a resume kept the same player or a track change made a new one.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.Application;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the screen: the service as the screen starts and binds it, its broadcasts
 * shown by the screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The shadow player is told to fail on this data source. It must therefore equal what the
     * service hands the player for the third row, Night.
     */
    private static final String NIGHT = "http://127.0.0.1:8000/files/night.wav";

    private Application application;
    private ServiceHost host;
    private ActivityController<Audio458355> controller;
    private Audio458355 activity;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // The manager's current playlist is static and outlives a test, so it is cleared before
        // the screen is built and nothing from an earlier test carries over.
        Audio458355_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(application);
        // setup() takes the screen through create, start and resume; host.run() afterwards lets
        // the service the screen starts and binds come up.
        controller = Robolectric.buildActivity(Audio458355.class).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so no hosted service outlives it.
        host.stop();
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    private MediaPlayer player() {
        // Read by reflection from the service's mediaPlayer field. assertStopped expects it to be
        // null, and tests compare it by identity to see whether a player was reused or replaced.
        return ReflectionHelpers.getField(service(), "mediaPlayer");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private View row(int index) {
        return Rows.row(activity, index);
    }

    private void tap(View view) throws Exception {
        view.performClick();
        host.run();
    }

    private void click(int id) throws Exception {
        activity.onClick(activity.findViewById(id));
        host.run();
    }

    private void elapse(long millis) throws Exception {
        // Moves the main looper's clock forward and runs whatever falls due in that time, such as
        // the position updates and the paused-time blink the tests check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /**
     * Picks the entry of the given group from the row's real context menu and selects it.
     */
    private void contextItem(int index, int group) throws Exception {
        MenuItem item = Rows.item(Rows.contextMenu(activity, index), group);
        // The item's id must be the row index, which proves the menu was built for the row asked
        // for.
        assertEquals(index, item.getItemId());
        activity.onContextItemSelected(item);
        host.run();
    }

    /**
     * Positions within the few milliseconds of view frames that each idle of the looper adds.
     */
    private void assertPosition(int expected) {
        // The 100 ms tolerance absorbs that drift, so an expected 1000 passes for anything from
        // 900 to 1100.
        assertEquals(expected, service().getPosition(), 100);
    }

    private void assertPlaying(String title, boolean playing) {
        // Playing shows pause and hides play, paused is the reverse, and the title must match in
        // both.
        assertEquals(playing ? AudioService.State.Playing : AudioService.State.Paused, service().getState());
        assertEquals(title, text(R.id.track_title));
        assertEquals(playing ? View.VISIBLE : View.GONE, visibility(R.id.pause));
        assertEquals(playing ? View.GONE : View.VISIBLE, visibility(R.id.play));
    }

    private void assertStopped(String title) {
        assertEquals(AudioService.State.Stopped, service().getState());
        // Stopped means the service has let go of its player altogether, not merely paused it.
        assertNull(player());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowPauseResumeAndSeek() throws Exception {
        tap(row(0));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertPlaying("Morning", true);
        // The total time shows the track length in m:ss, and the seek bar's range is that length
        // in milliseconds.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(ServiceHost.TRACK_MILLIS, bar.getMax());

        elapse(1000);
        assertEquals("0:01", text(R.id.time_current));
        // After one second of playing, both the current-time label and the bar's progress have
        // followed the service.
        assertEquals(1000, bar.getProgress(), 100);

        // A drag seeks the service; only the user's changes do.
        int before = service().getPosition();
        // With fromUser false the change is treated as programmatic and must leave the position
        // alone. The call with true then seeks to 200 ms, which still reads as 0:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 200, false);
        assertEquals(before, service().getPosition());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 200, true);
        host.run();
        assertPosition(200);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(200, bar.getProgress());

        MediaPlayer player = player();
        click(R.id.pause);
        assertPlaying("Morning", false);
        int paused = service().getPosition();
        // While paused, the current time blinks: each 500 ms step flips it between invisible and
        // visible, and the position stays where the pause left it.
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        assertEquals(paused, service().getPosition());

        click(R.id.play);
        assertPlaying("Morning", true);
        // Resuming keeps the same player, shows the time steadily again and continues from the
        // paused position, so 500 ms later it reads paused + 500.
        assertSame(player, player());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        elapse(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertPosition(paused + 500);
    }

    @Test
    public void leavingThePausedScreenEndsTheBlinkAndTheBindingAndComingBackBindsAndBlinksAgain() throws Exception {
        tap(row(0));
        click(R.id.pause);
        // The service went away once while bound: the binding is still the screen's to release.
        ServiceConnection connection = ReflectionHelpers.getField(activity, "playerConnection");
        // The disconnect is called by hand, as the system would call it.
        connection.onServiceDisconnected(null);

        // Pausing and stopping the screen ends the blink, leaving the time visible. It also
        // unbinds the very connection that just saw the disconnect.
        controller.pause().stop();
        elapse(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertTrue(shadowOf(application).getUnboundServiceConnections().contains(connection));

        // Starting and resuming again binds once more, and the next half second hiding the time
        // shows the blink is back.
        controller.start().resume();
        host.run();
        elapse(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveTheServiceWhilePlayingAndTheListOtherwise() throws Exception {
        tap(row(0));
        // While the service plays, next and previous move it. Morning goes to Evening and back,
        // and previous from Morning, the first row, wraps to Live Radio, the last.
        click(R.id.next);
        assertPlaying("Evening", true);
        click(R.id.prev);
        assertPlaying("Morning", true);
        click(R.id.prev);
        assertPlaying("Live Radio", true);

        // The service plays another screen's playlist: next and previous move this list only,
        // and play then starts the track they chose.
        contextItem(3, 17);
        Playlist other = new Playlist();
        other.id = "other";
        service().setPlaylist(other);
        Playlist own = ReflectionHelpers.getField(activity, "playlist");
        // From index 3, three nexts wrap to 0, 1 and 2, and one previous lands on 1, Evening.
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(1, own.getCurrentIndex());
        assertSame(other, service().getPlaylist());
        assertEquals(AudioService.State.Stopped, service().getState());
        // Play then starts the track the list points at, not the foreign playlist's.
        click(R.id.play);
        assertPlaying("Evening", true);
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() throws Exception {
        // OFF: the next track, and stop after the last.
        tap(row(2));
        assertPlaying("Night", true);
        // One track length ends the current track. Night moves on to Live Radio, and after the
        // last row playback stops with the no-track title and the time back at 0:00.
        elapse(ServiceHost.TRACK_MILLIS);
        assertPlaying("Live Radio", true);
        elapse(ServiceHost.TRACK_MILLIS);
        assertStopped(activity.getString(R.string.no_track));
        assertEquals("0:00", text(R.id.time_current));

        // ONE_TRACK: the same track again, from its start.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        tap(row(3));
        MediaPlayer first = player();
        elapse(ServiceHost.TRACK_MILLIS);
        assertPlaying("Live Radio", true);
        // Repeating builds a new player for the same track, starting from 0.
        assertNotSame(first, player());
        assertPosition(0);

        // ALL_TRACKS: past the last track the list starts again.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // Live Radio is the last row, so its end wraps the list back to Morning.
        elapse(ServiceHost.TRACK_MILLIS);
        assertPlaying("Morning", true);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        // The shadow player throws when given this data source, so tapping the Night row fails
        // before playing and the error becomes the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(NIGHT), new IOException("gone"));
        tap(row(2));
        assertStopped("Unable to play Night");

        // A player that fails while playing.
        tap(row(0));
        assertPlaying("Morning", true);
        // Fires the player's error listener as if it had failed in the middle of the track.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.run();
        assertStopped("Unable to play Morning");
    }

    @Test
    public void rowContextMenuPlaysPausesResumesRewindsAndStops() throws Exception {
        // Group 14 on row 1 starts Evening.
        contextItem(1, 14);
        assertPlaying("Evening", true);
        MediaPlayer player = player();

        // Pause, stop and rewind apply only to the current track's row.
        contextItem(0, 16);
        // These entries are aimed at row 0, which isn't playing, so Evening plays on and a second
        // of elapse reaches 1000 ms.
        contextItem(0, 17);
        elapse(1000);
        contextItem(0, 18);
        assertPlaying("Evening", true);
        assertPosition(1000);

        // On the current row, group 16 pauses; group 15 then resumes the same player from the
        // paused position.
        contextItem(1, 16);
        assertPlaying("Evening", false);
        int paused = service().getPosition();
        contextItem(1, 15);
        assertPlaying("Evening", true);
        assertSame(player, player());
        assertPosition(paused);

        // Group 18 rewinds to 0, and the time label and seek bar follow at once.
        contextItem(1, 18);
        assertPosition(0);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());

        // Group 17 stops playback and releases the player.
        contextItem(1, 17);
        assertStopped(activity.getString(R.string.no_track));
    }
}
