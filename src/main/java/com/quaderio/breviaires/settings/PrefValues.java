/*
 * Reads and writes the app's settings in the default SharedPreferences for a context, reading each
 * value at call time with no caching. Most numeric settings are stored as strings and parsed with
 * Integer.valueOf, and some getters clamp them or write a corrected value back. Other methods work
 * out runtime state from settings and the device: whether night display applies, whether the
 * network may be used, and which office matches the current time given "H:M" start times. A static
 * snapshot of the dark-mode string is shared by all instances, so PrefModeNuitUpdate must run
 * before isPrefModeNuitChange can report anything.
 */
package com.quaderio.breviaires.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDelegate;

import com.quaderio.breviaires.PrefListItem.PlItem;
import com.quaderio.breviaires.PrefListItem.PrefListItemPopulator;
import com.quaderio.breviaires.office.Office.TYPE;
import com.quaderio.breviaires.office.Office.ZONE;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * Instances are cheap to create, because each one only wraps the context's default preferences
 * file and holds no values of its own.
 */
public class PrefValues {

    /**
     * Used for resource configuration, the connectivity service and background item lookups.
     */
    private final Context mContext;
    private final SharedPreferences sharedPrefs;

    public PrefValues(Context context) {
        mContext = context;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getPrefFullScreen() {
        return sharedPrefs.getBoolean("aff_full_screen", true);
    }

    public boolean getPrefAntienneFin() {
        return sharedPrefs.getBoolean("aff_antienne_fin", true);
    }

    public boolean getPrefTabSwipe() {
        return sharedPrefs.getBoolean("aff_swipe", true);
    }

    /**
     * Overswipe can only be true while swiping is on, so the stored overswipe flag is ignored when
     * "aff_swipe" is off.
     */
    public boolean getPrefTabOverSwipe() {
        final boolean tab = getPrefTabSwipe();
        return tab && sharedPrefs.getBoolean("aff_overswipe", true);
    }

    public boolean getPrefActionBarAuto() {
        return sharedPrefs.getBoolean("aff_action_bar", true);
    }

    public boolean getPrefPinchToZoom() {
        return sharedPrefs.getBoolean("aff_pinch_to_zoom", true);
    }

    public boolean getPrefDoxologie() {
        return sharedPrefs.getBoolean("check_Doxologie", true);
    }

    public boolean getPrefDefilAutoUnable() {
        return sharedPrefs.getBoolean("aff_auto_defil_Unable", true);

    }

    /**
     * Both flags must be true: the enabling flag defaults to true and the on/off toggle to false,
     * so auto-scroll starts off until setPrefDefilAuto(true) is called.
     */
    public boolean getPrefDefilAuto() {
        return sharedPrefs.getBoolean("aff_auto_defil_Unable", true) && sharedPrefs.getBoolean("check_AutoDefilOnOff", false);
    }

    public String getPreffont() {
        return sharedPrefs.getString("aff_font", "sans-serif");
    }

    /**
     * List preferences keep the office as a string, so the default is the string form of LAUDES'
     * numeric value, and the result compares against TYPE values.
     */
    public int getPrefOfficeInvitatoire() {
        return Integer.valueOf(sharedPrefs.getString("aff_office_invitatoire", String.valueOf(TYPE.LAUDES.getValue())));
    }

    public int getPrefActePenitentiel() {
        return Integer.valueOf(sharedPrefs.getString("aff_pref_acte_penitentiel", "0"));
    }


    public PlItem getPrefHeaderBackground() {
        final PrefListItemPopulator prefListItemPopulator = new PrefListItemPopulator(PrefListItemPopulator.TYPE.HEADER_BACKGROUND);
        // When the key has never been set, null goes to getItemByName, and the populator decides
        // what that yields.
        String value = sharedPrefs.getString("HeaderBrevListPreference", null);
        PlItem prefValue = prefListItemPopulator.getItemByName(mContext, value);
        return prefValue;
    }

    /**
     * Only the explicit MODE_NIGHT_YES setting gives the empty item; night reached through
     * follow-system or auto, as isPrefModeNuit computes it, still gets the stored background.
     */
    public PlItem getPrefBrevBackground() {
        // Forced night mode gets an empty background item instead of the stored one.
        if (getPrefModeNuit() == AppCompatDelegate.MODE_NIGHT_YES) return new PlItem();
        final PrefListItemPopulator prefListItemPopulator = new PrefListItemPopulator(PrefListItemPopulator.TYPE.OFFICE_BACKGROUND);
        String value = sharedPrefs.getString("OfficeBrevListPreference", null);
        PlItem prefValue = prefListItemPopulator.getItemByName(mContext, value);
        return prefValue;
    }

    public boolean getPrefConnectAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        // True only if an active network is connected or connecting and, when "pref_wifi" is set,
        // that network is Wi-Fi; for example wifi-only with mobile data active gives false, and a
        // null ConnectivityManager gives false.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting()) && !(sharedPrefs.getBoolean("pref_wifi", false) && (networkInfo.getType() != ConnectivityManager.TYPE_WIFI));
    }

    public boolean getPrefFab() {
        return sharedPrefs.getBoolean("aff_fab", true);
    }

    public boolean getPrefColorFab() {
        return sharedPrefs.getBoolean("aff_fab_cl", false);
    }

    public boolean getPrefTab() {
        return sharedPrefs.getBoolean("aff_tab", false);
    }

    public int getPrefZoom() {

        final String zoom = sharedPrefs.getString("aff_zoom", "100");
        // An empty stored string counts as 100, and there is no upper bound.
        int value = zoom.length() > 0 ? Integer.valueOf(zoom) : 100;
        // A value below 100 is raised and also saved, so "80" is rewritten as "100" and 100 is
        // returned.
        if (value < 100) {
            setPrefZoom(100);
            value = 100;
        }
        return value;
    }

    public void setPrefZoom(int value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("aff_zoom", String.valueOf(value));
        editor.apply();
    }

    public void setPrefDefilAuto(boolean defilAuto) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("check_AutoDefilOnOff", defilAuto);
        editor.apply();
    }

    public void setPrefDefilVitesse(int value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Clamps to the range 10 to 500 before saving, so 5 is stored as "10" and 800 as "500".
        value = value < 10 ? 10 : value;
        value = value > 500 ? 500 : value;
        editor.putString("aff_defil_vitesse", String.valueOf(value));
        editor.apply();
    }

    public int getPrefDefilVitesse() {
        final String vitesse = sharedPrefs.getString("aff_defil_vitesse", "50");
        // An empty stored string counts as the default of 50.
        int value = vitesse.length() > 0 ? Integer.valueOf(vitesse) : 50;
        // A value under 10 is raised for this call only, while one over 500 is also written back
        // through setPrefDefilVitesse.
        if (value < 10) value = 10;
        if (value > 500) {
            setPrefDefilVitesse(500);
            value = 500;
        }
        return value;
    }

    /**
     * Stored default for "aff_dark_mode", which means following the system setting.
     */
    private final static String DEF_MODE_DARK_VALUE = String.valueOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

    public void setPrefModeNuit(int nuit) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("aff_dark_mode", String.valueOf(nuit));
        editor.apply();
    }

    public int getPrefModeNuit() {
        return Integer.valueOf(sharedPrefs.getString("aff_dark_mode", DEF_MODE_DARK_VALUE));
    }

    /**
     * Values that match no case, as well as follow-system, go through the default branch, which
     * reads the current configuration's night flag.
     */
    public boolean isPrefModeNuit() {
        boolean val = false;
        switch (getPrefModeNuit()) {
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
            default:
                int currentNightMode = mContext.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                val = currentNightMode == Configuration.UI_MODE_NIGHT_YES;
                break;
            case AppCompatDelegate.MODE_NIGHT_AUTO:
                final GregorianCalendar calendar = new GregorianCalendar();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // Night runs from 21:00 to 05:59, so at 20:59 the hour is 20 and gives day, while
                // at 05:59 the hour is 5 and gives night.
                val = hour > 20 || hour < 6;
                break;
            case AppCompatDelegate.MODE_NIGHT_NO:
                val = false;
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                val = true;
                break;
        }
        return val;
    }

    /**
     * Static, so one snapshot is shared by all instances; it stays null until PrefModeNuitUpdate
     * stores the current raw value.
     */
    public static String lastnightMode = null;

    public boolean isPrefModeNuitChange() {
        // With no snapshot yet, no change is reported; after that, any difference in the stored
        // string counts as a change.
        if (lastnightMode == null) return false;
        return !lastnightMode.contentEquals(sharedPrefs.getString("aff_dark_mode", DEF_MODE_DARK_VALUE));
    }

    public void PrefModeNuitUpdate() {
        lastnightMode = sharedPrefs.getString("aff_dark_mode", DEF_MODE_DARK_VALUE);
    }

    /**
     * Base address of the AELF web API, ending with "/".
     */
    public String getPrefApiUrl() {
        return sharedPrefs.getString("pref_api_url", "https://api.aelf.org/v1/");
    }

    public int getPrefAutoDownload() {
        // The default is 31 when unset, and a non-numeric stored string makes Integer.valueOf
        // throw NumberFormatException.
        return Integer.valueOf(sharedPrefs.getString("download_periode", "31"));
    }

    public int getPrefAutoDelete() {
        return Integer.valueOf(sharedPrefs.getString("delete_periode", "7"));
    }

    /**
     * Stores the string form, which getPrefAutoDelete parses back.
     */
    public void setPrefAutoDelete(int value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("delete_periode", String.valueOf(value));
        editor.apply();
    }

    @NonNull
    public ZONE getprefOfficeZone() {
        ZONE officeZone = ZONE.ROMAIN;
        // Zones are checked in declaration order and the first one whose flag is true wins, so if
        // several flags are set the earliest declared zone is used; with none set the result is
        // ROMAIN.
        for (ZONE zone : ZONE.values()) {
            if (sharedPrefs.getBoolean(zone.getKey(), false)) {
                officeZone = zone;
                break;
            }
        }
        return officeZone;
    }

    @NonNull
    public GregorianCalendar getPrefAjustCompliesDate(@NonNull GregorianCalendar date) {
        // Both times are reduced to minutes since midnight, so 02:30 gives 150.
        final int complies = date.get(Calendar.MINUTE) + date.get(Calendar.HOUR_OF_DAY) * 60;
        final String lecturesRaw = sharedPrefs.getString("heure_lectures", "4:0");
        final String[] lecturesParts = lecturesRaw.split(":");
        // "H:M" becomes hours*60 + minutes, so the default "4:0" gives 240; the 4*60 fallback
        // applies only when the split returns an empty array.
        final int lectures = (lecturesParts.length > 1 ? Integer.valueOf(lecturesParts[1]) : 0) + (lecturesParts.length > 0 ? Integer.valueOf(lecturesParts[0]) * 60 : 4 * 60);

        // The passed calendar itself is changed and returned: a time before the Lectures start,
        // such as 150 < 240, moves it to the previous day.
        if (complies < lectures) date.add(Calendar.DATE, -1);
        return date;
    }

    public boolean getPrefOfficeNotification(TYPE office) {
        String[] prefKeys = {"heure_lectures_notif", "heure_laudes_notif", "heure_tierce_notif", "heure_sexte_notif", "heure_none_notif", "heure_vepres_notif", "heure_complies_notif"};
        // Keys are indexed by office.getValue(), so values 0 to 6 must map in this order from
        // Lectures to Complies; any other value throws ArrayIndexOutOfBoundsException.
        return Boolean.valueOf(sharedPrefs.getBoolean(prefKeys[office.getValue()], false));
    }

    public Set<String> getprefJourFrequence(TYPE office) {
        String[] prefKeys = {"jours_lectures", "jours_laudes", "jours_tierce", "jours_sexte", "jours_none", "jours_vepres", "jours_complies"};
        // Returns null when no day set has been saved for that office.
        return sharedPrefs.getStringSet(prefKeys[office.getValue()], null);
    }

    public GregorianCalendar getPrefOfficeHeure(TYPE office) {
        final GregorianCalendar cal = new GregorianCalendar();
        final String[] prefKeys = {"heure_lectures", "heure_laudes", "heure_tierce", "heure_sexte", "heure_none", "heure_vepres", "heure_complies"};
        final String[] defHeures = {"4:0", "6:0", "9:0", "12:0", "15:0", "18:0", "21:0"};
        final String heureRaw = sharedPrefs.getString(prefKeys[office.getValue()], defHeures[office.getValue()]);
        final String[] heureParts = heureRaw.split(":");
        final int heure_HH = Integer.valueOf(heureParts[0]);
        final int heure_MM = heureParts.length > 1 ? Integer.valueOf(heureParts[1]) : 0;

        // A start time equal to the current minute counts as passed; for example at 10:15, a
        // Tierce time of 9:0 gives 540 <= 615, so tomorrow is used.
        if (heure_HH * 60 + heure_MM <= cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) {
            // heure déjà passée : jour suivant
            cal.add(Calendar.DATE, 1);
        }
        // The day is added before the fields are read, so month and year rollover are already
        // handled, and the result is rebuilt at the configured hour and minute with zero seconds.
        return new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), heure_HH, heure_MM, 0);
    }

    public TYPE getPrefOfficeType() {
        final GregorianCalendar today = new GregorianCalendar();
        final int now = today.get(Calendar.MINUTE) + today.get(Calendar.HOUR_OF_DAY) * 60;
        final String hLectures;
        final String hLaudes;
        final String hTierce;
        final String hSexte;
        final String hNone;
        final String hVepres;
        final String hComplies;
        // Devices below Lollipop read time keys ending in "19", so they keep their own stored
        // times apart from the plain keys.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            hLectures = "heure_lectures19";
            hLaudes = "heure_laudes19";
            hTierce = "heure_tierce19";
            hSexte = "heure_sexte19";
            hNone = "heure_none19";
            hVepres = "heure_vepres19";
            hComplies = "heure_complies19";
        } else {
            hLectures = "heure_lectures";
            hLaudes = "heure_laudes";
            hTierce = "heure_tierce";
            hSexte = "heure_sexte";
            hNone = "heure_none";
            hVepres = "heure_vepres";
            hComplies = "heure_complies";
        }
        final String lecturesRaw = sharedPrefs.getString(hLectures, "4:0");
        final String[] lecturesParts = lecturesRaw.split(":");
        // Each office time is parsed as hours*60 + minutes, and each office has its own fallback
        // when the split is empty.
        final int lectures = (lecturesParts.length > 1 ? Integer.valueOf(lecturesParts[1]) : 0) + (lecturesParts.length > 0 ? Integer.valueOf(lecturesParts[0]) * 60 : 4 * 60);

        final String laudesRaw = sharedPrefs.getString(hLaudes, "6:0");
        final String[] laudesParts = laudesRaw.split(":");
        final int laudes = (laudesParts.length > 1 ? Integer.valueOf(laudesParts[1]) : 0) + (laudesParts.length > 0 ? Integer.valueOf(laudesParts[0]) * 60 : 6 * 60);

        final String tierceRaw = sharedPrefs.getString(hTierce, "9:0");
        final String[] tierceParts = tierceRaw.split(":");
        final int tierce = (tierceParts.length > 1 ? Integer.valueOf(tierceParts[1]) : 0) + (tierceParts.length > 0 ? Integer.valueOf(tierceParts[0]) * 60 : 9 * 60);

        final String sexteRaw = sharedPrefs.getString(hSexte, "12:0");
        final String[] sexteParts = sexteRaw.split(":");
        final int sexte = (sexteParts.length > 1 ? Integer.valueOf(sexteParts[1]) : 0) + (sexteParts.length > 0 ? Integer.valueOf(sexteParts[0]) * 60 : 12 * 60);

        final String noneRaw = sharedPrefs.getString(hNone, "15:0");
        final String[] noneParts = noneRaw.split(":");
        final int none = (noneParts.length > 1 ? Integer.valueOf(noneParts[1]) : 0) + (noneParts.length > 0 ? Integer.valueOf(noneParts[0]) * 60 : 15 * 60);

        final String vepresRaw = sharedPrefs.getString(hVepres, "18:0");
        final String[] vepresParts = vepresRaw.split(":");
        final int vepres = (vepresParts.length > 1 ? Integer.valueOf(vepresParts[1]) : 0) + (vepresParts.length > 0 ? Integer.valueOf(vepresParts[0]) * 60 : 18 * 60);

        final String completsRaw = sharedPrefs.getString(hComplies, "21:0");
        final String[] completsParts = completsRaw.split(":");
        final int complies = (completsParts.length > 1 ? Integer.valueOf(completsParts[1]) : 0) + (completsParts.length > 0 ? Integer.valueOf(completsParts[0]) * 60 : 21 * 60);

        // Thresholds are tested in this fixed order and the first one not yet reached decides;
        // with defaults at 10:30 (630), the first true test is 630 < 720, which gives TIERCE, and
        // any time before Lectures returns COMPLIES.
        TYPE office = now < lectures ? TYPE.COMPLIES : //4h
                now < laudes ? TYPE.LECTURES : //6h
                        now < tierce ? TYPE.LAUDES : //9h
                                now < sexte ? TYPE.TIERCE : //12h
                                        now < none ? TYPE.SEXTE : //15h
                                                now < vepres ? TYPE.NONE : //18h
                                                        now < complies ? TYPE.VEPRES : //21h
                                                                TYPE.COMPLIES; //0h
        return office;
    }

}
