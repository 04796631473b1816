/*
 * Drives SettingsActivity under Robolectric the way a user would. It is opened either from the
 * main activity's menu or straight on one page through EXTRA_SHOW_FRAGMENT, rows are tapped
 * through each page's list adapter, and dialogs are answered through their shadows. Assertions
 * cover both the stored preference strings and the summaries shown. The static helpers call idle()
 * before reading, so posted work and fragment transactions have run. The main activity, the
 * preferences and idle() come from AppTestBase.
 */
package com.quaderio.breviaires;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.quaderio.breviaires.settings.PrefValues;
import com.quaderio.breviaires.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, its pages and rules, and their effect on the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestBase {

    @After
    public void resetNightMode() {
        // The default night mode and PrefValues.lastnightMode are static, so without this reset
        // the night mode set by the first test would carry over into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        PrefValues.lastnightMode = null;
    }

    @Test
    public void settingsOpenFromMenuWithFivePagesAndReturningReappliesThem() {
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();
        TabLayout tabBar = activity.findViewById(R.id.tab_layout);
        // Office tabs are hidden at start while aff_tab is unset.
        assertEquals(View.GONE, tabBar.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        // The main activity starts settings for a result with request code 1; the result delivered
        // below uses that same code.
        assertEquals(1, request.requestCode);
        // This clear ensures that getNextStartedActivity at the end sees only the reload, not this
        // request.
        shadowOf(activity).clearNextStartedActivities();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        ActionBar bar = settings.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Paramètres", bar.getTitle().toString());

        // Each header opens its page, which the activity accepts and fills; Up goes back.
        List<String> pages = new ArrayList<>();
        // Each header row opens its page inside the same activity. Up from a page returns to the
        // header list without finishing, while Up on the header list finishes the activity.
        for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++) {
            settings.getListView().performItemClick(null, i, i);
            PreferenceFragment page = page(settings);
            pages.add(page.getClass().getSimpleName());
            assertTrue(page.getPreferenceScreen().getPreferenceCount() > 0);
            assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertFalse(settings.isFinishing());
        }
        assertEquals(Arrays.asList("LesHeuresPreferenceFragment", "ZonePreferenceFragment",
                "TelechargementPreferenceFragment", "AffichageEcranPreferenceFragment",
                "AffichageTextePreferenceFragment"), pages);
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(settings.isFinishing());

        // On the screen page: office tabs on, then night mode "Toujours", which closes settings.
        SettingsActivity screen = openPage(SettingsActivity.AffichageEcranPreferenceFragment.class);
        click(page(screen), "aff_tab");
        click(page(screen), "aff_dark_mode");
        // The fourth entry of the dialog is stored as "2", since entry positions and stored values
        // differ. Choosing it is expected to finish the settings activity at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        assertEquals("2", prefs().getString("aff_dark_mode", null));
        assertTrue(screen.isFinishing());

        // Even a cancelled result makes the main activity reapply the settings, so the tab bar
        // turned on above shows.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.VISIBLE, tabBar.getVisibility());
        // The changed night mode reloads the activity.
        assertTrue(activity.isFinishing());
        assertEquals(BreviaireActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void zoneSwitchesActAsRadioButtons() {
        PreferenceFragment zones = page(openPage(SettingsActivity.ZonePreferenceFragment.class));
        // zone_romain starts on. Turning another zone on turns the previously active one off,
        // leaving exactly one set.
        assertTrue(prefs().getBoolean("zone_romain", false));
        click(zones, "zone_france");
        assertTrue(prefs().getBoolean("zone_france", false));
        assertFalse(prefs().getBoolean("zone_romain", true));
        click(zones, "zone_canada");
        assertTrue(prefs().getBoolean("zone_canada", false));
        assertFalse(prefs().getBoolean("zone_france", true));
    }

    @Test
    public void hoursReadAndWrittenAsHourColonMinuteAndDefaultHoursResetsThem() {
        prefs().edit().putString("heure_laudes", "7:5").putString("heure_complies", "22:30").commit();
        PreferenceFragment hours = page(openPage(SettingsActivity.LesHeuresPreferenceFragment.class));
        // Stored values have no padding, such as "7:5", while summaries pad both fields, such as
        // "07:05".
        assertEquals("07:05", summary(hours, "heure_laudes"));
        assertEquals("22:30", summary(hours, "heure_complies"));
        // heure_lectures was never written here, yet after the page opens it reads "4:0", so the
        // default is stored by then.
        assertEquals("4:0", prefs().getString("heure_lectures", null));

        // The time dialog stores the picked time.
        click(hours, "heure_vepres");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The TimePicker is found by type by walking the dialog's view tree.
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(19);
        picker.setMinute(45);
        ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("19:45", prefs().getString("heure_vepres", null));
        assertEquals("19:45", summary(hours, "heure_vepres"));

        // default_hours rewrites all seven hour keys, including the one just picked, and refreshes
        // their summaries.
        click(hours, "default_hours");
        String[] keys = {"heure_lectures", "heure_laudes", "heure_tierce", "heure_sexte", "heure_none", "heure_vepres", "heure_complies"};
        String[] defaults = {"4:0", "6:0", "9:0", "12:0", "15:0", "18:0", "21:0"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], defaults[i], prefs().getString(keys[i], null));
        }
        assertEquals("06:00", summary(hours, "heure_laudes"));
        assertEquals("21:00", summary(hours, "heure_complies"));
    }

    @Test
    public void summariesShowListEntriesDaysAndPlainValues() {
        // Sets have no order. The summaries expected below show that Saturday plus Sunday reads as
        // weekends, Monday to Friday reads as weekdays, and an empty set reads the same as the
        // never-set jours_lectures. Any other set lists abbreviated days in week order, so
        // {Mercredi, Lundi} shows as "Lun., Mer.".
        prefs().edit()
                .putStringSet("jours_laudes", set("Dimanche", "Samedi"))
                .putStringSet("jours_tierce", set("Vendredi", "Lundi", "Mardi", "Jeudi", "Mercredi"))
                .putStringSet("jours_sexte", set())
                .putStringSet("jours_none", set("Mercredi", "Lundi"))
                .putString("download_periode", "14")
                .putString("delete_periode", "5")
                .putString("aff_zoom", "120")
                .commit();
        PreferenceFragment hours = page(openPage(SettingsActivity.LesHeuresPreferenceFragment.class));
        assertEquals("Fréquence : tous les weekends", summary(hours, "jours_laudes"));
        assertEquals("Fréquence : du lundi au vendredi", summary(hours, "jours_tierce"));
        assertEquals("Fréquence : au quotidien", summary(hours, "jours_sexte"));
        assertEquals("Fréquence : Lun., Mer.", summary(hours, "jours_none"));
        assertEquals("Fréquence : au quotidien", summary(hours, "jours_lectures"));

        PreferenceFragment download = page(openPage(SettingsActivity.TelechargementPreferenceFragment.class));
        // "14" is shown through its list entry, whereas delete_periode holding "5" is expected to
        // have no summary at all.
        assertEquals("2 semaines", summary(download, "download_periode"));
        assertNull(summary(download, "delete_periode"));
        click(download, "download_periode");
        // The third entry stores "31", and the summary follows it immediately.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("31", prefs().getString("download_periode", null));
        assertEquals("1 mois", summary(download, "download_periode"));

        PreferenceFragment text = page(openPage(SettingsActivity.AffichageTextePreferenceFragment.class));
        // aff_zoom shows its raw value, while the unset aff_font shows the entry for its default.
        assertEquals("120", summary(text, "aff_zoom"));
        assertEquals("Sans serif", summary(text, "aff_font"));
    }

    private static HashSet<String> set(String... days) {
        return new HashSet<>(Arrays.asList(days));
    }

    private SettingsActivity openPage(Class<?> fragment) {
        // EXTRA_SHOW_FRAGMENT makes PreferenceActivity open directly on that page instead of the
        // header list.
        Intent intent = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Lets the page's fragment transaction finish, so page() finds it.
        idle();
        return settings;
    }

    /**
     * Reads from the framework FragmentManager, not the support one. It takes the first fragment,
     * which assumes one page is attached at a time.
     */
    static PreferenceFragment page(SettingsActivity settings) {
        idle();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    static String summary(PreferenceFragment page, String key) {
        CharSequence summary = page.findPreference(key).getSummary();
        return summary == null ? null : summary.toString();
    }

    /** Taps the preference's row in the page's list, as the user does. */
    static void click(PreferenceFragment page, String key) {
        // The row is matched by identity against the adapter's items. A preference absent from
        // this list, for example one on a nested screen, ends in the AssertionError below.
        Object preference = page.findPreference(key);
        ListView list = page.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No row for " + key);
    }

    /**
     * Depth-first, checking the root before its children. It returns the first match in that
     * order, or null when no view in the tree has the type.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
