/*
 * Drives the whole activity under Robolectric through its navigation controls (drawer menu, tab
 * strip, header drag, pager swipes and over-swipes, a settings round trip and a rotation) and
 * checks where each one leaves it. The checks read the static BreviaireActivity.mCurrentOffice,
 * the pager position and the toolbar texts. Touch gestures are built by drag, which sends a run of
 * MotionEvents and then calls settle. settle advances the main looper frame by frame and calls
 * computeScroll, so the pager's animation has ended before any assertion. startApp, idle,
 * waitForDownload, tabs and prefs come from AppTestBase.
 */
package com.quaderio.breviaires;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaderio.breviaires.fragments.TabFragment;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.settings.PrefValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing office and day from the drawer, the tabs, the header and the pager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest extends AppTestBase {

    @Test
    public void drawerItemsAndTabsSwitchTheOffice() {
        // Committed before startApp, so the value is already stored when the activity is created.
        prefs().edit().putBoolean("aff_tab", true).commit();
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();
        ViewPager pager = activity.findViewById(R.id.pager);
        NavigationView drawer = activity.findViewById(R.id.nav_view);

        // The Mass is never the office of the hour that the app starts on.
        drawer.getMenu().performIdentifierAction(R.id.nav_messe, 0);
        // Lets the queued work of the menu action run before the checks.
        idle();
        assertEquals(Office.TYPE.MESSES, BreviaireActivity.mCurrentOffice.getType());
        // The pager index and the office type share one numbering: page n shows the TYPE whose
        // getValue is n.
        assertEquals(Office.TYPE.MESSES.getValue(), pager.getCurrentItem());
        assertEquals("MESSE", activity.getSupportActionBar().getTitle());

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(Office.TYPE.LAUDES.getValue()).select();
        idle();
        assertEquals(Office.TYPE.LAUDES, BreviaireActivity.mCurrentOffice.getType());
        assertEquals(Office.TYPE.LAUDES.getValue(), pager.getCurrentItem());
        assertEquals("LAUDES", activity.getSupportActionBar().getTitle());
        // Choosing a tab also moves the checked item in the drawer, so the two controls stay in
        // step.
        assertTrue(drawer.getMenu().findItem(R.id.nav_laudes).isChecked());
    }

    @Test
    public void swipingTheHeaderAndOverSwipingTheEndTabsChangeTheDay() {
        ActivityController<BreviaireActivity> controller = startApp(SAMPLE_DATE);
        BreviaireActivity activity = controller.get();
        View header = activity.findViewById(R.id.navigation_header_container);
        ViewPager pager = activity.findViewById(R.id.pager);

        drag(activity, header, 300, 20);  // to the left: next day
        assertDay(activity, "2026-12-18", "vendredi");
        drag(activity, header, 20, 300);  // to the right: previous day
        assertDay(activity, SAMPLE_DATE, "jeudi");

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        settle(activity);
        // Moved back to a year far before the sample day so that it does not stop the step back to
        // the previous day.
        activity.calendarStart = new GregorianCalendar(2000, 0, 1);
        // A drag to the right on the first tab goes past it: the day steps back to 2026-12-16 and
        // the pager lands on that day's last page, the Mass.
        drag(activity, pager, 20, pager.getWidth() - 20);
        assertDay(activity, "2026-12-16", "mercredi");
        assertEquals(Office.TYPE.MESSES, BreviaireActivity.mCurrentOffice.getType());
        assertEquals(Office.TYPE.MESSES.getValue(), pager.getCurrentItem());

        activity.calendarEnd = new GregorianCalendar(2000, 0, 1);
        // A drag to the left on the Mass page, the last one, goes forward to SAMPLE_DATE and opens
        // that day's first page, LECTURES.
        drag(activity, pager, pager.getWidth() - 20, 20);
        assertDay(activity, SAMPLE_DATE, "jeudi");
        assertEquals(Office.TYPE.LECTURES.getValue(), pager.getCurrentItem());

        // After a rotation, the restored page follows the next day and gets its scroll back once.
        Office.TYPE type = new PrefValues(app).getPrefOfficeType();  // the office a new activity opens on
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(type.getValue()).select();
        settle(activity);
        // The page is lengthened first, so that the scroll to y=500 has room to take effect.
        lengthen(shown(activity));
        shown(activity).nestedScrollView.scrollTo(0, 500);
        // The recreated activity has new fragments and views, so the page is looked up again and
        // lengthened again.
        controller.recreate();
        activity = controller.get();
        waitForDownload(activity);
        TabFragment page = shown(activity);
        String before = shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
        lengthen(page);
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, null);
        // The finished page load restores the saved scroll of 500.
        assertEquals(500, scrolled(page));
        page.nestedScrollView.scrollTo(0, 0);
        // After a second successful load and a change of day, the scroll stays at 0, so the saved
        // position is applied only once.
        shadowOf(page.webView).performSuccessfulPageLoadClientCallbacks();
        activity.onDateSetEvent(2026, Calendar.DECEMBER, 18);
        waitForDownload(activity);
        assertNotEquals(before, shadowOf(page.webView).getLastLoadDataWithBaseURL().data);
        assertEquals(0, scrolled(page));
    }

    @Test
    public void pagerSwipeSettingsStopOverSwipeAndDragsButNotTabs() {
        prefs().edit().putBoolean("aff_overswipe", false).commit();
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();
        ViewPager pager = activity.findViewById(R.id.pager);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        settle(activity);
        activity.calendarStart = new GregorianCalendar(2000, 0, 1);
        drag(activity, pager, 20, pager.getWidth() - 20);
        assertEquals(SAMPLE_DATE, BreviaireActivity.mCurrentOffice.getDate());
        drag(activity, pager, pager.getWidth() - 20, 20);
        assertEquals(1, pager.getCurrentItem());

        // Swipe turned off in the settings, applied on coming back from them.
        PrefValues.lastnightMode = null;
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The intent of the settings screen is captured so that a result can be delivered for it.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        prefs().edit().putBoolean("aff_swipe", false).commit();
        // Even a RESULT_CANCELED result makes the activity read the new "aff_swipe" value.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        drag(activity, pager, pager.getWidth() - 20, 20);
        // A drag no longer turns the page, but selecting a tab still does: tab 3 is SEXTE.
        assertEquals(1, pager.getCurrentItem());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(Office.TYPE.SEXTE, BreviaireActivity.mCurrentOffice.getType());
    }

    private static TabFragment shown(BreviaireActivity activity) {
        for (TabFragment tab : tabs(activity)) {
            // The page the pager shows is the one whose user-visible hint is set.
            if (tab.getUserVisibleHint()) return tab;
        }
        throw new AssertionError("no page shown");
    }

    /** Makes the page long enough to scroll: the stand-in WebView has no height of its own. */
    private static void lengthen(TabFragment page) {
        ((ViewGroup.MarginLayoutParams) page.webView.getLayoutParams()).bottomMargin = 10000;
    }

    /** Lets the page's smooth scroll run to its end and gives its position. */
    private static int scrolled(TabFragment page) {
        // 60 frames of 16 ms give about 960 ms of animation time; each computeScroll advances the
        // scroller to the current time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            page.nestedScrollView.computeScroll();
        }
        return page.nestedScrollView.getScrollY();
    }

    /** Lets the pager's page animation run to its end, frame by frame. */
    private static void settle(BreviaireActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** A quick horizontal finger drag across the view, as MotionEvents through its dispatch. */
    private static void drag(BreviaireActivity activity, View view, float fromX, float toX) {
        // All events share one down time. y is the view's vertical middle.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves, 10 ms apart, each a tenth further. For 300 to 20 that is 272, 244, 216 and so
        // on down to 20; the quick pace reads as a fling.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, y, 0));
        settle(activity);
    }

    /**
     * Waits until the header shows the day (its weekday begins the title, from the ordo), then
     * checks the office date and the toolbar's date item.
     */
    private static void assertDay(BreviaireActivity activity, String date, String weekday) {
        TextView title = activity.findViewById(R.id.toolbar_titre);
        // Polls for up to 20 seconds of wall time, because the ordo behind the title can arrive
        // after the date itself has changed.
        long end = System.currentTimeMillis() + 20000;
        while (!title.getText().toString().toLowerCase().startsWith(weekday) && System.currentTimeMillis() < end) idle();
        settle(activity);
        assertTrue(title.getText().toString(), title.getText().toString().toLowerCase().startsWith(weekday));
        assertEquals(date, BreviaireActivity.mCurrentOffice.getDate());
        String item = activity.toolbar.getMenu().findItem(R.id.date).getTitle().toString();
        // The day of month loses its leading zero: "2026-12-08" gives "8 déc. 2026". The month and
        // year are fixed, so only dates in December 2026 pass.
        assertTrue(item, item.contains(date.substring(8).replaceFirst("^0", "") + " déc. 2026"));
    }
}
