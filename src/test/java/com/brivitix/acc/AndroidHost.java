package com.brivitix.acc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: it creates each service the app starts or
 * binds (one instance a class), hands it the start intents, runs the main looper while the
 * services' threads work, and records the local broadcasts.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One instance per class, so every start intent for a service reaches the same object, as it
     * does on a device.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AndroidHost(String... actions) {
        // LocalBroadcastManager is a process-wide singleton, and each test runs in a new application.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field appContext = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            appContext.setAccessible(true);
            // Cleared only when the singleton is bound to an earlier application, so this test's
            // services and receiver share one manager.
            if (instance.get(null) != null && appContext.get(instance.get(null)) != app) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing field makes the test fail at once rather than run with a stale manager.
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        // Needed because FileDownloader adds CATEGORY_DEFAULT to every broadcast, and a filter
        // matches only intents whose categories it lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The running instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // Built through Robolectric, so onCreate runs before any start intent arrives.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            ShadowApplication shadow = shadowOf(app);
            // Registered so that a bindService call from the app connects to this same instance's
            // binder.
            shadow.setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        }
        return (T) service;
    }

    /**
     * Starts the launcher activity that the manifest names, as Android would, with the service it
     * binds ready to be bound.
     */
    Activity launch() {
        // The service exists before the activity starts, so a bind made during setup finds it.
        service(AudioCacheService.class);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The lookup uses the manifest's launcher entry. Without one, this is null and the next
        // line throws.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        try {
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, main).setup().get();
            pump();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main looper and hands the started services their intents. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each queued start is handed to its service, and then the looper runs again for anything
        // that start posted or started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                // startId rises across all services: 1, 2, 3 and so on.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds, failing after ten seconds. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked after each pump, so results posted from other threads are
        // already handled.
        for (pump(); !condition.getAsBoolean(); pump()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short sleep lets background threads make progress between pumps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first broadcast recorded with this action, or null. */
    Intent broadcast(String action) {
        // Earliest first, so for a repeated action the first broadcast is returned.
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Pumps until a broadcast with this action is recorded, and returns it. */
    Intent await(String action) {
        // A matching broadcast recorded before the call satisfies it at once.
        runUntil(() -> broadcast(action) != null);
        return broadcast(action);
    }
}
