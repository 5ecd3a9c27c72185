/*
 * Robolectric tests of the launcher screen. tap finds a row of the main RecyclerView by its shown
 * text and clicks it, and each test then checks what that click starts or shows. The email tests
 * take the expected address, subject and body from the same string resources the screen reads, so
 * they follow any change to those strings. The tablet test forces a wide screen and calls the grid
 * layout manager's reattach by hand to check its column count.
 */
package com.mivorio.dev665279.app978709;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Taps the launcher item with this title. */
    static MainActivity tap(MainActivity activity, String title) {
        // Only rows that are laid out are children, so an item scrolled off screen cannot be found
        // here.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.main_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The cast assumes every row is a TextView; a row of another kind throws
            // ClassCastException instead of simply not matching.
            if (((TextView) list.getChildAt(i)).getText().toString().equals(title)) {
                list.getChildAt(i).performClick();
                return activity;
            }
        }
        // Failing here keeps a renamed title from skipping the click while later asserts run on
        // unchanged state.
        throw new AssertionError("no launcher item " + title);
    }

    @Test
    public void emailItemOpensComposerFilledFromStrings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, activity.getString(R.string.Email30659_activity_title));
        // If the click started nothing this is null, and the next line throws instead of
        // asserting.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The scheme-specific part is the URI after its scheme, so the address must be carried in
        // the data URI as well as in EXTRA_EMAIL.
        assertEquals(activity.getString(R.string.Email30659_address), intent.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[]{activity.getString(R.string.Email30659_address)},
                intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.Email30659_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email30659_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailWithoutMailAppShowsToast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, as on a device without a mail app; the screen is expected to
        // show a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(activity, activity.getString(R.string.Email30659_activity_title));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void tabletColumnsStayWithTheSuggestionOnReattach() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.main_items);
        ColumnGridLayoutManager grid = (ColumnGridLayoutManager) list.getLayoutManager();
        // At the configured 1280 by 800 mdpi screen the manager starts with 2 columns.
        assertEquals(2, grid.getSpanCount());
        // Wider than the screen: 3 columns come closest to half the screen's width.
        list.layout(0, 0, 2000, 800);
        // At mdpi one dp is one pixel, so the new column count is worked out from the 2000-pixel
        // list width set above.
        grid.onAttachedToWindow(list);
        assertEquals(3, grid.getSpanCount());
        // A second attach at the same width must give the same count, not step it further.
        grid.onAttachedToWindow(list);
        assertEquals(3, grid.getSpanCount());
    }
}
