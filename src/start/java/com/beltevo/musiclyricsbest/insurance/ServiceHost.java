/*
 * Stands in for the system's service handling, so tests and StartApp can drive the screen with
 * real service code. The constructor sets up the shadows and then creates AudioService and
 * AudioCacheService and registers their binders, so it must run before the activity binds. After
 * each step that may start a service, run() is called until the work settles; stop() ends it all
 * as a process death would. The running map is shared by get, run and stop, so a test's get
 * returns the same instance the screen talks to.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part under Robolectric, which records startService and bindService but runs no
 * service: it creates the services the screen binds and hands their binders over, delivers each
 * started intent to its service, runs the IntentServices' queues and AsyncTasks, and stops a
 * service that stopped itself. Its external storage is mounted, and its media decoder knows every
 * source as a clip of TRACK_MILLIS.
 */
public class ServiceHost {
    /**
     * The decoder reports every source as this long, so a full track reads as 1500 / 1000 = 1
     * second, shown as "0:01".
     */
    public static final int TRACK_MILLIS = 1500;

    private final Application application;
    /**
     * Holds at most one instance per service class. Insertion order fixes the order in which stop
     * destroys services and in which run drains IntentServices.
     */
    private final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private final List<Intent> bindOnly = new ArrayList<>();
    /**
     * Shared by all services and never reset, so each onStartCommand gets a higher id than the one
     * before.
     */
    private int startId;

    public ServiceHost(Application application) {
        this.application = application;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Runs each AsyncTask's work on the calling thread, so its result is ready before execute
        // returns and before run checks for more work.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        AudioService audioService = get(AudioService.class);
        bindOnly.add(bindable(new Intent("com.beltevo.musiclyricsbest.insurance.audio.action.START", null, application, AudioService.class), audioService));
        // This intent is made bindable but left out of bindOnly, so a start with the play action
        // is still delivered. The bind that follows it is dropped by isBind's previous check.
        bindable(new Intent(audioService.getPlayAction(), null, application, AudioService.class), audioService);
        bindOnly.add(bindable(new Intent(application, AudioCacheService.class), get(AudioCacheService.class)));
    }

    /**
     * A bindService with an intent like this one connects to the service's binder.
     */
    private Intent bindable(Intent intent, Service service) {
        // onBind is called once here, and that binder is handed to every later bind whose intent
        // matches this one.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    /**
     * Robolectric lists a bound intent among the started ones: those used only to bind, and the
     * bind that follows a start with the same intent, are not starts.
     */
    private boolean isBind(Intent intent, Intent previous) {
        for (Intent bind : bindOnly) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        // This is an identity check: only the very Intent object delivered just before counts as
        // the bind that follows a start.
        return intent == previous;
    }

    /**
     * The running instance of a service, created when it is not running.
     */
    public <T extends Service> T get(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            // create() runs the service's onCreate before the instance is stored.
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Destroys every running service and drops the app's broadcast receivers, as when the app's
     * process ends.
     */
    public void stop() {
        for (Service service : running.values()) {
            service.onDestroy();
        }
        running.clear();
        // Clearing the singleton gives the next getInstance a fresh manager with no receivers. Any
        // receiver a test wants to unregister must be removed before this.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Delivers the started intents and runs the work they bring, until nothing is left to do.
     */
    public void run() throws ClassNotFoundException {
        // The outer loop repeats while a pass delivered at least one start, since handling a start
        // or draining a queue can post more work. It ends after a pass that delivers nothing.
        boolean busy = true;
        while (busy) {
            // Posted main-thread work, such as broadcasts and activity callbacks, runs first,
            // because it may start services.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            Intent previous = null;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                if (isBind(intent, previous)) {
                    continue;
                }
                previous = intent;
                // The service class is resolved from the intent's component name, and get creates
                // it if it is not running.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                get(type).onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            // The values are copied to an array because the loop may remove services from running.
            for (Service service : running.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    // Each IntentService handles its intents on its own worker looper, and idling
                    // that looper runs every queued onHandleIntent.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                    // A service that called stopSelf is destroyed and dropped, so the next start
                    // creates a new instance, as the system would.
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        running.remove(service.getClass());
                    }
                }
            }
        }
    }
}
