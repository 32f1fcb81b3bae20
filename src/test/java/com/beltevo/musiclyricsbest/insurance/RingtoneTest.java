/*
 * Checks that the screen's row-menu entries make a track the default ringtone, notification or
 * alarm sound through SetRingtoneService. This includes the write-settings and storage-permission
 * steps asked for first, and the cases that are refused. A content provider on the media authority
 * answers the inserts the set makes. The service's local broadcasts are collected in order. A
 * success is judged by the broadcast, RingtoneManager's default, the system setting and the track
 * copied into the public folder for that type.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application application;
    private ServiceHost host;
    /**
     * Every ringtone-set or error broadcast, in order of arrival; tests take from either end.
     */
    private final List<Intent> results = new ArrayList<>();

    /** The device's media store, as far as the service and RingtoneManager use it. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * Each insert returns the given URI with id 7 appended, which gives the service a content
         * URI to make the default; queries return null.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Audio458355_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(application);
        // Registering under the "media" authority routes media store URIs to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent's categories must all appear in the filter, so the default category lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** "Modify system settings" (an app op) and the storage permission. */
    private void allow(boolean canWrite, boolean storage) {
        AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), application.getOpPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(application).grantPermissions(STORAGE);
        } else {
            shadowOf(application).denyPermissions(STORAGE);
        }
    }

    private Audio458355 open(boolean canWrite, boolean storage) throws Exception {
        allow(canWrite, storage);
        Audio458355 screen = Robolectric.buildActivity(Audio458355.class).setup().get();
        host.run();
        return screen;
    }

    /** Picks the group's entry in the row's context menu. */
    private void select(Audio458355 activity, int index, int group) throws Exception {
        // The screen must report the item as handled.
        assertTrue(activity.onContextItemSelected(Rows.item(Rows.contextMenu(activity, index), group)));
        host.run();
    }

    /** OK in the confirm dialog (handled on the main looper). */
    private void ok() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /** The system's permission screen answers the last request. */
    private void answer(Audio458355 activity, boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Granting first makes later permission checks agree with the answer given.
            shadowOf(application).grantPermissions(STORAGE);
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? 0 : -1});
        // The result goes through the activity's permission-request result channel, as the
        // system's screen would deliver it.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        host.run();
    }

    private void assertSoundSet(int type, String folder, String setting) {
        // Takes the newest broadcast, so each call checks what the last action sent.
        Intent set = results.remove(results.size() - 1);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, set.getAction());
        assertEquals(type, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        String uri = set.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI);
        // The sent URI must be the default for the type and also stored in the matching system
        // setting, and the track must have been copied as morning.wav into that type's public
        // folder.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(application, type).toString());
        assertEquals(uri, Settings.System.getString(application.getContentResolver(), setting));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(folder), "morning.wav").isFile());
    }

    @Test
    public void eachRowMenuEntryMakesTheTrackThatDefaultSound() throws Exception {
        Audio458355 activity = open(true, true);

        // On row 0, groups 1, 2 and 3 set the ringtone, notification and alarm sound in turn.
        select(activity, 0, 1);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, Settings.System.RINGTONE);
        select(activity, 0, 2);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, Settings.System.NOTIFICATION_SOUND);
        select(activity, 0, 3);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT);
    }

    @Test
    public void theStoragePermissionIsAskedAndADenialSetsNothing() throws Exception {
        Audio458355 activity = open(true, false);

        // Without storage, the entry asks for the permission, and a denial sends no broadcast.
        select(activity, 0, 2);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, false);
        assertTrue(results.isEmpty());

        // with the rationale, the dialog's OK asks again, and a grant sets the sound
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(activity, 0, 3);
        ok();
        answer(activity, true);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, Settings.System.ALARM_ALERT);
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedFirst() throws Exception {
        Audio458355 activity = open(false, true);

        // Without the write-settings op, OK in the dialog opens the system's write-settings screen
        // for this package, with request code 50.
        select(activity, 0, 1);
        ok();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals("package:" + application.getPackageName(), started.intent.getDataString());

        // Once the op is allowed, the returned result leads the screen on to set the ringtone it
        // was asked for.
        allow(true, true);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        host.run();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, Settings.System.RINGTONE);
    }

    @Test
    public void liveStreamsMissingStorageAndUndownloadedTracksAreRefused() throws Exception {
        Audio458355 activity = open(true, true);

        // Row 3, the live stream, is refused at once with a toast.
        select(activity, 3, 3);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // Row 2's track has no file to copy, so the service answers with an error broadcast.
        select(activity, 2, 2);
        Intent error = results.remove(0);
        assertEquals(SetRingtoneService.ACTION_ERROR, error.getAction());
        assertEquals(application.getString(R.string.ringtone_error_no_file), error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));

        // With external storage unmounted, the screen refuses with a toast and no broadcast
        // arrives.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(activity, 0, 1);
        assertEquals("Unable to set the ringtone: no external storage.", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }
}
