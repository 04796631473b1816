/*
 * Robolectric tests of the calendar dialog opened from the toolbar date, in its three modes:
 * tapping a day to open it, picking days to download into the chosen zone, and picking stored days
 * to delete. Each test opens the dialog with openCalendar, switches mode with its buttons and
 * selects days with pick, which pages the CalendarView with its arrows and taps the matching day
 * cell. Downloads finish asynchronously, so tests loop on idle until the expected state appears or
 * 20 seconds pass. store, shownPage and the day helpers turn zone stores, web views and dates into
 * values the asserts can check.
 */
package com.quaderio.breviaires;

import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applandeo.materialcalendarview.CalendarView;
import com.quaderio.breviaires.fragments.TabFragment;
import com.quaderio.breviaires.office.Office;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar date's calendar dialog and its three modes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest extends AppTestBase {

    /**
     * The text an office page shows when its day could not be downloaded; it tells a failed page
     * from a loaded one.
     */
    private static final String FAILED = "Echec du téléchargement";

    /** The day tapped, within a year of the office's day, is downloaded and shown. */
    @Test
    public void tappingADayInTheCalendarOpensThatDay() {
        prefs().edit().putString("delete_periode", "3650").commit();
        BreviaireActivity activity = startApp("2026-12-16").get();
        // The day before the sample day has no sample data, so its page shows the failure text.
        assertTrue(shownPage(activity).contains(FAILED));

        View dialog = openCalendar(activity);
        CalendarView calendar = dialog.findViewById(R.id.calendarView);
        // Days just over a year before and after the office's day are refused: the dialog stays
        // open and the office's day does not change.
        pick(calendar, day(2025, 12, 15));
        pick(calendar, day(2027, 12, 17));
        assertTrue(calendar.isShown());
        assertEquals("2026-12-16", BreviaireActivity.mCurrentOffice.getDate());
        pick(calendar, day(2026, 12, 17));
        // Polls until the failure text leaves the shown page, for at most 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; shownPage(activity).contains(FAILED) && System.currentTimeMillis() < end; ) idle();

        // A valid day dismisses the dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("datePicker"));
        assertEquals(SAMPLE_DATE, BreviaireActivity.mCurrentOffice.getDate());
        // The toolbar shows the day in French abbreviated form.
        assertEquals("jeu. 17 déc. 2026", activity.toolbar.getMenu().findItem(R.id.date).getTitle().toString());
        assertTrue(store(Office.ZONE.ROMAIN).contains(SAMPLE_DATE));
        assertTrue(((TextView) activity.findViewById(R.id.toolbar_titre)).getText().toString().toLowerCase().startsWith("jeudi"));
        assertTrue(shownPage(activity).contains("<html>"));
        assertFalse(shownPage(activity).contains(FAILED));
    }

    /**
     * Mend (b): the dialog downloads for the zone the user chose, not always the Roman one; and
     * every picked day, not only the earliest.
     */
    @Test
    public void downloadModeStoresEveryPickedDayInTheChosenZone() {
        // Enables the France zone, so downloads should go to its store instead of the Roman one.
        prefs().edit().putBoolean(Office.ZONE.FRANCE.getKey(), true).commit();
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();
        // Picked days avoid the sample day, which is already stored and so cannot be picked.
        Calendar[] picked = {notTheSampleDay(-2), notTheSampleDay(40)};

        View dialog = openCalendar(activity);
        dialog.findViewById(R.id.calendarButtonDownload).performClick();
        CalendarView download = dialog.findViewById(R.id.calendarViewDownload);
        for (Calendar day : picked) pick(download, day);
        assertEquals(2, download.getSelectedDates().size());
        dialog.findViewById(R.id.calendarButtonOk).performClick();
        assertEquals("Téléchargement en cours", ShadowToast.getTextOfLatestToast());

        SharedPreferences france = store(Office.ZONE.FRANCE);
        for (Calendar day : picked) {
            String key = Office.DateFormatter.format(day.getTime());
            // Each day is polled separately, since both downloads complete asynchronously.
            for (long end = System.currentTimeMillis() + 20000; !france.contains(key) && System.currentTimeMillis() < end; ) idle();
            assertTrue(key, france.contains(key));
            assertFalse(store(Office.ZONE.ROMAIN).contains(key));
        }
    }

    /** Only stored days can be picked for deletion; the picked ones leave the store, the others stay. */
    @Test
    public void deleteModeRemovesOnlyThePickedStoredDays() {
        prefs().edit().putString("delete_periode", "3650").commit();
        // Two stored days besides the sample day, each holding an empty JSON array.
        store(Office.ZONE.ROMAIN).edit().putString("2026-12-10", "[]").putString("2026-12-11", "[]").commit();
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();

        View dialog = openCalendar(activity);
        dialog.findViewById(R.id.calendarButtonDelete).performClick();
        CalendarView delete = dialog.findViewById(R.id.calendarViewDelete);
        pick(delete, day(2026, 12, 13));
        // A day absent from the store cannot be selected for deletion.
        assertTrue(delete.getSelectedDates().isEmpty());
        pick(delete, day(2026, 12, 10));
        // The sample day is stored because the start downloaded it.
        pick(delete, day(2026, 12, 17));
        assertEquals(2, delete.getSelectedDates().size());
        dialog.findViewById(R.id.calendarButtonOk).performClick();
        idle();

        assertEquals("Effacement effectué", ShadowToast.getTextOfLatestToast());
        SharedPreferences romain = store(Office.ZONE.ROMAIN);
        assertFalse(romain.contains("2026-12-10"));
        assertFalse(romain.contains(SAMPLE_DATE));
        assertTrue(romain.contains("2026-12-11"));
    }

    /**
     * Mend (a): the download calendar reaches back as far as the delete period (here 7 days), not
     * always 31 days; ahead it reaches 186 days, and stored days cannot be picked.
     */
    @Test
    public void downloadModeRangeFollowsTheDeletePeriodAndSkipsStoredDays() {
        prefs().edit().putString("delete_periode", "7").commit();
        // Three days ahead lies inside the range, so only its being stored can make it unpickable.
        Calendar stored = daysFromNow(3);
        store(Office.ZONE.ROMAIN).edit().putString(Office.DateFormatter.format(stored.getTime()), "[]").commit();
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();

        View dialog = openCalendar(activity);
        dialog.findViewById(R.id.calendarButtonDownload).performClick();
        CalendarView download = dialog.findViewById(R.id.calendarViewDownload);
        // Eight days back is past the 7-day period, 187 days ahead past the limit, and the third
        // day is already stored.
        Calendar[] refused = {daysFromNow(-8), daysFromNow(187), stored};
        for (Calendar c : refused) pick(download, c);
        assertTrue(download.getSelectedDates().isEmpty());
        // Seven days back is the earliest allowed day, moved one day later if it is the sample
        // day.
        pick(download, notTheSampleDay(-7));
        pick(download, daysFromNow(186));
        assertEquals(2, download.getSelectedDates().size());
    }

    /** The zone's store of downloaded days. */
    private SharedPreferences store(Office.ZONE zone) {
        // Each zone's downloaded days live in a private SharedPreferences file named after the
        // zone key.
        return app.getSharedPreferences("JBSG_AELF_" + zone.getKey(), 0);
    }

    /** The HTML of the office page on screen. */
    private static String shownPage(BreviaireActivity activity) {
        for (TabFragment tab : tabs(activity)) {
            // Only the tab on screen reports a true user-visible hint, and the HTML last loaded
            // into its web view is the page shown.
            if (tab.getUserVisibleHint()) return shadowOf(tab.webView).getLastLoadDataWithBaseURL().data;
        }
        throw new AssertionError("no page shown");
    }

    /** Taps the toolbar's date and returns the calendar dialog's view. */
    private static View openCalendar(BreviaireActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.date);
        idle();
        // The dialog fragment is found by its "datePicker" tag.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        assertTrue(picker.getDialog().isShowing());
        return picker.getView();
    }

    private static Calendar day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, including the time of day, so cells compare on the date alone;
        // the 1-based month becomes Calendar's 0-based one.
        c.clear();
        c.set(year, month - 1, day);
        return c;
    }

    private static Calendar daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Rebuilt through day so the current time of day is dropped.
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** The day so many days from now, or the one after it if that is the stored sample day. */
    private static Calendar notTheSampleDay(int days) {
        Calendar c = daysFromNow(days);
        // The date is compared in the form of SAMPLE_DATE; on a match the following day is used
        // instead.
        return Office.DateFormatter.format(c.getTime()).equals(SAMPLE_DATE) ? daysFromNow(days + 1) : c;
    }

    private static int month(Calendar c) {
        // Months counted from year zero, so December of one year and January of the next differ by
        // exactly 1.
        return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
    }

    /**
     * Turns the calendar's pages to the day's month with its arrows, as far as they allow, then
     * taps the day if it is shown.
     */
    private static void pick(CalendarView calendar, Calendar day) {
        // The code takes child 0 of the CalendarView as the arrow bar: its child 0 goes back a
        // month and its child 2 goes forward.
        ViewGroup arrows = (ViewGroup) calendar.getChildAt(0);
        while (true) {
            List<TextView> cells = new ArrayList<>();
            collectDays(calendar, cells);
            // Ends as the month of the last visible cell; it stays -1 when none is visible, which
            // sends paging forward.
            int shown = -1;
            for (TextView cell : cells) {
                Calendar c = (Calendar) cell.getTag();
                // Only visible cells belong to the page shown, so hidden ones are skipped.
                if (cell.getVisibility() != View.VISIBLE) continue;
                shown = month(c);
                // Matched on year and day of year, so the time fields play no part.
                if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                    cell.performClick();
                    idle();
                    return;
                }
            }
            // Pages toward the target month; a disabled arrow means the calendar's range stops
            // before it, so pick returns without tapping, which is how the tests see refused days.
            View arrow = arrows.getChildAt(shown < month(day) ? 2 : 0);
            if (!arrow.isEnabled()) return;
            arrow.performClick();
        }
    }

    private static void collectDays(View view, List<TextView> cells) {
        // A day cell is any TextView tagged with a Calendar, found depth-first through all
        // descendants.
        if (view instanceof TextView && view.getTag() instanceof Calendar) cells.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectDays(((ViewGroup) view).getChildAt(i), cells);
        }
    }
}
