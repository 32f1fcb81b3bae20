/*
 * Runs the app once as a device would and prints the visible state, as a quick smoke run rather
 * than a test with assertions. It finds the launcher activity through the package manager, builds
 * it through create, start and resume, and lets ServiceHost deliver whatever the screen started.
 * It then lays out the list off screen and prints each row's visible text.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: launches the manifest's launcher activity as a device would,
 * with ServiceHost doing the system's part, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry, so the activity that starts is the
        // one a device's launcher would open.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ServiceHost host = new ServiceHost(application);
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume. Services started during
        // these steps are only recorded until host.run() below delivers them.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        host.run();
        show(activity);
    }

    static void show(Activity activity) {
        // The cast requires the launcher activity to be an AppCompatActivity.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Now playing: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // No window draws the list, so it is measured and laid out at a 1080 × 1920 screen size by
        // hand. Without this, getChildCount would return 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder line = new StringBuilder("Row " + (i + 1) + ":");
            for (int j = 0; j < row.getChildCount(); j++) {
                // Only visible TextViews are printed, so a hidden description or status label adds
                // nothing to the line.
                if (row.getChildAt(j) instanceof TextView && row.getChildAt(j).getVisibility() == View.VISIBLE) {
                    line.append(" | ").append(((TextView) row.getChildAt(j)).getText());
                }
            }
            System.out.println(line);
        }
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
