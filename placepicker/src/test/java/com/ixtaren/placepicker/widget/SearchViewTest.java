/*
 * Checks SearchView's left button, which clears the text while there is any and otherwise runs its
 * own click listener. It also checks the location box inside PlacePicker, where a tap shows the
 * geolocation list and the keyboard and releaseFocus hides the list again.
 */
package com.ixtaren.placepicker.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.ixtaren.placepicker.PlacePicker;
import com.ixtaren.placepicker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchViewTest {

    private static int icon(ImageButton button) {
        // Compares the resource id Robolectric records for the drawable, so icons are told apart
        // by resource rather than by pixels.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theLeftIconClearsWhileThereIsText() {
        PlacePicker picker = Robolectric.buildActivity(PlacePicker.class).setup().get();
        SearchView box = new SearchView(picker);
        final int[] cleared = {0};
        final int[] iconClicks = {0};
        box.setLeftIcon(R.drawable.ic_compass_white);
        box.setLeftIconClickListener((View v) -> iconClicks[0]++);
        box.setClearClickListener((View v) -> cleared[0]++);
        ImageButton button = (ImageButton) box.findViewById(R.id.ibLeftButton);

        box.setText("cafe");
        // Text swaps the set icon for ic_close. One click then clears the box, calls the clear
        // listener once and restores the compass icon.
        assertEquals(R.drawable.ic_close, icon(button));
        button.performClick();
        assertEquals("", box.getText());
        assertEquals(R.drawable.ic_compass_white, icon(button));
        assertEquals(1, cleared[0]);
        button.performClick();
        // With the box empty, a click reaches the icon's own listener and no longer the clear
        // listener.
        assertEquals("the icon's own listener is back", 1, iconClicks[0]);
        assertEquals(1, cleared[0]);
    }

    @Test
    public void aTapOnABoxFocusesItAndShowsTheKeyboard() {
        PlacePicker picker = Robolectric.buildActivity(PlacePicker.class).setup().get();
        SearchView location = (SearchView) picker.findViewById(R.id.svLocation);
        location.performClick();
        assertTrue(location.getEditText().hasFocus());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.rvGeolocations).getVisibility());
        // The keyboard is checked only after 250 ms of main looper time, so main-thread work
        // posted with a delay shorter than that has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        InputMethodManager keyboard = (InputMethodManager) picker.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        location.releaseFocus();
        assertEquals(View.GONE, picker.findViewById(R.id.rvGeolocations).getVisibility());
    }
}
