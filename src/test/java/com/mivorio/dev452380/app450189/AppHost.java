/*
 * Plays the device around the app's real services under Robolectric. The constructor fakes media
 * durations and the media store, creates AudioCacheService and AudioService, and registers their
 * binders so the app's bindService reaches them. service() keeps one controller per class, so
 * binds, starts and the tests all share the same instance. pump delivers the service starts the
 * app queued to those instances and idles the main looper until a condition holds. serve() starts
 * the StandInServer once the fixed port is free.
 */
package com.mivorio.dev452380.app450189;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubs.StandInServer;

/**
 * Plays the device's part for the app under Robolectric: every media source prepares, the media store
 * takes rows, the app's bound services are its real ones, the services it starts are run, and the main
 * looper turns.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    /** The last row added to the host's media store. */
    ContentValues mediaRow;
    /**
     * One created service per class name, so a started service and a bound one are the same
     * object.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The bind intents, kept so pump can tell bind entries apart from real starts.
     */
    private final List<Intent> binds = new ArrayList<>();

    AppHost() {
        // Every source reports a duration of 65000 ms, which the screens show as "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return mediaRow.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
            // Each insert replaces the kept row and answers with id 1 under the given URI; getType
            // reads the MIME type of that last row.
            @Override public Uri insert(Uri u, ContentValues v) { mediaRow = v; return ContentUris.withAppendedId(u, 1); }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        bind(AudioService.class, new Intent("com.mivorio.dev452380.app450189.audio.action.START", null, app, AudioService.class));
    }

    /** The stand-in server on the app's fixed port; waits while another run holds the port. */
    static StandInServer serve() throws Exception {
        for (int i = 0; ; i++) {
            try {
                // On a busy port it retries every 200 ms and throws the BindException after 901
                // failed retries, about three minutes.
                return StandInServer.start(18089, new File("stubs/media"));
            } catch (BindException e) {
                if (i > 900) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** The running instance of one of the app's services, created on first use. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type.getName(), service);
        }
        return type.cast(service.get());
    }

    private void bind(Class<? extends Service> type, Intent intent) {
        // The service's own onBind supplies the binder, which Robolectric then returns for any
        // bindService with an equal intent.
        IBinder binder = service(type).onBind(intent);
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
    }

    /** Runs the services the app starts, the main looper and background work until done, for 10 s at most. */
    void pump(BooleanSupplier done) {
        pump(done, 10000);
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The same for a while, or until done. */
    void pump(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each started intent is consumed here and delivered with start id 1 to the instance
            // held in services; a class not yet created is created first.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (binds.stream().anyMatch(intent::filterEquals)) {
                    continue; // Robolectric lists binds among started services
                }
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Runs the main-looper tasks posted so far, such as AsyncTask results and other
            // main-thread callbacks.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end && sleep());
    }

    /**
     * Always returns true so it can sit last in the loop condition, pausing 10 ms between rounds
     * so background threads can progress.
     */
    private static boolean sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return true;
    }
}
