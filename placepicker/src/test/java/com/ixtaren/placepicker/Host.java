/*
 * Plays the app's side for the tests and the example. startServer launches the server script in a
 * child JVM at most once per process and reads the URL it prints on its first line. It then points
 * placepicker.api.url at that URL, and a daemon thread copies every later line into serverOutput.
 * ApiConfig reads that property only when constructed, which is why the example calls startServer
 * before setUpSdk. putFix, waitUntil and laidOut feed the device fix, drive the main looper and
 * force layout under Robolectric.
 */
package com.ixtaren.placepicker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app's part for the tests and the example: starts the stand-in server of stubs/
 * (once), sets PlacePickerSdk up as an app does, and puts a fix on the device.
 */
final class Host {
    /** What the stand-in server printed after its first line: one line for each accepted select. */
    static final BlockingQueue<String> serverOutput = new LinkedBlockingQueue<>();
    /** Each URL the app's ImageLoader was handed. */
    static final List<String> imageUrls = new ArrayList<>();
    /**
     * The consumer secret setUpSdk passes, kept here so tests can use the same value.
     */
    static final String SECRET = "consumer-secret";

    /**
     * Null until the first launch; startServer is synchronized, so two callers can't both launch.
     */
    private static String serverUrl;

    static synchronized void startServer() throws IOException {
        // Later calls skip the launch but still reset the property, undoing pointAtStoppedServer.
        if (serverUrl == null) {
            // Runs the source file directly with this JVM's java. The paths are relative, so the
            // working directory must be the module folder. Merging stderr makes error output flow
            // through the same reader.
            final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "../stubs/PlacesServer.java", "0", "../stubs").redirectErrorStream(true).start();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            // Blocks until the child prints its first line. Everything from the first "http" on is
            // kept, so a line like "serving http…" yields just the URL.
            String first = reader.readLine();
            serverUrl = first.substring(first.indexOf("http"));
            // Draining the output keeps the child from blocking on a full pipe.
            Thread pump = new Thread(() -> {
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        serverOutput.add(line);
                    }
                } catch (IOException ignored) {
                    // the server is gone
                }
            });
            // A daemon thread doesn't keep the test JVM alive after the tests end.
            pump.setDaemon(true);
            pump.start();
            // Kills the child when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        System.setProperty("placepicker.api.url", serverUrl);
    }

    /** Points placepicker.api.url at a loopback port that nothing listens on. */
    static void pointAtStoppedServer() throws IOException {
        // Binding port 0 takes a free port, and the socket closes at the end of the try, so calls
        // to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("placepicker.api.url", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /** Builds and registers a fresh PlacePickerSdk, whose ImageLoader records each URL. */
    static PlacePickerSdk setUpSdk() throws Exception {
        // Clearing first makes the registered SDK the one built here, and each run sees only its
        // own image URLs.
        forgetSdk();
        imageUrls.clear();
        PlacePickerSdk sdk = new PlacePickerSdk.Builder(RuntimeEnvironment.getApplication())
                .consumer("consumer-key", SECRET)
                .imageLoader((Context context, ImageView imageView, String url) -> imageUrls.add(url))
                .build();
        PlacePickerSdk.with(sdk);
        return sdk;
    }

    /** Drops the registered PlacePickerSdk, as in a process that has not set it up. */
    static void forgetSdk() throws Exception {
        // Reflection on the private static field; renaming it makes this throw
        // NoSuchFieldException at runtime.
        Field instance = PlacePickerSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Grants the location permission, turns GPS on and makes the fix the device's last known one. */
    static Location putFix(double latitude, double longitude, float accuracy) {
        Application application = RuntimeEnvironment.getApplication();
        // Fine location alone satisfies LocationProvider's permission check.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on, isLocationUnavailable gives false and getProviders(true) includes GPS.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setAltitude(12);
        // Stamped now, so it is the newest fix observeLastKnownLocation can find.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to ten seconds, idling the main looper each time so callbacks
        // posted from background work can run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition that becomes true right at the deadline
        // still passes; the message names what timed out.
        assertTrue(what, condition.call());
    }

    /** Lays the list out so that its rows exist as views. */
    static RecyclerView laidOut(RecyclerView list) {
        // An exact 480 by 2400 pixel size, so the list lays out as many rows as fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2400);
        return list;
    }
}
