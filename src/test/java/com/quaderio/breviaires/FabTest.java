/*
 * Walks the floating button's menu on one started activity: refresh, auto-scroll with its pause
 * and speed buttons, then night mode. Each step checks which layouts are visible, the default
 * preferences written, or the restart into a dark theme. All steps share the one activity and its
 * preferences, so each section starts from the state that the previous one left.
 */
package com.quaderio.breviaires;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating button's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FabTest extends AppTestBase {

    /** The night mode is process-wide: leave the default for the tests that follow. */
    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void fabMenuRefreshesAutoScrollsWithBoundedSpeedAndReloadsInNightMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();

        // A tap on the main button opens its three menu rows.
        activity.fab.performClick();
        assertEquals(View.VISIBLE, activity.fabLayout1.getVisibility());
        assertEquals(View.VISIBLE, activity.fabLayout2.getVisibility());
        assertEquals(View.VISIBLE, activity.fabLayout3.getVisibility());

        // Refresh: the stored day is downloaded again, which only a forced download announces.
        activity.fab1.performClick();
        // The toast is read only once the new download is done.
        waitForDownload(activity);
        assertEquals("Mis à jour Terminé", ShadowToast.getTextOfLatestToast());

        // Auto-scroll: pause and speed buttons instead of the menu; speed steps of 20 within 10..500.
        activity.fab.performClick();
        // The menu is opened again before its auto-scroll item is tapped.
        activity.fab3.performClick();
        idle();
        assertTrue(prefs.getBoolean("check_AutoDefilOnOff", false));
        assertEquals(View.GONE, activity.fabLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.fabLayoutPause.getVisibility());
        assertEquals(View.VISIBLE, activity.fabLayoutChevronUp.getVisibility());
        activity.fabChevronUp.performClick();
        // One step up gives 70, so the speed started at 50.
        assertEquals("70", prefs.getString("aff_defil_vitesse", null));
        for (int i = 0; i < 4; i++) activity.fabChevronDown.performClick();
        // Four steps down go 30, 10, then stay at 10, since a further step to -10 would fall below
        // the floor.
        assertEquals("10", prefs.getString("aff_defil_vitesse", null));
        for (int i = 0; i < 25; i++) activity.fabChevronUp.performClick();
        // Twenty-five steps up from 10: 24 reach 490, and the 25th, which would give 510, stops at
        // 500.
        assertEquals("500", prefs.getString("aff_defil_vitesse", null));
        activity.fabPause.performClick();
        // Advances the main looper by one second so that the work delayed after the pause runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs.getBoolean("check_AutoDefilOnOff", true));
        assertEquals(View.GONE, activity.fabLayoutPause.getVisibility());
        assertEquals(View.VISIBLE, activity.fabLayout.getVisibility());

        // Night mode: stored, and the activity restarts itself in the dark theme.
        activity.fab.performClick();
        activity.fab2.performClick();
        assertEquals("2", prefs.getString("aff_dark_mode", null));
        // The activity finishes and starts itself again; the restart intent is the next started
        // activity.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(BreviaireActivity.class.getName(), restart.getComponent().getClassName());
        // A new activity is built from that intent, because the night setting shows only in a
        // freshly created configuration.
        BreviaireActivity dark = Robolectric.buildActivity(BreviaireActivity.class, restart).setup().get();
        waitForDownload(dark);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, dark.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
