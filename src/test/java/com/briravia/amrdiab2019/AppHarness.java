/*
 * Drives the app under Robolectric, where startService only records the intent. runStartedServices
 * builds each requested service once, keeps it in services by class name, and feeds it every later
 * intent. await repeatedly idles the main looper, which delivers queued broadcasts into received,
 * and starts any requested services until a condition holds. all and got then search that list.
 */
package com.briravia.amrdiab2019;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would under Robolectric: the services that the code starts run, one
 * instance per class, and the app's AudioCache broadcasts are collected as a client gets them.
 */
class AppHarness {

    /**
     * Prefixes the app uses; tests build action and extra names by appending to these.
     */
    static final String ACTION = "com.briravia.amrdiab2019.AudioCache.action.";
    static final String BROADCAST = "com.briravia.amrdiab2019.AudioCache.broadcast.";
    static final String EXTRA = "com.briravia.amrdiab2019.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter for all services, increased before each onStartCommand.
     */
    private int startId;

    AppHarness() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + action);
        }
        // The app's replies add CATEGORY_DEFAULT, and a filter must list every category an intent
        // carries in order to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Launches MainActivity and waits until AudioCacheService has loaded its default cache. */
    AudioCacheService startApp() {
        // setup takes the activity through create, start and resume, so its onCreate sends
        // LOAD_CACHE; await then starts the service and lets its load reply arrive.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> got("LOADED", "com.briravia.amrdiab2019_cache.dat"));
        return service();
    }

    AudioCacheService service() {
        // Throws NullPointerException if AudioCacheService has not been started yet.
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** Sends an intent to AudioCacheService, as a client of the app does. */
    void send(String action, String... extras) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(ACTION + action);
        // Extras come as name and value pairs: send("LOAD_CACHE", "FILENAME", "mine.dat") puts
        // mine.dat under the FILENAME extra. An odd count throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        app.startService(intent);
    }

    void destroyService() {
        // Removing the controller makes the next intent for the class build a fresh instance.
        services.remove(AudioCacheService.class.getName()).destroy();
    }

    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        // Pops intents in the order they were started, including ones started while this loop
        // runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // create runs onCreate once, before the first onStartCommand.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.getAsBoolean()) {
                // Fails after ten seconds of polling. The condition is checked before anything
                // runs, so one that is already met returns at once.
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                runStartedServices();
                // Pauses between passes so that work on other threads can progress.
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's broadcasts of this action whose FROM_URI, FILENAME or FILE extra is value. */
    List<Intent> all(String action, String value) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            // A null value matches every broadcast of the action.
            if (intent.getAction().equals(BROADCAST + action) && (value == null
                    || value.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    || value.equals(intent.getStringExtra(EXTRA + "FILENAME"))
                    || value.equals(intent.getStringExtra(EXTRA + "FILE")))) {
                found.add(intent);
            }
        }
        return found;
    }

    boolean got(String action, String value) {
        return !all(action, value).isEmpty();
    }
}
