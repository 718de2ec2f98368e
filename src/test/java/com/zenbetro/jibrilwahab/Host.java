/*
 * Stands in for the system side of services under Robolectric. The constructor creates each
 * service once and registers its binder for the exact intents the screens bind with. run()
 * repeatedly idles the main looper and hands pending started-service intents to onStartCommand of
 * the matching instance. Services live in one map per class, so bind, start and the tests'
 * service() calls all reach the same object; tests create a new Host in setUp and call run() after
 * anything that may start a service or post work.
 */
package com.zenbetro.jibrilwahab;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the part of the Android system that Robolectric leaves to the test. It binds the
 * app's services to the intents the screens bind with, and delivers started-service intents
 * (startService, startForegroundService, PendingIntent.send) to one running instance per class.
 * Each test class runs in a fresh JVM (see the pom), so static state does not cross classes.
 */
final class Host {

    private final Application application;
    private final ShadowApplication shadow;
    /**
     * One instance per service class, shared by bind, deliver and the tests.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Intents already delivered, compared by identity, so the same intent object reported twice is
     * handled once.
     */
    private final Map<Intent, Boolean> delivered = new IdentityHashMap<>();
    /**
     * Increments before each delivery, so the first start id is 1.
     */
    private int startId;

    Host(Application application) {
        this.application = application;
        shadow = shadowOf(application);
        // The support library keeps one broadcast manager per process; each test's application
        // gets its own, as a new process would.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The host's media player knows no files: every data source lasts three minutes and is
        // prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Each binder is registered for an intent equal to this one; a bind with another action
        // would not find it.
        bind(AudioService.class, "com.zenbetro.jibrilwahab.audio.action.START");
        bind(AudioService.class, "com.zenbetro.jibrilwahab.audio.action.PLAY");
        bind(AudioCacheService.class, null);
    }

    private void bind(Class<? extends Service> type, String action) {
        Service service = service(type);
        Intent intent = new Intent(action, null, application, type);
        // onBind is called once here, and the returned binder answers every later bind with that
        // intent.
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, type), service.onBind(intent));
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and delivers started-service intents until both are quiet for the given
     * time, so that work on the services' own threads can answer.
     */
    void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Bounded by wall-clock time, not the looper clock, because downloads and players answer
        // from real threads; the 20 ms sleep yields to them between rounds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                deliver(intent);
                // Idles after each delivery so main-thread work a command posts runs before the
                // next intent.
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
        // A last idle handles what arrived during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric lists bound intents among the started ones too: the screens' bind intents (START
     * for the playback service, no action for the cache service) and an intent both started and
     * bound are not delivered again.
     */
    private void deliver(Intent intent) {
        String action = intent.getAction();
        String type = intent.getComponent().getClassName();
        boolean bindOnly = type.equals(AudioService.class.getName())
                ? "com.zenbetro.jibrilwahab.audio.action.START".equals(action)
                : type.equals(AudioCacheService.class.getName()) && action == null;
        // put returns the previous value, so a non-null result means this exact intent was already
        // delivered.
        if (bindOnly || delivered.put(intent, Boolean.TRUE) != null) {
            return;
        }
        try {
            // Flags are 0 and the start id fresh; a class that cannot be loaded fails the test as
            // an AssertionError.
            service(Class.forName(type).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
