/*
 * Shows the app's settings as a list of headers loaded from a resource, each opening one of the
 * nested preference fragments, with headers and content side by side on extra-large screens. A
 * shared static listener turns each preference's new value into its summary text, and
 * bindPreferenceSummaryToValue both attaches that listener and fires it once with the stored value
 * so the summary is right on first display. The activity picks a light or dark theme before it is
 * created, and each fragment sends its Up button to a fresh SettingsActivity. The fragments add
 * their own behavior: resetting prayer hours to defaults, keeping zone switches mutually
 * exclusive, applying night mode, and importing a picked image as a local background.
 */
package com.quaderio.breviaires.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.quaderio.breviaires.CloudMessaging;
import com.quaderio.breviaires.PrefListItem.BrevListPreference;
import com.quaderio.breviaires.PrefListItem.PlItem;
import com.quaderio.breviaires.PrefListItem.PrefListItemPopulator;
import com.quaderio.breviaires.R;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    @Nullable
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Builds the summary from the incoming value rather than the stored one, because it runs
        // before the new value is saved.
        @Override
        public boolean onPreferenceChange(Preference preference, @NonNull Object value) {
            // For a string set this gives the collection form with square brackets, for example
            // "[a, b]", which the multi-select branch below relies on.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not among the entry values, and
                // the summary is then cleared to null.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof MultiSelectListPreference) {
                // Multi-selects whose key lacks "jours_" just show the set's text with the
                // brackets removed, so "[a, b]" becomes "a, b".
                if (!preference.getKey().contains("jours_")) {
                    stringValue = stringValue.replace("[","").replace("]","");
                    preference.setSummary(stringValue);
                }else{
                    // The value must be a Set<String> here; from bindPreferenceSummaryToValue it
                    // is a copy, so filling it below does not touch the stored set.
                    Set<String> selected_set = (Set<String>)value;
                    String[] days = {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};
                    // An empty selection is treated as every day, so it ends up summarized as "au
                    // quotidien".
                    if(selected_set.isEmpty()){
                        for(String day : days)
                            selected_set.add(day);
                    }

                    StringBuilder builder = new StringBuilder();
                    // The days are read in the order of the days array, not the set's order, so
                    // the abbreviations always run Monday to Sunday whatever order the set holds
                    // them in.
                    for (int ii = 0 ; ii < days.length ; ++ii) {
                        if((selected_set.contains(days[ii])) ) {
                            if (builder.length() > 0) {
                                builder.append(", ");
                            }
                            // Each day is shortened to its first three letters plus a dot, for
                            // example "Samedi" becomes "Sam.".
                            builder.append(days[ii].substring(0,3));
                            builder.append(".");
                        }
                    }

                    // Three exact strings get a wording of their own: {"Samedi", "Dimanche"}
                    // builds "Sam., Dim." and shows the weekend text, Monday to Friday shows the
                    // weekday text, and all seven days show the daily text. Any other set, such as
                    // {"Lundi", "Jeudi"}, shows "Fréquence : Lun., Jeu.".
                    if(builder.toString().equals("Sam., Dim.")){
                        preference.setSummary("Fréquence : tous les weekends");
                    }else if(builder.toString().equals("Lun., Mar., Mer., Jeu., Ven.")){
                        preference.setSummary("Fréquence : du lundi au vendredi");
                    }else if(builder.toString().equals("Lun., Mar., Mer., Jeu., Ven., Sam., Dim.")){
                        preference.setSummary("Fréquence : au quotidien");
                    }else {
                        preference.setSummary("Fréquence : " + builder.toString());
                    }
                }
            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // RingtoneManager.getRingtone returns null when the URI cannot be resolved,
                    // which the next check handles.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            }else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference save the new value; false would reject the
            // change.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be chosen before super.onCreate so that the views built during creation
        // use it; the local night mode is set to match so AppCompat resources follow the same
        // choice.
        PrefValues prefs = new PrefValues(getBaseContext());
        if(prefs.isPrefModeNuit()){
            setTheme(R.style.AppThemeDark);
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else {
            setTheme(R.style.AppTheme);
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        super.onCreate(savedInstanceState);
        setupActionBar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The action bar's Up button behaves like the back key and closes this activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(@NonNull Context context) {
        // The mask keeps only the screen-size bits of screenLayout, so the check is true for the
        // extra-large size class and above.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(@NonNull Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Fires the listener once by hand, since setting a listener alone does not produce a
        // summary until the value next changes.
        if (sBindPreferenceSummaryToValueListener != null) {
            // Trigger the listener immediately with the preference's
            // current value.
            if (preference instanceof MultiSelectListPreference) {
                // Multi-select values are stored as string sets, so they must be read with
                // getStringSet. getString on such a key would not return them. The listener fills
                // an empty set, so it gets a copy: the preferences' own set must not change.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, new HashSet<>(
                        PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                                .getStringSet(preference.getKey(), null)));
            }else {
                // Non-multi-select preferences are read as strings with an empty-string default,
                // which the ringtone branch shows as silent.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                                .getString(preference.getKey(), ""));
            }

        }
    }

    /**
     * Set up the action bar, if it is available.
     */
    private void setupActionBar() {
        // getSupportActionBar can be null depending on the theme, in which case neither the Up
        // arrow nor the title is set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle("Paramètres");
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Returning true asks PreferenceActivity to show the headers and the selected fragment in
        // two panes.
        return isXLargeTablet(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Every fragment named in this header resource must also be accepted by isValidFragment or
        // it will not be shown.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these class names may be launched as fragments by this activity; any new settings
        // fragment has to be added to this list.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || LesHeuresPreferenceFragment.class.getName().equals(fragmentName)
                || ZonePreferenceFragment.class.getName().equals(fragmentName)
                || TelechargementPreferenceFragment.class.getName().equals(fragmentName)
                || AffichageEcranPreferenceFragment.class.getName().equals(fragmentName)
                || AffichageTextePreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows download preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class TelechargementPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_telechargement);
            setHasOptionsMenu(true);
            // This preference is only filled in by the counter below; until then it keeps whatever
            // the resource defines.
            final EditTextPreference prefToken  = (EditTextPreference) findPreference("pref_token");
            SwitchPreference pref = (SwitchPreference) findPreference("pref_wifi");
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // The counter belongs to this listener instance, so it starts again at zero
                // whenever the fragment is recreated.
                int count_easter_egg = 0 ;
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Each toggle of the Wi-Fi switch counts, on or off; from the tenth toggle on,
                    // every further toggle writes the token again, as text, summary and title of
                    // pref_token.
                    if(++count_easter_egg >= 10){
                        // On positionne le token
                        prefToken.setText(CloudMessaging.getToken_2(getActivity().getApplicationContext()));
                        prefToken.setSummary(CloudMessaging.getToken_2(getActivity().getApplicationContext()));
                        prefToken.setTitle("Identifiant");
                    }
                    // The switch's own new value is not used here and is always accepted.
                    return true;
                }
            });


            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindPreferenceSummaryToValue(findPreference("download_periode"));
            bindPreferenceSummaryToValue(findPreference("delete_periode"));
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up starts a new SettingsActivity on top of this one instead of going back, so
                // the header list is shown again.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows the hours preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class LesHeuresPreferenceFragment extends PreferenceFragment {

        /**
         * The switch that resets all office times to their defaults when it is changed.
         */
        SwitchPreference prefhoursdefault;
        /**
         * One entry per office, in the same order as defaultvalue in the reset listener; an entry
         * is null if its key is missing from the resource.
         */
        TimePreference[] prefhours;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_lesheures);
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindPreferenceSummaryToValue(findPreference("jours_lectures"));
            bindPreferenceSummaryToValue(findPreference("jours_laudes"));
            bindPreferenceSummaryToValue(findPreference("jours_tierce"));
            bindPreferenceSummaryToValue(findPreference("jours_sexte"));
            bindPreferenceSummaryToValue(findPreference("jours_none"));
            bindPreferenceSummaryToValue(findPreference("jours_vepres"));
            bindPreferenceSummaryToValue(findPreference("jours_complies"));

            // The order here pairs with defaultvalue: lectures gets 4:00, laudes 6:00, tierce
            // 9:00, sexte 12:00, none 15:00, vepres 18:00 and complies 21:00.
            prefhours = new TimePreference[]{
                    (TimePreference) findPreference("heure_lectures"),
                    (TimePreference) findPreference("heure_laudes"),
                    (TimePreference) findPreference("heure_tierce"),
                    (TimePreference) findPreference("heure_sexte"),
                    (TimePreference) findPreference("heure_none"),
                    (TimePreference) findPreference("heure_vepres"),
                    (TimePreference) findPreference("heure_complies")
            };

            prefhoursdefault = (SwitchPreference)findPreference("default_hours");
            if(prefhoursdefault != null) {
                prefhoursdefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    // Default hours, matched by position to the non-null entries of prefhours.
                    final int[] defaultvalue = {4, 6, 9, 12, 15, 18, 21};

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        int i = 0;
                        for (TimePreference timePreference : prefhours) {
                            if (timePreference != null) {
                                // Each non-null time takes the next default hour at minute zero,
                                // and updateSummary makes the new time visible right away.
                                timePreference.setTime(defaultvalue[i++], 0);
                                timePreference.updateSummary();
                            }
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));

                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * This fragment shows the zone preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ZonePreferenceFragment extends PreferenceFragment {
        /**
         * Static and rebuilt in each onCreate, so it holds the switches of the most recently
         * created zone screen.
         */
        static SwitchPreference[] prefLinkedSwitches;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_zone);
            setHasOptionsMenu(true);

            // Sized by Office.ZONE.getLength() and indexed by each zone's getValue(), so every
            // value must fall between zero and that length minus one.
            prefLinkedSwitches = new SwitchPreference[Office.ZONE.getLength()];
            for(Office.ZONE zone: Office.ZONE.values()){
                prefLinkedSwitches[zone.getValue()] = (SwitchPreference) findPreference(zone.getKey());
            }
            LinkPrefSwitches(prefLinkedSwitches);
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Makes the given switches act like a radio group: changing any one of them unchecks all the
     * others.
     */
    private static void LinkPrefSwitches(@NonNull final SwitchPreference[] prefLinkedSwitches) {
        for(final SwitchPreference plSwitch : prefLinkedSwitches){
            if(plSwitch != null) {
                // Each listener keeps the array it was given, so it works on that array even after
                // the static field is replaced.
                plSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        for (SwitchPreference otherSwitch : prefLinkedSwitches) {
                            // The toggled switch is skipped by comparing keys; the others are
                            // unchecked even when the toggled one is being turned off, so all of
                            // them can end up off. setChecked saves the new state but does not
                            // call change listeners, so this does not loop.
                            if (otherSwitch != null && !otherSwitch.getKey().contentEquals(plSwitch.getKey())) {
                                otherSwitch.setChecked(false);
                            }
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * This fragment shows the screen display preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AffichageEcranPreferenceFragment extends PreferenceFragment {
        /**
         * Builds the header background choices; its type gives the default index and the request
         * code used for the image picker.
         */
        PrefListItemPopulator headerBackground = new PrefListItemPopulator(PrefListItemPopulator.TYPE.HEADER_BACKGROUND);
        ArrayList<PlItem> HBitems = new ArrayList<>();
        BrevListPreference HeaderBrevListPreference;
        /**
         * Index of the chosen header background, updated by the change listener and later passed
         * to onClick after an image import.
         */
        int curHBindex = headerBackground.type.default_index;

        /**
         * Same role as headerBackground, for the office page background.
         */
        PrefListItemPopulator officeBackground = new PrefListItemPopulator(PrefListItemPopulator.TYPE.OFFICE_BACKGROUND);
        ArrayList<PlItem> OBitems = new ArrayList<>();
        BrevListPreference OfficeBrevListPreference;
        int curOBindex = officeBackground.type.default_index;

        ListPreference darkModeListPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_affichage_ecran);
            setHasOptionsMenu(true);

            // This sets the dark mode summary once; initDarkMode then puts its own listener in
            // place of the summary listener, since a preference holds only one change listener.
            bindPreferenceSummaryToValue(findPreference("aff_dark_mode"));

            initHeaderBackground();
            initOfficeBackgroung();
            initDarkMode();
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private void initDarkMode(){
            darkModeListPref = (ListPreference) findPreference("aff_dark_mode");
            darkModeListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The chosen entry value is parsed as an integer night-mode constant, so every
                    // entry value of aff_dark_mode must be an integer string or parsing throws
                    // NumberFormatException.
                    AppCompatDelegate.setDefaultNightMode(Integer.valueOf((String)o));
                    // Closing the activity makes the new night mode take effect the next time a
                    // screen is created.
                    resetApp();
                    return true;
                }
            });
            // Records the night mode value found when this screen opens in a static field of
            // PrefValues.
            PrefValues.lastnightMode = darkModeListPref.getValue();
        }

        public void resetApp(){
            getActivity().finish();
        }


        private void initOfficeBackgroung(){
            OfficeBrevListPreference = (BrevListPreference) findPreference("OfficeBrevListPreference");
            OfficeBrevListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The item list is read again because importing an image can add local items
                    // after the screen was built.
                    OBitems = officeBackground.getHibItems(OfficeBrevListPreference.getContext());
                    curOBindex = OfficeBrevListPreference.getCurrentPosition();
                    // A position outside the list falls back to the type's default item, so a -1
                    // position never reaches get.
                    PlItem item = OBitems.get((curOBindex < 0 || curOBindex >= OBitems.size()) ? officeBackground.type.default_index : curOBindex);
                    // The add-local entry starts the picker instead of updating the summary; the
                    // summary then changes only after a picked image is handled in
                    // onActivityResult.
                    if(item.type == PlItem.PLITYPE.ADD_LOCAL){
                        // Ajout d'une image locale si Android >= 4.4
                        performFileSearch(officeBackground.type.code);
                    }else {
                        preference.setSummary(item.name);
                        preference.setIcon(item.getIcon(preference.getContext()));
                    }
                    return true;
                }
            });
            OBitems = officeBackground.getHibItems(OfficeBrevListPreference.getContext());
            OfficeBrevListPreference.setAllItems(OBitems);
            OfficeBrevListPreference.setPrefListItemPopulator(officeBackground.type);
            // The default value is the name of the item at the type's default index, so that index
            // must lie inside the list.
            OfficeBrevListPreference.setDefaultValue(OBitems.get(officeBackground.type.default_index).name);

            // If the stored value is not one of the entries, findIndexOfValue gives -1 and the
            // default item is shown instead.
            curOBindex = OfficeBrevListPreference.findIndexOfValue(OfficeBrevListPreference.getValue());
            PlItem item = OBitems.get(curOBindex < 0 ? officeBackground.type.default_index : curOBindex);
            OfficeBrevListPreference.setSummary(item.name);
            OfficeBrevListPreference.setIcon(item.getIcon(OfficeBrevListPreference.getContext()));
        }

        private void initHeaderBackground(){

            HeaderBrevListPreference = (BrevListPreference) findPreference("HeaderBrevListPreference");
            HeaderBrevListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Mirrors the office background listener: refresh the items, clamp the
                    // position to the list, then either launch the picker or show the chosen
                    // item's name and icon.
                    HBitems = headerBackground.getHibItems(HeaderBrevListPreference.getContext());
                    curHBindex = HeaderBrevListPreference.getCurrentPosition();
                    PlItem item = HBitems.get((curHBindex < 0 || curHBindex >= HBitems.size()) ? headerBackground.type.default_index : curHBindex);

                    if(item.type == PlItem.PLITYPE.ADD_LOCAL){
                        // Ajout d'une image locale si Android >= 4.4
                        performFileSearch(headerBackground.type.code);
                    }else {
                        preference.setSummary(item.name);
                        preference.setIcon(item.getIcon(preference.getContext()));

                    }
                    return true;
                }
            });
            // Fills the list once at creation and shows the stored choice, falling back to the
            // default item when the stored value is unknown.
            HBitems = headerBackground.getHibItems(HeaderBrevListPreference.getContext());
            HeaderBrevListPreference.setAllItems(HBitems);
            HeaderBrevListPreference.setPrefListItemPopulator(headerBackground.type);
            HeaderBrevListPreference.setDefaultValue(HBitems.get(headerBackground.type.default_index).name);

            curHBindex = HeaderBrevListPreference.findIndexOfValue(HeaderBrevListPreference.getValue());
            PlItem item = HBitems.get(curHBindex < 0 ? headerBackground.type.default_index : curHBindex);
            HeaderBrevListPreference.setSummary(item.name);
            HeaderBrevListPreference.setIcon(item.getIcon(HeaderBrevListPreference.getContext()));
        }

        /**
         * True while a picker launched by this fragment is open; onActivityResult sets it back to
         * false.
         */
        boolean state = false;
        public void performFileSearch(int readrequestcode) {
            // The document picker is only started on KitKat and later; on older versions choosing
            // the add-local entry does nothing and state stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if(state) return; //To stop from going at activity twice when the close dialog
                                  // is called and this function is executed.
                state = true;
                // ACTION_OPEN_DOCUMENT est déclenché par une telle intention
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                // Filtre pour n'afficher que les fichiers ouvrables.
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // Filtre pour n'afficher que les images, en utilisant les types MIME
                intent.setType("image/*");

                // The type's code is the request code, which onActivityResult uses to tell header
                // images from office images.
                startActivityForResult(intent, readrequestcode);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            // Reset on every result, including cancel, so the picker can be opened again.
            state = false;
            // Results with other request codes, or not RESULT_OK, are ignored and the activity
            // stays open.
            if ((requestCode == headerBackground.type.code || requestCode == officeBackground.type.code) && resultCode == Activity.RESULT_OK) {

                if (resultData != null) {
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        try {
                            // On enregistre le Uri
                            String filename = uri.getLastPathSegment();
                            // Keeps only the text after the last slash, so a segment like
                            // "a/b.jpg" becomes "b.jpg".
                            if(filename.contains("/")){
                                filename = filename.substring(filename.lastIndexOf('/') + 1);
                            }

                            // The image is copied into the app's files directory under "local_"
                            // plus that name, for example "local_b.jpg".
                            File localFile = new File(getActivity().getApplicationContext().getFilesDir(),"local_" + filename);
                            FileUtil.copyUriToFile(getActivity().getApplicationContext(), uri, localFile);
                            // The local item records the display name, the URI path and the copied
                            // file's name.
                            PlItem.PlItemLocal localItem = new PlItem.PlItemLocal(filename, uri.getPath(), localFile.getName());
                            if (requestCode == headerBackground.type.code) {
                                headerBackground.addLocalItem(localItem);
                                HeaderBrevListPreference.setAllItems(headerBackground.getHibItems(HeaderBrevListPreference.getContext()));
                                // After the list is rebuilt with the new item, the value is set
                                // from the entry at the current position, and onClick is called
                                // with the index saved when the add-local entry was chosen.
                                HeaderBrevListPreference.setValue(HeaderBrevListPreference.getEntryValues()[HeaderBrevListPreference.getCurrentPosition()].toString());
                                HeaderBrevListPreference.onClick(HeaderBrevListPreference.getDialog(), curHBindex);
                            } else {
                                officeBackground.addLocalItem(localItem);
                                OfficeBrevListPreference.setAllItems(officeBackground.getHibItems(OfficeBrevListPreference.getContext()));
                                OfficeBrevListPreference.setValue(OfficeBrevListPreference.getEntryValues()[OfficeBrevListPreference.getCurrentPosition()].toString());
                                OfficeBrevListPreference.onClick(OfficeBrevListPreference.getDialog(), curOBindex);
                            }

                        } catch (IOException e) {
                            // If the copy fails, the lists are left as they were and a toast
                            // reports the failure.
                            e.printStackTrace();
                            Toast.makeText(getActivity().getApplicationContext(), "Echec du chargement de l'image", Toast.LENGTH_LONG).show();
                        }
                        // On ferme l'activité
                        getActivity().finish();
                    }
                }
            }
        }
    }

    /**
     * This fragment shows the text display preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AffichageTextePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_affichage_texte);
            setHasOptionsMenu(true);

            // Each listed preference gets its summary set now and kept up to date by the shared
            // listener.
            bindPreferenceSummaryToValue(findPreference("aff_zoom"));
            bindPreferenceSummaryToValue(findPreference("aff_defil_vitesse"));
            bindPreferenceSummaryToValue(findPreference("aff_font"));
            bindPreferenceSummaryToValue(findPreference("aff_office_invitatoire"));
            bindPreferenceSummaryToValue(findPreference("aff_pref_acte_penitentiel"));
        }

        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Same Up handling as the other fragments: a new SettingsActivity instead of
                // returning to the previous screen.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
