/*
 * Checks the SDK entry points under Robolectric. PlacePickerSdk holds a single instance, set once
 * through with(). getCurrentPlace answers through its callback, either with a venue for a location
 * fix or with a failure. Each test sets the SDK up through Host and then feeds a fix to the shadow
 * LocationManager. It then polls the shared answers list until the callback has written to it.
 */
package com.ixtaren.placepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.ixtaren.api.types.Venue;
import com.ixtaren.internal.network.WifiScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlacePickerSdkTest {
    /**
     * Synchronized because the callback may run off the test thread while Host.waitUntil reads the
     * list. The tests compare its toString(), such as "[fail]".
     */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
    private final PlacePickerSdk.CurrentPlaceResult callback = new PlacePickerSdk.CurrentPlaceResult() {
        @Override
        public void success(Venue place, boolean confident) {
            // Each answer adds one entry, so a second call would show up as a second element in
            // the compared list.
            answers.add(place.getId() + " confident=" + confident);
        }

        @Override
        public void fail() {
            answers.add("fail");
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void setUpRegistersTheFirstInstanceOnlyAndSavesTheCacheFile() throws Exception {
        // The IllegalStateException check below needs no instance set up yet, which is why
        // Host.forgetSdk comes first.
        Host.forgetSdk();
        try {
            PlacePickerSdk.get();
            fail("get() before with()");
        } catch (IllegalStateException expected) {
            // not set up yet
        }
        PlacePickerSdk first = new PlacePickerSdk.Builder(RuntimeEnvironment.getApplication()).build();
        PlacePickerSdk.with(first);
        // A second with() must leave the first instance in place, so get() still returns first.
        PlacePickerSdk.with(new PlacePickerSdk.Builder(RuntimeEnvironment.getApplication()).build());
        assertSame(first, PlacePickerSdk.get());

        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test.json");
        // After set-up the cache directory must hold test.json with exactly this JSON, read back
        // as UTF-8 text.
        assertEquals("{\"version\":1,\"value\":\"test\"}", new String(Files.readAllBytes(cache.toPath()), "UTF-8"));
    }

    @Test
    public void theCurrentPlaceIsTheVenueNearestTheFix() throws Exception {
        Host.setUpSdk();
        ScanResult wifi = new ScanResult();
        wifi.BSSID = "00:11:22:33:44:55";
        wifi.level = -60;
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Collections.singletonList(wifi));
        Location fix = Host.putFix(51.5142, -0.1266, 20);

        // The request is made before the fix is simulated, so the fix arrives while
        // getCurrentPlace waits for one. The answer comes later, hence the polling.
        PlacePickerSdk.get().getCurrentPlace(callback);
        shadowOf(locationManager()).simulateLocation(fix);
        Host.waitUntil("an answer", () -> !answers.isEmpty());
        assertEquals("[v-lon-2 confident=true]", answers.toString());
        // The kept scan parameter is the BSSID and the level joined by a comma. It is polled too,
        // so the test does not depend on it being stored before the answer.
        Host.waitUntil("the scan results kept", () -> "00:11:22:33:44:55,-60".equals(WifiScanner.get().getWifiScanParam()));
    }

    @Test
    public void theCurrentPlaceFailsWithoutLocationOrServer() throws Exception {
        Host.setUpSdk();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PlacePickerSdk.get().getCurrentPlace(callback);
        // Checked without waiting: with both location permissions denied, the callback must
        // already have run when getCurrentPlace returns.
        assertEquals("fails at once without permission", "[fail]", answers.toString());

        answers.clear();
        // Here a fix is delivered but the server is stopped. answers was cleared first, so only
        // this answer is compared.
        Host.pointAtStoppedServer();
        Host.setUpSdk();
        Location fix = Host.putFix(51.5142, -0.1266, 20);
        PlacePickerSdk.get().getCurrentPlace(callback);
        shadowOf(locationManager()).simulateLocation(fix);
        Host.waitUntil("an answer", () -> !answers.isEmpty());
        assertEquals("[fail]", answers.toString());
    }
}
