package com.pelvitia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's part of running the app under Robolectric, which records service starts and binds
 * but runs no service: it creates the bound services and registers their binders, hands each
 * recorded start to its service (one instance a class, which goes when it stops itself and is
 * not bound), runs AsyncTasks on background threads and idles the loopers until the app has
 * nothing left to do. Its external storage is mounted; its media player knows every source as a
 * track of TRACK_MILLIS, and an asset's file descriptor is known by its offset in the package
 * ("asset@OFFSET").
 */
public final class Device {
    /**
     * In milliseconds.
     */
    public static final int TRACK_MILLIS = 2000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Class<?>> bound = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger runningTasks = new AtomicInteger();
    private int startId;

    public Device() {
        // A new process: Robolectric keeps static fields from one run to the next in one JVM
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "audioCacheMaps");
        clearStatic(Audio101601_PlaylistManager.class, "currentPlaylist");
        // AsyncTasks run on real threads and are counted, so idle() can wait until every one has
        // finished.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> {
            runningTasks.incrementAndGet();
            executor.execute(() -> {
                try {
                    runnable.run();
                } finally {
                    // The count goes down in finally, so a task that throws does not keep idle()
                    // waiting for ever.
                    runningTasks.decrementAndGet();
                }
            });
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The cache service first: the player binds it when it is created. The cache service is
        // bound by its plain intent; every other bind reaches the player, whatever its action.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                bind(AudioCacheService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                bind(AudioService.class));
    }

    private IBinder bind(Class<? extends Service> serviceClass) {
        // Recorded before the service exists, so idle() skips the start a bind records and never
        // destroys a bound service.
        bound.add(serviceClass);
        return service(serviceClass).onBind(new Intent(app, serviceClass));
    }

    /** The running instance of a service, created when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // Built through Robolectric with create(), so onCreate has run before onBind or
        // onStartCommand.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    /** Runs what the app has started, until nothing is left to run. */
    public void idle() {
        boolean busy = true;
        // At most 200 passes, so an app that keeps posting work cannot hold the run for ever.
        for (int pass = 0; busy && pass < 200; pass++) {
            busy = false;
            // Every recorded intent makes the pass busy, even one that is skipped.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // Robolectric records a bind as a start too; a bind's plain intent starts nothing
                if (intent.getAction() != null || !bound.contains(serviceClass(intent))) {
                    start(intent);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                // Loopers whose threads have ended are skipped.
                if (looper.getThread().isAlive() && !shadow.isIdle()) {
                    shadow.idle();
                    busy = true;
                }
            }
            // Polled every 5 ms; work the tasks post to a looper is run in the next pass.
            while (runningTasks.get() > 0) {
                busy = true;
                sleep(5);
            }
            // A service that stopped itself and is not bound is destroyed and forgotten, so a
            // later start makes a new one.
            services.entrySet().removeIf(entry -> {
                boolean gone = !bound.contains(entry.getKey()) && shadowOf(entry.getValue()).isStoppedBySelf();
                if (gone) {
                    entry.getValue().onDestroy();
                }
                return gone;
            });
        }
    }

    /** Lets time pass on the main looper, the way a track plays, running the app as it goes. */
    public void play(long millis) {
        // Time moves in 100 ms slices with idle() after each, and a part slice counts as whole:
        // 250 runs three slices, 300 ms.
        for (long step = 0; step < millis; step += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The intent must name its component; one without a component throws
            // NullPointerException.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void start(Intent intent) {
        // startId grows by one with each start handed over.
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // set with a null object works only on a static field.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so code further up can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
