/*
 * Checks how VenueFormat writes distances and picks photo URLs, and how ApiRequest.Builder filters
 * parameters. Venue and Photo objects are built with Gson from small JSON strings, so only the
 * fields under test are set.
 */
package com.ixtaren.placepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.ixtaren.api.FoursquareLocation;
import com.ixtaren.api.types.Photo;
import com.ixtaren.api.types.Venue;
import com.ixtaren.internal.network.request.ApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class VenueFormatTest {
    private static final Gson gson = new Gson();

    private static String distance(int metres) {
        // Only location.distance is set, so the text depends on the metres and the @Config locale
        // alone.
        Venue venue = gson.fromJson("{\"location\":{\"distance\":" + metres + "}}", Venue.class);
        return VenueFormat.getDistanceText(venue, RuntimeEnvironment.getApplication());
    }

    private static Photo photo(String json) {
        return gson.fromJson(json, Photo.class);
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void metricDistancesAreMetresUnder100ThenKilometres() {
        assertEquals("85 m", distance(85));
        assertEquals("0.1 km", distance(100));
        // 1250 m is exactly 1.25 km yet shows as 1.2, so the tenth is not rounded half up. A
        // distance of 0, or one of 80467, gives empty text.
        assertEquals("1.2 km", distance(1250));
        assertEquals("", distance(0));
        assertEquals("", distance(80467));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void usDistancesAreFeetUnder528ThenMiles() {
        // 100 m is about 328.08 ft. 161 m is just over 0.1 mi, which is 528 ft, the switch point
        // in the test name. 2000 m is about 1.24 mi.
        assertEquals("328 ft", distance(100));
        assertEquals("0.1 mi", distance(161));
        assertEquals("1.2 mi", distance(2000));
    }

    @Test
    public void photoUrlsPreferAListedSizeThenTheUrlThenTheResizer() {
        String base = "\"prefix\":\"p/\",\"suffix\":\".png\"";
        // A listed size wins over url and resizer. When the photo has a name, the size is followed
        // by the name instead of the suffix. For 200 by 200 the listed 100 is used; for 280 by 10,
        // the listed 300.
        assertEquals("p/100n.jpg", VenueFormat.getPhotoUrl(200, 200,
                photo("{" + base + ",\"name\":\"n.jpg\",\"sizes\":[100,300]}")));
        assertEquals("p/300.png", VenueFormat.getPhotoUrl(280, 10, photo("{" + base + ",\"sizes\":[100,300]}")));
        assertEquals("u", VenueFormat.getPhotoUrl(48, 48, photo("{" + base + ",\"url\":\"u\"}")));
        assertEquals("p/48x48.png", VenueFormat.getPhotoUrl(48, 48, photo("{" + base + "}")));
        // With constrainResizerSizes, a request of 40 by 290 comes out as 36 by 300. A zero width
        // or a null photo gives null.
        assertEquals("p/36x300.png", VenueFormat.getPhotoUrl(40, 290,
                photo("{" + base + ",\"constrainResizerSizes\":true}")));
        assertNull(VenueFormat.getPhotoUrl(0, 48, photo("{" + base + "}")));
        assertNull(VenueFormat.getPhotoUrl(48, 48, null));
    }

    @Test
    public void requestParametersSkipNullsAndFalseConditions() {
        ApiRequest request = new ApiRequest.Builder()
                .addParam("query", null)
                .addParam(false, "nearGeoId", "g-lon")
                .addParam(true, "limit", "20")
                .addLocation(null)
                .addLocation(new FoursquareLocation(51.5, -0.12, 20, 12))
                .build();
        // Null values, false conditions and a null location add nothing. A location adds ll, llAcc
        // and alt, and the compared string also fixes that insertion order.
        assertEquals("{limit=20, ll=51.5,-0.12, llAcc=20.0, alt=12.0}", request.getParams().toString());
    }
}
