/*
 * Checks the rules PrefValues derives from raw preference strings: which office the current time
 * falls in, which day a night-time moment belongs to, when an office hour next comes, the clamping
 * of scroll speed and zoom, and whether the network is usable for download. Each test writes keys
 * straight into the default SharedPreferences and then asks the PrefValues built in setUp. The
 * tests therefore rely on PrefValues seeing values committed after it was constructed. Office
 * hours are stored as "h:m" strings without zero padding.
 */
package com.quaderio.breviaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.settings.PrefValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings rules that the start, the notifications, the FAB and the download rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrefValuesTest {

    /**
     * setHoursAround compares each index here with an Office.TYPE value, so these keys must stay
     * in the order of those values.
     */
    private static final String[] HOURS = {"heure_lectures", "heure_laudes", "heure_tierce", "heure_sexte", "heure_none", "heure_vepres", "heure_complies"};

    private Context context;
    private SharedPreferences prefs;
    private PrefValues values;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The same default store that PrefValues is expected to read, so writes here change its
        // answers.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        values = new PrefValues(context);
    }

    /**
     * Minutes since midnight on the current clock; for example, 14:05 gives 14*60+5 = 845.
     */
    private static int minutesNow() {
        GregorianCalendar now = new GregorianCalendar();
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    /** Offices up to the chosen one start at 0:0, the others at 24:0: now falls in the chosen one. */
    private void setHoursAround(int chosen) {
        SharedPreferences.Editor editor = prefs.edit();
        // With chosen = 3, indexes 0 to 3 get "0:0" and indexes 4 to 6 get "24:0", so any time of
        // day is past the first four hours and before the rest. With -1, every hour is "24:0".
        for (int i = 0; i < HOURS.length; i++) editor.putString(HOURS[i], i <= chosen ? "0:0" : "24:0");
        // commit writes synchronously, so the very next read sees the new hours; apply could still
        // be pending.
        editor.commit();
    }

    @Test
    public void officeOfTheHourFollowsTheHourSettings() {
        setHoursAround(Office.TYPE.SEXTE.getValue());
        assertEquals(Office.TYPE.SEXTE, values.getPrefOfficeType());
        setHoursAround(Office.TYPE.VEPRES.getValue());
        assertEquals(Office.TYPE.VEPRES, values.getPrefOfficeType());
        // before the lectures hour, still the previous evening's complies; after the complies hour too
        setHoursAround(-1);
        assertEquals(Office.TYPE.COMPLIES, values.getPrefOfficeType());
        setHoursAround(Office.TYPE.COMPLIES.getValue());
        assertEquals(Office.TYPE.COMPLIES, values.getPrefOfficeType());
    }

    @Test
    public void timeBeforeTheLecturesHourBelongsToThePreviousDay() {
        // With the default lectures hour of 4:0, 2:30 on the 17th counts as the 16th. 4:00 itself
        // already belongs to the 17th, so the boundary minute opens the new day.
        GregorianCalendar night = values.getPrefAjustCompliesDate(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 2, 30));
        assertEquals(16, night.get(Calendar.DATE));
        GregorianCalendar four = values.getPrefAjustCompliesDate(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 4, 0));
        assertEquals(17, four.get(Calendar.DATE));
        // Moving lectures to 2:15 shifts the boundary: 2:30 now stays on January 1, while 2:00
        // rolls back across the year to 31 December 2026.
        prefs.edit().putString("heure_lectures", "2:15").commit();
        night = values.getPrefAjustCompliesDate(new GregorianCalendar(2027, Calendar.JANUARY, 1, 2, 30));
        assertEquals(1, night.get(Calendar.DATE));
        night = values.getPrefAjustCompliesDate(new GregorianCalendar(2027, Calendar.JANUARY, 1, 2, 0));
        assertEquals(2026, night.get(Calendar.YEAR));
        assertEquals(31, night.get(Calendar.DATE));
    }

    @Test
    public void officeHourAlreadyPassedIsTomorrow() {
        GregorianCalendar today = new GregorianCalendar();
        // 23:59 is still to come today, unless it is 23:59 now
        if (minutesNow() >= 23 * 60 + 59) today.add(Calendar.DATE, 1);
        GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, 1);
        // Lectures at 0:0 has always passed by the time this runs, so it is always expected
        // tomorrow at midnight.
        prefs.edit().putString("heure_lectures", "0:0").putString("heure_complies", "23:59").commit();

        GregorianCalendar lectures = values.getPrefOfficeHeure(Office.TYPE.LECTURES);
        // The comparison uses Date values built with zero seconds, so the returned calendar must
        // carry the office hour with seconds cleared on the expected day.
        assertEquals(new GregorianCalendar(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), 0, 0, 0).getTime(), lectures.getTime());
        GregorianCalendar complies = values.getPrefOfficeHeure(Office.TYPE.COMPLIES);
        assertEquals(new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 23, 59, 0).getTime(), complies.getTime());
    }

    @Test
    public void scrollSpeedAndZoomAreClamped() {
        // The setter clamps to the range 10 to 500 and stores the clamped value. For example, 5
        // reads back as 10, and 800 is stored as "500".
        values.setPrefDefilVitesse(5);
        assertEquals(10, values.getPrefDefilVitesse());
        values.setPrefDefilVitesse(800);
        assertEquals("500", prefs.getString("aff_defil_vitesse", null));
        // The getter also clamps a stored value that is out of range and writes the corrected
        // string back. "900" becomes 500 and the store then holds "500".
        prefs.edit().putString("aff_defil_vitesse", "900").commit();
        assertEquals(500, values.getPrefDefilVitesse());
        assertEquals("500", prefs.getString("aff_defil_vitesse", null));
        prefs.edit().putString("aff_defil_vitesse", "3").commit();
        assertEquals(10, values.getPrefDefilVitesse());

        // Zoom has a floor of 100 that is written back to the store. 250 is within range and kept
        // unchanged.
        prefs.edit().putString("aff_zoom", "60").commit();
        assertEquals(100, values.getPrefZoom());
        assertEquals("100", prefs.getString("aff_zoom", null));
        prefs.edit().putString("aff_zoom", "250").commit();
        assertEquals(250, values.getPrefZoom());
    }

    @Test
    public void wifiOnlySettingRefusesOtherNetworks() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        // The Robolectric shadow sets the active network that PrefValues sees. Mobile data is
        // accepted while pref_wifi is false or unset.
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertTrue(values.getPrefConnectAvailable());
        prefs.edit().putBoolean("pref_wifi", true).commit();
        assertFalse(values.getPrefConnectAvailable());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertTrue(values.getPrefConnectAvailable());
        // With no active network, the answer is false whatever pref_wifi says.
        shadowOf(cm).setActiveNetworkInfo(null);
        prefs.edit().putBoolean("pref_wifi", false).commit();
        assertFalse(values.getPrefConnectAvailable());
    }
}
