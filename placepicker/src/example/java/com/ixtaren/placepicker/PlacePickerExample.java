/*
 * Runs the picker the way a host app would and prints what it shows. It starts the server,
 * registers a fresh SDK and puts a fix on the device, then launches PlacePicker with extras taken
 * from system properties. Once the list fills, it prints each laid-out row and every image URL the
 * loader received. Last, it asks PlacePickerSdk for the current place, feeds the same fix to the
 * LocationManager and waits for the callback.
 */
package com.ixtaren.placepicker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixtaren.api.types.Venue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start: does what a host app does, under Robolectric, against the stand-in server of stubs/.
 * Run only when asked for (README): -Dll=lat,lng for the device's fix, and optionally -Dquery=…,
 * -DhideLocation=true and -Dprivate=true for PlacePicker's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacePickerExample {

    @Test
    public void run() throws Exception {
        Host.startServer();
        Host.setUpSdk();
        // Without -Dll the default pair is used. The value is split at the comma, so -Dll=1.5,2.5
        // gives latitude 1.5 and longitude 2.5, and a value without a comma fails on ll[1].
        String[] ll = System.getProperty("ll", "40.7345,-73.9920").split(",");
        Location fix = Host.putFix(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), 50);

        // An unset -Dquery puts a null extra; Boolean.getBoolean is true only when the property
        // equals "true", ignoring case.
        Intent intent = new Intent()
                .putExtra(PlacePicker.EXTRA_QUERY, System.getProperty("query"))
                .putExtra(PlacePicker.EXTRA_HIDE_LOCATION_CHANGE, Boolean.getBoolean("hideLocation"))
                .putExtra(PlacePicker.EXTRA_INCLUDE_PRIVATE_OPTION, Boolean.getBoolean("private"));
        PlacePicker picker = Robolectric.buildActivity(PlacePicker.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) picker.findViewById(R.id.rvPlaces);
        // Rows arrive asynchronously, so this runs the main looper until the adapter has at least
        // one item, failing after ten seconds.
        Host.waitUntil("venues listed", () -> list.getAdapter().getItemCount() > 0);
        // Advances the main looper by half a second so that work posted with delays up to then
        // runs before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Without a layout pass the list has no child views, and the loop below would print
        // nothing.
        Host.laidOut(list);
        System.out.println("PlacePicker rows near " + fix.getLatitude() + "," + fix.getLongitude() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.fsq_place_name) + " | " + text(row, R.id.fsq_category_name)
                    + " | " + text(row, R.id.fsq_place_distance));
        }
        for (String url : Host.imageUrls) {
            System.out.println("ImageLoader got " + url);
        }

        // A one-slot array, because the anonymous callback cannot assign a local variable; null
        // means no answer yet.
        final String[] answer = new String[1];
        PlacePickerSdk.get().getCurrentPlace(new PlacePickerSdk.CurrentPlaceResult() {
            @Override
            public void success(Venue place, boolean confident) {
                answer[0] = "success: " + place.getName() + " (" + place.getId() + "), confident=" + confident;
            }

            @Override
            public void fail() {
                answer[0] = "fail";
            }
        });
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Simulated only after getCurrentPlace has been called, so any location listener
        // registered by then receives this fix.
        shadowOf(manager).simulateLocation(fix);
        Host.waitUntil("the current place", () -> answer[0] != null);
        System.out.println("getCurrentPlace: " + answer[0]);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
