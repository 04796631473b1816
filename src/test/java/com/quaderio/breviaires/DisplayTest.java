/*
 * Feeds hand-built two-finger touch events straight to the listener on the first page's nested
 * scroll view, then checks the WebView text zoom and the "aff_zoom" value saved in the default
 * preferences. A second test checks that the window's full-screen flag follows the
 * "aff_full_screen" setting each time the window gains focus. The fingers helper builds every
 * event from one time base fixed at class load, so events of one gesture share a down time and
 * keep increasing event times.
 */
package com.quaderio.breviaires;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.quaderio.breviaires.fragments.TabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pinch-to-zoom in a page, full screen on window focus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayTest extends AppTestBase {

    @Test
    public void pinchingAPageSetsAndStoresTheTextZoom() {
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();
        TabFragment page = tabs(activity).get(0);
        // The first tab's page starts at the normal size, 100, so the later 200 is an exact
        // doubling.
        assertEquals(100, page.webView.getSettings().getTextZoom());
        View.OnTouchListener touch = shadowOf(page.nestedScrollView).getOnTouchListener();

        // Two fingers 200 px apart, spread to 240 (the scale starts) and then to 480: twice as wide.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch.onTouch(page.nestedScrollView, fingers(0, MotionEvent.ACTION_DOWN, 100));
        // The second value puts pointer index 1 into the action's index bits, so this POINTER_DOWN
        // (and the POINTER_UP below) names the second finger, not the first.
        touch.onTouch(page.nestedScrollView, fingers(10, MotionEvent.ACTION_POINTER_DOWN | second, 100, 300));
        touch.onTouch(page.nestedScrollView, fingers(20, MotionEvent.ACTION_MOVE, 80, 320));
        touch.onTouch(page.nestedScrollView, fingers(30, MotionEvent.ACTION_MOVE, -40, 440));
        // The zoom is already applied during the move, before any finger lifts.
        assertEquals(200, page.webView.getSettings().getTextZoom());
        touch.onTouch(page.nestedScrollView, fingers(40, MotionEvent.ACTION_POINTER_UP | second, -40, 440));
        touch.onTouch(page.nestedScrollView, fingers(50, MotionEvent.ACTION_UP, -40));
        // The zoom is kept as a string, so it is read back with getString and not getInt.
        assertEquals("200", PreferenceManager.getDefaultSharedPreferences(app).getString("aff_zoom", null));

        // Pinching in to less than half (420 to 200 px) stops at the normal size, 100.
        touch.onTouch(page.nestedScrollView, fingers(100, MotionEvent.ACTION_DOWN, 0));
        // This gesture starts from the stored 200, with the fingers 460 px apart and 420 px after
        // the first move.
        touch.onTouch(page.nestedScrollView, fingers(110, MotionEvent.ACTION_POINTER_DOWN | second, 0, 460));
        touch.onTouch(page.nestedScrollView, fingers(120, MotionEvent.ACTION_MOVE, 20, 440));
        // The span drops from 420 to 200: 200 × 200 / 420 ≈ 95, below 100, so the assert that
        // follows shows the zoom held at 100 rather than going under.
        touch.onTouch(page.nestedScrollView, fingers(130, MotionEvent.ACTION_MOVE, 120, 320));
        touch.onTouch(page.nestedScrollView, fingers(140, MotionEvent.ACTION_POINTER_UP | second, 120, 320));
        touch.onTouch(page.nestedScrollView, fingers(150, MotionEvent.ACTION_UP, 120));
        assertEquals(100, page.webView.getSettings().getTextZoom());
        assertEquals("100", PreferenceManager.getDefaultSharedPreferences(app).getString("aff_zoom", null));
    }

    @Test
    public void windowFocusTurnsFullScreenOnOnlyWithTheSetting() {
        // commit() writes at once, so the activity sees false when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("aff_full_screen", false).commit();
        ActivityController<BreviaireActivity> controller = startApp(SAMPLE_DATE);
        controller.windowFocusChanged(true);
        assertFalse(fullScreen(controller.get()));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("aff_full_screen", true).commit();
        // There is no restart between the two checks, so the setting is read again on this focus
        // change and not only at start-up.
        controller.windowFocusChanged(true);
        assertTrue(fullScreen(controller.get()));
    }

    /**
     * Tests only the FLAG_FULLSCREEN bit of the window's layout flags; other flags do not affect
     * the result.
     */
    private static boolean fullScreen(BreviaireActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Taken once, so every event's times are offsets from one shared base.
     */
    private static final long START = SystemClock.uptimeMillis();

    /** A touch event ms after the test's first one, with one finger per x, all at one height. */
    private static MotionEvent fingers(long ms, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        // One pointer for each x, with an id equal to its index. All pointers share y = 200, so
        // the span between two fingers is just the difference of their x values.
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Rounding ms down to a hundred gives each gesture one down time: 0 to 50 share START and
        // 100 to 150 share START + 100, while each event keeps its own event time. The remaining
        // arguments set no meta or button state, a precision of 1, and device, edge flags, source
        // and flags of 0.
        return MotionEvent.obtain(START + ms - ms % 100, START + ms, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
