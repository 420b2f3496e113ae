package com.renravia.quantiamd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renravia.network.CacheManager;
import com.renravia.network.ConnectivityListener;
import com.renravia.network.DownloadManager;
import com.renravia.quantiamd.login.ConnectionSettings;
import com.renravia.quantiamd.login.RecentActivityTracker;
import com.renravia.stubserver.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;

/**
 * What the tests share: the server stand-in with the app's settings pointed at it, waiting for
 * background work, and the app's process-wide state, which outlives a test inside Robolectric's
 * sandbox, put back as a new process has it.
 */
public final class TestApp {
    private TestApp() {
    }

    /** A test class with the server stand-in running for each test, and the app's state reset after. */
    public abstract static class WithServer {
        protected StubServer server;

        @org.junit.Before
        public void startServerFirst() throws Exception {
            server = startServer();
        }

        @org.junit.After
        public void resetAndStopServerLast() throws Exception {
            reset();
            server.stop();
        }
    }

    public static StubServer startServer() throws Exception {
        reset();
        StubServer server = StubServer.start(0, 0, new File("stubs/server/content"));
        StartApp.pointAt(server);
        return server;
    }

    /** Runs the main looper until done is true; fails after 20 seconds. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the app has no download running. */
    public static void waitForDownloads() throws Exception {
        final java.util.List<?> active = (java.util.List<?>) get(DownloadManager.class, "activeDownloads");
        waitFor(() -> active.isEmpty());
    }

    @SuppressWarnings("unchecked")
    public static void reset() throws Exception {
        // A listener from an earlier test's app is not registered in this one: closing must not unregister it.
        set(ConnectivityListener.class, "singletonListener", null);
        for (Context context : new ArrayList<Context>((Set<Context>) get(DownloadManager.class, "contexts"))) {
            DownloadManager.unneeded(context);
        }
        set(ConnectionSettings.class, "context", null);
        Object settings = get(ConnectionSettings.class, "settings");
        if (settings != null) { // its 10 s activity-key check would act on the next test's settings
            Field timer = ConnectionSettings.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((Timer) timer.get(settings)).cancel();
        }
        set(ConnectionSettings.class, "settings", null);
        set(RecentActivityTracker.class, "sharedTracker", null);
        set(ConnectionSettings.class, "_dpi", null);
        set(ConnectionSettings.class, "_dpiOverride", -1);
        set(CacheManager.class, "pathForCache", null);
        set(CacheManager.class, "lastWebView", null);
        ((java.util.List<?>) get(DownloadManager.class, "failedDownloads")).clear();
    }

    static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
