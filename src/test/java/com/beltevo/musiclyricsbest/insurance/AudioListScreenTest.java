package com.beltevo.musiclyricsbest.insurance;

import android.app.Application;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioListScreenTest {
    private Application application;
    private ServiceHost host;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Audio458355_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(application);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Audio458355 open() throws Exception {
        ActivityController<Audio458355> controller = Robolectric.buildActivity(Audio458355.class).setup();
        host.run();
        return controller.get();
    }

    private static String text(Audio458355 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(Audio458355 activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    @Test
    public void opensTheListFromTheArraysThroughThePlaylistManager() throws Exception {
        Audio458355 activity = open();

        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        TextView title = row(activity, 2).findViewById(R.id.track_row_title);
        assertEquals("Night", title.getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio458355_PlaylistManager.getStatus(activity));
        assertTrue(new File(application.getFilesDir(), "Audio458355_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        Audio458355 activity = open();

        row(activity, 1).performClick();
        host.run();

        AudioService service = host.get(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening", text(activity, R.id.track_title));
        assertEquals("0:01", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }
}
