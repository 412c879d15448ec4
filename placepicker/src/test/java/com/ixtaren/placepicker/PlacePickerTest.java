/*
 * Drives the PlacePicker activity end to end under Robolectric in a British English locale, so
 * distances are metric. It covers the venues listed around a fix, the query box switching between
 * suggestions and search, and choosing another location. It also covers the result and signed
 * select for a pick, the private row, the intent extras, the back arrow, the sliding attribution
 * bar and a failed call. setUp empties Host.serverOutput last, so anything polled from it later
 * was sent during the test. Rows are read from laid-out RecyclerView children as
 * "name|category|distance" strings.
 */
package com.ixtaren.placepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixtaren.api.types.Venue;
import com.ixtaren.placepicker.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class PlacePickerTest {
    /**
     * The first row near the fix. Its 0.1 km is how the 101 metres checked in the pick test are
     * shown in this locale.
     */
    private static final String JOES = "Joe's Coffee House|Coffee Shop|0.1 km";

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.setUpSdk();
        Host.putFix(40.7345, -73.9920, 30);
        Host.serverOutput.clear();
    }

    private static PlacePicker open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. The list fills from a
        // server call, so open waits until the adapter holds at least one item.
        final PlacePicker picker = Robolectric.buildActivity(PlacePicker.class, intent).setup().get();
        Host.waitUntil("venues listed", () -> places(picker).getAdapter().getItemCount() > 0);
        return picker;
    }

    private static RecyclerView places(PlacePicker picker) {
        return (RecyclerView) picker.findViewById(R.id.rvPlaces);
    }

    private static SearchView box(PlacePicker picker, int id) {
        return (SearchView) picker.findViewById(id);
    }

    /** Each row as "name|category|distance". */
    private static List<String> rows(RecyclerView list) {
        // Children exist only after layout, and only attached rows are read, so this list can be
        // shorter than the adapter's item count.
        Host.laidOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.fsq_place_name) + "|" + text(row, R.id.fsq_category_name) + "|"
                    + text(row, R.id.fsq_place_distance));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void type(final PlacePicker picker, SearchView box, String text, final int rowsExpected)
            throws Exception {
        box.setText(text);
        // The count itself is the check: the test goes on only once the adapter holds exactly
        // rowsExpected items.
        Host.waitUntil("rows for '" + text + "'", () -> places(picker).getAdapter().getItemCount() == rowsExpected);
    }

    @Test
    public void listsTheVenuesNearTheFix() throws Exception {
        PlacePicker picker = open(new Intent());

        List<String> rows = rows(places(picker));
        assertEquals(12, rows.size());
        assertEquals(JOES, rows.get(0));
        assertEquals("Union Square Park|Park|0.2 km", rows.get(2));
        // too far for a distance: the address stands in, or nothing when there is none
        assertTrue(rows.contains("British Museum|Museum|Great Russell St"));
        assertTrue(rows.contains("Hyde Park|Park|"));
        // The first recorded image URL is the coffee category icon in the prefix, 48x48, suffix
        // form that VenueFormatTest expects when a photo has no sizes and no url.
        assertEquals("https://img.ixtaren.test/categories/coffee_48x48.png", Host.imageUrls.get(0));
    }

    @Test
    public void aQueryOfThreeCharactersListsSuggestionsAndClearingBringsTheSearchBack() throws Exception {
        PlacePicker picker = open(new Intent());
        SearchView query = box(picker, R.id.svQuery);

        // "coff" gives four suggestion rows. "co" falls back to the full twelve, while "cof" at
        // three characters gives suggestions again, and clearing brings back all twelve.
        type(picker, query, "coff", 4);
        assertEquals(JOES, rows(places(picker)).get(0));
        type(picker, query, "co", 12);
        type(picker, query, "cof", 4);
        type(picker, query, "", 12);
    }

    @Test
    public void anotherLocationListsVenuesNearItUntilCleared() throws Exception {
        final PlacePicker picker = open(new Intent());
        SearchView location = box(picker, R.id.svLocation);
        final RecyclerView places = places(picker);
        final RecyclerView geolocations = (RecyclerView) picker.findViewById(R.id.rvGeolocations);

        // Focus alone must show the geolocation list, before any text is typed.
        location.getEditText().requestFocus();
        assertEquals(View.VISIBLE, geolocations.getVisibility());
        location.setText("New");
        Host.waitUntil("places listed", () -> geolocations.getAdapter().getItemCount() == 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Host.laidOut(geolocations).getChildCount(); i++) {
            names.add(((TextView) geolocations.getChildAt(i)).getText().toString());
        }
        // This order is fixed. When a geocode request carries ll, PlacesServer sorts matches by
        // distance from it; otherwise they stay in file order.
        assertEquals("[New York, Newark]", names.toString());

        // A single letter must empty the list rather than search; three letters then find one
        // place.
        location.setText("L");
        Host.waitUntil("one letter clears the places", () -> geolocations.getAdapter().getItemCount() == 0);
        location.setText("Lon");
        Host.waitUntil("London listed", () -> geolocations.getAdapter().getItemCount() == 1);
        // Picking a place writes its name into the box, swaps the geolocation list for the venue
        // list and reloads venues around that place.
        Host.laidOut(geolocations).getChildAt(0).performClick();
        assertEquals("London", location.getText());
        assertEquals(View.VISIBLE, places.getVisibility());
        assertEquals(View.GONE, geolocations.getVisibility());
        Host.waitUntil("venues near London", () -> rows(places).get(0).startsWith("Covent Garden Market"));

        // With text present, the left button clears the box, as SearchViewTest checks. Clearing
        // must bring back the venues around the device fix.
        location.findViewById(R.id.ibLeftButton).performClick();
        assertEquals("", location.getText());
        Host.waitUntil("venues near the device", () -> rows(places).get(0).equals(JOES));
    }

    @Test
    public void pickingAVenueReturnsItAndSendsASignedSelect() throws Exception {
        // Seconds are read before and after the pick, so the signing time in whole seconds lies in
        // [before, after].
        long before = System.currentTimeMillis() / 1000;
        PlacePicker picker = open(new Intent());
        Host.laidOut(places(picker)).getChildAt(0).performClick();
        long after = System.currentTimeMillis() / 1000;

        assertTrue(picker.isFinishing());
        assertEquals(PlacePicker.PLACE_PICKED_RESULT_CODE, shadowOf(picker).getResultCode());
        Venue venue = (Venue) shadowOf(picker).getResultIntent().getSerializableExtra(PlacePicker.EXTRA_PLACE);
        assertEquals("v-nyc-1", venue.getId());
        assertEquals("Joe's Coffee House", venue.getName());
        assertEquals("Coffee Shop", venue.getPrimaryCategory().getShortName());
        assertEquals(101, venue.getLocation().getDistance());
        assertEquals("9 E 13th St", venue.getLocation().getAddress());

        // The select may reach the server after the activity has finished, so it is polled for up
        // to ten seconds.
        String select = Host.serverOutput.poll(10, TimeUnit.SECONDS);
        assertNotNull("the server got the select", select);
        // Matches the line PlacesServer prints for an accepted select. Since that line prints a
        // map lookup, did=null means the request had no did parameter.
        assertTrue(select, select.matches("select venue=v-nyc-1 requestId=\\w+ visitSignature=\\w+ did=null"));
        String signature = select.replaceAll(".*visitSignature=(\\w+).*", "$1");
        boolean reproduced = false;
        // Every second in the range is tried, since the clock may tick between a reading and the
        // signing.
        for (long time = before; time <= after; time++) {
            reproduced |= signature.equals(hmac(PlacePicker.getAndroidId(picker) + ",v-nyc-1," + time));
        }
        assertTrue("the signature is the HMAC of androidId,venueId,time", reproduced);
    }

    private static String hmac(String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Host.SECRET.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        // %02x on a Byte adds 256 to a negative value, so every byte becomes two lowercase hex
        // digits: 15 gives "0f" and -1 gives "ff".
        for (byte b : mac.doFinal(message.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void thePrivateRowComesFirstOnceAndIsReturnedWithoutASelect() throws Exception {
        PlacePicker picker = open(new Intent().putExtra(PlacePicker.EXTRA_INCLUDE_PRIVATE_OPTION, true));
        SearchView query = box(picker, R.id.svQuery);
        // Thirteen items: the twelve venues plus the private row. With "coff", the four
        // suggestions plus that row make five.
        assertEquals(13, places(picker).getAdapter().getItemCount());
        type(picker, query, "coff", 5);
        type(picker, query, "", 13);
        List<String> rows = rows(places(picker));
        // The private row shows only its name, with empty category and distance, and stays first
        // after the query is cleared.
        assertEquals("Private/Unlisted Place||", rows.get(0));
        assertEquals(JOES, rows.get(1));

        Host.laidOut(places(picker)).getChildAt(0).performClick();
        Venue venue = (Venue) shadowOf(picker).getResultIntent().getSerializableExtra(PlacePicker.EXTRA_PLACE);
        assertEquals("private", venue.getId());
        // Waits a full second, so a select sent late would still be caught.
        assertNull("no select is sent", Host.serverOutput.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void theExtrasSetTheQueryTheLocationBoxAndTheHeader() throws Exception {
        PlacePicker picker = open(new Intent()
                .putExtra(PlacePicker.EXTRA_QUERY, "coff")
                .putExtra(PlacePicker.EXTRA_HIDE_LOCATION_CHANGE, true)
                .putExtra(PlacePicker.EXTRA_HEADER_BACKGROUND_RESOURCE, R.color.fsq_dark_grey));

        assertEquals("coff", box(picker, R.id.svQuery).getText());
        assertEquals(View.GONE, box(picker, R.id.svLocation).getVisibility());
        // The cast requires the header background to be a ColorDrawable, and its colour must equal
        // the resolved R.color.fsq_dark_grey value.
        ColorDrawable header = (ColorDrawable) picker.findViewById(R.id.flSearchContainer).getBackground();
        assertEquals(0xFF4A4A4A, header.getColor());
    }

    @Test
    public void theBackArrowClosesTheScreenWithoutAResult() throws Exception {
        PlacePicker picker = open(new Intent());
        // With the query box empty, its left button acts as a back arrow. The picker finishes with
        // RESULT_CANCELED and no picked place.
        box(picker, R.id.svQuery).findViewById(R.id.ibLeftButton).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    /** A finger moving on the list from y to y + dy, in steps, with a pause before lifting. */
    private static void drag(View list, int y, int dy) {
        // All events share one downTime. Moves come every 50 ms up to 500 ms and the lift at 1000
        // ms, so half a second passes without movement before the lift. Afterwards the main looper
        // idles a second, so a slide started by the gesture has run before the caller reads the
        // translation.
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 200, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 50, MotionEvent.ACTION_MOVE,
                    200, y + dy * step / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 1000, MotionEvent.ACTION_UP, 200, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theAttributionSlidesAwayWhileTheListIsDraggedAndComesBackAtTheTop() throws Exception {
        PlacePicker picker = open(new Intent());
        View root = picker.getWindow().getDecorView();
        // Measured and laid out at 480 by 480 so the list has a height and can scroll.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 480);
        View attribution = picker.findViewById(R.id.flAttribution);

        drag(places(picker), 300, -200);
        // Scrolling the content up 200 pixels slides the bar fully down, to 48.
        assertEquals("hidden", 48f, attribution.getTranslationY(), 0f);
        drag(places(picker), 100, 60);
        // A short drag back leaves the bar partly shown, and it settles at the nearer end, fully
        // shown, though the list is not at the top.
        assertEquals("nearer shown than hidden, not at the top", 0f, attribution.getTranslationY(), 0f);
        drag(places(picker), 300, -200);
        drag(places(picker), 100, 400);
        // A 400 pixel drag down returns the list to its top, where the bar must be shown.
        assertEquals("at the top", 0f, attribution.getTranslationY(), 0f);
    }

    @Test
    public void aFailedCallLeavesTheListAsItWas() throws Exception {
        Host.pointAtStoppedServer();
        Host.setUpSdk();
        // Built directly rather than through open, whose wait for listed venues would never end
        // here.
        PlacePicker picker = Robolectric.buildActivity(PlacePicker.class, new Intent()).setup().get();
        box(picker, R.id.svQuery).setText("co");
        // About half a second of sleeps, each followed by running pending main-thread work, lets
        // the failed call report back before the checks.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(picker.isFinishing());
        assertEquals(0, places(picker).getAdapter().getItemCount());
    }
}
