/*
 * Shows one breviary office at a time and lets the user change its date, its type and its display
 * options. One static Office, mCurrentOffice, holds the date, zone, type and text options; it is
 * built from saved state or preferences in onCreate. Date changes from the date picker, header
 * swipes or swiping past either end of the pager go through onDateSetEvent, which starts a
 * DownloadFilesTask. When the task calls back OnOfficeUpdated, showOfficeOnWebview pushes the new
 * office into the ViewPager adapter, the tabs, the drawer and the header. A floating button menu
 * offers refresh, day/night switching and auto-scroll controls. Firebase sign-in, remote config
 * and lifecycle-driven notification alarms run alongside.
 */
package com.quaderio.breviaires;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quaderio.breviaires.PrefListItem.PlItem;
import com.quaderio.breviaires.alarms.DailyDownload;
import com.quaderio.breviaires.alarms.OfficeNotifications;
import com.quaderio.breviaires.fragments.AproposDialogFragment;
import com.quaderio.breviaires.fragments.CalendarFragment;
import com.quaderio.breviaires.fragments.ContactDialogFragment;
import com.quaderio.breviaires.fragments.TabFragment;
import com.quaderio.breviaires.office.HtmlFormat;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.office.Ordo;
import com.quaderio.breviaires.settings.PrefValues;
import com.quaderio.breviaires.settings.SettingsActivity;
import com.quaderio.breviaires.storage.Bres;
import com.quaderio.breviaires.storage.DownloadFilesTask;
import com.quaderio.breviaires.utils.CustomViewPager;
import com.quaderio.breviaires.utils.OnSwipeTouchListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BreviaireActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
        , CalendarFragment.onDatePickerListener
        , TabFragment.onTabFragmentEvent
        , DownloadFilesTask.EventDownloadFilesTask {

    /**
     * Log tag used by every Log call in this activity.
     */
    @NonNull
    public static String TAG = "JBSG";
    /**
     * Fab
     */
    public FloatingActionButton fab, fab1, fab2, fab3, fabChevronDown, fabChevronUp, fabPause;
    public LinearLayout fabLayout, fabLayout1, fabLayout2, fabLayout3, fabLayoutChevronDown, fabLayoutChevronUp, fabLayoutPause;
    /**
     * True while the speed-dial menu is open. showFABMenu sets it and closeFABMenu clears it. The
     * close animation's end listener checks it again, so a menu reopened before that animation
     * ends keeps its sub-buttons visible.
     */
    boolean isFABOpen = false;
    View fabLayoutBG;
    /**
     * Titles of the three sub-buttons, recoloured together with the buttons in setFabColor.
     */
    TextView fabTitleTab[];
    /**
     * The main button first, then fab1 to fab3. Index i pairs with FabImageWhite[i] and
     * FabImageRed[i], so these three arrays must keep the same length and order.
     */
    FloatingActionButton fabTab[];
    /**
     * Icons for the buttons on an ordinary tint, in fabTab order: main button, sync, day/night,
     * play.
     */
    final int[] FabImageWhite = {R.drawable.ic_plusoutline, R.drawable.ic_sync, R.drawable.ic_journuit, R.drawable.ic_play};
    /**
     * Same icon set in fabTab order, used instead of FabImageWhite when setFabColor tints the
     * buttons with the white liturgical colour.
     */
    final int[] FabImageRed = {
            R.drawable.ic_plusoutlinered, /*plus*/
            R.drawable.ic_syncred, /*telecharger*/
            R.drawable.ic_journuitred,
            R.drawable.ic_playred};
    /**
     * Header
     */
    CollapsingToolbarLayout collapsingToolbar;
    View navigation_header;
    TextView mNav_breviaire, mNav_breviaire_summary;
    private Menu mMenu;
    /**
     * News Tab
     */
    public static Office mCurrentOffice;
    private CustomViewPager mViewPager;
    TabLayout mTabLayout;
    /**
     * Display format (French weekday, day, month, year) for the date menu title and the swipe
     * toasts. Stored dates always use Office.DateFormatter, and this formatter is only fed dates
     * parsed from that format.
     */
    @NonNull
    private static final SimpleDateFormat DateFormatterDialog = new SimpleDateFormat("EEE d MMM yyyy", Locale.FRENCH);
    /**
     * Prefs
     */
    @Nullable
    public static Context mContext = null;
    private PrefValues mPrefValues;
    /**
     * Request code that lets onActivityResult recognise a return from SettingsActivity.
     */
    private final static int SETTINGS_ACTIVITY_REQUEST = 1;
    /**
     * TASK
     */
    static boolean val;
    /**
     * The last download task started. LaunchDownloadTask starts a new one only when this is null
     * or no longer running, so any request made while a task runs is dropped.
     */
    private DownloadFilesTask mTask;

    NavigationView mNavigationView;

    /**
     * Set by the application-wide lifecycle callbacks: true when any activity of the app resumes,
     * false when one pauses.
     */
    public static boolean isForeground = false;
    /**
     * Original tint of the main button, captured on the first setFabColor call. It stays null
     * until then and is used to restore the plain look when coloured buttons are turned off.
     */
    @Nullable
    ColorStateList colorStateList = null;
    /**
     * True while the pause and speed buttons replace the main button. onDefilAuto only simulates a
     * pause click while it is set.
     */
    boolean isFabChevron = false;
    /*Firebase*/
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseAuth mAuth;
    private FirebaseRemoteConfig mRemoteConfig;
    /**
     * SYNC_INTERVAL works out to 60 × 60 = 3600 seconds and is the normal cache expiration for the
     * remote config fetch.
     */
    public static final long SYNC_INTERVAL_IN_MINUTES = 60L;
    public static final long  SECONDS_PER_MINUTE = 60L;
    public static final long SYNC_INTERVAL =
            SYNC_INTERVAL_IN_MINUTES * SECONDS_PER_MINUTE;
    Toolbar toolbar;

    @Override
    public void OnOfficesDayProgressUpdated() {

    }

    /**
     * Two-way map between navigation drawer item ids and office types, with one entry for each of
     * the eight office entries in the drawer.
     */
    private enum NAV_ITEM_TYPE {

        NAV_LECTURES(R.id.nav_lectures, Office.TYPE.LECTURES),
        NAV_LAUDES(R.id.nav_laudes, Office.TYPE.LAUDES),
        NAV_TIERCE(R.id.nav_tierce, Office.TYPE.TIERCE),
        NAV_SEXTE(R.id.nav_sexte, Office.TYPE.SEXTE),
        NAV_NONE(R.id.nav_none, Office.TYPE.NONE),
        NAV_VEPRES(R.id.nav_vepres, Office.TYPE.VEPRES),
        NAV_COMPLIES(R.id.nav_complies, Office.TYPE.COMPLIES),
        NAV_MESSE(R.id.nav_messe, Office.TYPE.MESSES);

        private final int id;
        @NonNull
        private final Office.TYPE type;

        NAV_ITEM_TYPE(int id, @NonNull Office.TYPE type) {
            this.id = id;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        @NonNull
        public Office.TYPE getType() {
            return type;
        }

        /**
         * Linear scan for the entry whose drawer id matches. Non-office items such as about,
         * contact and share return null, which is how onNavigationItemSelected tells them apart.
         */
        @Nullable
        public static NAV_ITEM_TYPE contains(int id) {
            NAV_ITEM_TYPE result = null;
            for (NAV_ITEM_TYPE itemType : NAV_ITEM_TYPE.values()) {
                if (id == itemType.getId()) {
                    result = itemType;
                    break;
                }
            }
            return result;
        }

        /**
         * Reverse lookup by office type. A type with no drawer entry returns null, and
         * NavigationMenuItemCheck then unchecks every office item.
         */
        @Nullable
        public static NAV_ITEM_TYPE contains(@NonNull Office.TYPE type) {
            NAV_ITEM_TYPE result = null;
            for (NAV_ITEM_TYPE itemType : NAV_ITEM_TYPE.values()) {
                if (type == itemType.getType()) {
                    result = itemType;
                    break;
                }
            }
            return result;
        }
    }

    //region ============ACTIVITY MANAGEMENT==============
    //region =====================CREATE===================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // PrefValues has to exist before initTheme, because the theme follows the night-mode
        // preference. initTheme has to run before super.onCreate and setContentView so the chosen
        // theme applies to the inflated layout.
        mPrefValues = new PrefValues(getApplicationContext());
        initTheme();
        super.onCreate(savedInstanceState);
        // Every findViewById call below needs this layout to be inflated first.
        setContentView(R.layout.activity_breviaire);
         /*res*/
        mContext = getApplicationContext();
        /*nav*/
        mNavigationView = findViewById(R.id.nav_view);
        // The activity handles drawer selections itself in onNavigationItemSelected.
        mNavigationView.setNavigationItemSelectedListener(this);
        /*initialisation*/
        initfab();
        // Registers the application-wide callbacks that switch the notification and daily-download
        // alarms on pause and resume.
        setupActivityListener();
        // Creates mCurrentOffice. It must come before ManagePrefValues, the download and any swipe
        // or menu handler, since all of them dereference it.
        ManageInitialPrefValues(savedInstanceState);
        /*Firebase*/
        /*logging...*/
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        /*Authentification*/
        mAuth = FirebaseAuth.getInstance();
        // The anonymous sign-in below completes asynchronously and then calls updateUI.
        mAuth.getCurrentUser();
        // Either outcome of the sign-in calls updateUI, which calls InitRemoteConfig, so a second
        // fetch follows the one started just below.
        InitFirebaseAuth();
        /*Config distance*/
        if (mRemoteConfig == null) {
            // Starts the remote config fetch. Its success handler rebuilds Bres and reloads the
            // header image.
            InitRemoteConfig();
        }
        /*Ressources statiques*/
        new Bres(mContext);
        /*barre d'action*/
        ManageActionBar();
        /*tab*/
        initManageTabLayout();
        /*Preferences*/
        ManagePrefValues();
        /*Image dynamique*/
        toggleSyncIcon();
        /*Lancer téléchargement*/
        LaunchDownloadTask(false);
        // The header image comes from the preference item. It is loaded again after settings
        // return and after remote config activates.
        LoadHeaderImage(mPrefValues.getPrefHeaderBackground());
        /*Invitation*/
        ReceiveAppInvitation();

    }
    //endregion

    //region ===============Save/Load Preferences===============
    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Saves the displayed date under CURRENT_DATE, so a recreated activity, for example after
        // rotation, reopens on that day instead of today.
        super.onSaveInstanceState(savedInstanceState);
        if (mCurrentOffice != null)
            savedInstanceState.putString("CURRENT_DATE", mCurrentOffice.getDate());
    }

    /**
     * Builds the shared Office. The date comes from saved state when present, otherwise from today
     * after PrefValues adjusts it. Zone, type and text options come from preferences. Any previous
     * mCurrentOffice is replaced.
     */
    private void ManageInitialPrefValues(@Nullable Bundle savedInstanceState) {
        /**
         * Initialisation
         */
        String date = null;
        if (savedInstanceState != null) {
            date = savedInstanceState.getString("CURRENT_DATE");
        }
        // No saved state, or saved state without a date, falls back to today's adjusted date.
        if (date == null) {
            /*Date du Jour Ajustée*/
            GregorianCalendar calendar = mPrefValues.getPrefAjustCompliesDate(new GregorianCalendar());
            // Formatting with Office.DateFormatter keeps this string in the same form the swipe
            // and menu code later parse back.
            date = Office.DateFormatter.format(calendar.getTime());
        }
        // The type chosen here decides which tab the first downloaded office opens on.
        mCurrentOffice = new Office(date, mPrefValues.getprefOfficeZone(), mPrefValues.getPrefOfficeType(),
                mPrefValues.getPrefAntienneFin(), mPrefValues.getPrefDoxologie(), mPrefValues.getPrefOfficeInvitatoire(),
                mPrefValues.getPrefActePenitentiel());

    }
    //endregion

    //region ====================Start/Stop/Destroy=================
    public void reload() {
        // Restarts this activity with its launch intent and no transition animation, so a changed
        // night-mode theme is applied by initTheme. The new instance gets no saved state, so it
        // starts again from today's adjusted date.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }
    /**
     * Applies display preferences to the pager, the tabs, the main button and the current office.
     * It needs initManageTabLayout, initfab and ManageInitialPrefValues to have run first. It
     * changes no page content by itself; UpdatePrefModeNuit re-renders afterwards.
     */
    @SuppressLint("RestrictedApi")
    private void ManagePrefValues() {
        mViewPager.setPagingEnabled(mPrefValues.getPrefTabSwipe());
        mTabLayout.setVisibility(mPrefValues.getPrefTab() ? View.VISIBLE : View.GONE);
        fab.setVisibility(mPrefValues.getPrefFab() ? View.VISIBLE : View.GONE);
        mCurrentOffice.setAntienneFin(mPrefValues.getPrefAntienneFin());
        mCurrentOffice.setDoxologie(mPrefValues.getPrefDoxologie());
        mCurrentOffice.setFont(mPrefValues.getPreffont());
        mCurrentOffice.setOffice_invitatoire(mPrefValues.getPrefOfficeInvitatoire());
        mCurrentOffice.setActePenitentiel(mPrefValues.getPrefActePenitentiel());
    }

    /**
     * Installs the toolbar as the action bar, makes the header swipeable for day-by-day
     * navigation, and lets a tap on the toolbar open the drawer.
     */
    private void ManageActionBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        navigation_header = findViewById(R.id.navigation_header_container);
        navigation_header.setLongClickable(true);
        // Each swipe parses the current office date, moves it one day and routes it through
        // onDateSetEvent, which downloads that day. It then toasts the new date and logs an
        // analytics event. GregorianCalendar.add handles month and year rollover, so a right swipe
        // on the first of a month lands on the last day of the previous month.
        navigation_header.setOnTouchListener(new OnSwipeTouchListener(mContext) {
            // A right swipe goes to the previous day.
            public void onSwipeRight() {
                try {
                    GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTime(Office.DateFormatter.parse(mCurrentOffice.getDate()));
                    calendar.add(GregorianCalendar.DAY_OF_MONTH, -1);
                    // The month is GregorianCalendar's zero-based month, which is what
                    // onDateSetEvent's GregorianCalendar constructor expects.
                    onDateSetEvent(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH));
                    Toast.makeText(getApplicationContext(), DateFormatterDialog.format(calendar.getTime()), Toast.LENGTH_SHORT).show();
                    sendFireStoreEvent("101", "GLISSER A DROITE", "Header Swipe");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // A left swipe goes to the next day.
            public void onSwipeLeft() {
                try {
                    GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTime(Office.DateFormatter.parse(mCurrentOffice.getDate()));
                    calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
                    onDateSetEvent(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH));
                    Toast.makeText(getApplicationContext(), DateFormatterDialog.format(calendar.getTime()), Toast.LENGTH_SHORT).show();
                    sendFireStoreEvent("101", "GLISSER A GAUCHE", "Header Swipe");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle only syncs the drawer indicator in the toolbar. Opening the drawer on a
        // toolbar tap is done by the click listener set below.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(GravityCompat.START);
            }
        });

    }
    //endregion

    //region ============Desactivation touchBack=================
    @Override
    public void onBackPressed() {
        // Back closes the most outward layer first: an open speed-dial menu, then an open drawer.
        // Only after that does it fall back to the default behaviour, which leaves the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (isFABOpen) {
            closeFABMenu();
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else super.onBackPressed();
    }
    //endregion

    //region =================Menu===============================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.breviaire, menu);
        // Keeps the menu so onDateSetEvent can update the date item. That method needs mMenu,
        // which exists only after this has run. The stored date is parsed and reformatted into the
        // French display form for the title.
        mMenu = menu;
        MenuItem action_date = mMenu.findItem(R.id.date);
        try {
            action_date.setTitle(DateFormatterDialog.format(Office.DateFormatter.parse(mCurrentOffice.getDate())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }

    //endregion

    //region ======================FAB=========================
    private void initfab() {
        // Looks up the floating button views, leaves only the main button's container visible, and
        // wires every button. The sub-buttons and the auto-scroll controls stay GONE until
        // showFABMenu or showFabDefilAuto reveal them.
        fabLayoutBG = findViewById(R.id.fabLayoutBG);
//Fab Layout 1, 2, 3
        fabLayout1 = findViewById(R.id.fabLayout1);
        fabLayout2 = findViewById(R.id.fabLayout2);
        fabLayout3 = findViewById(R.id.fabLayout3);
//fab layout globale
        fabLayout = findViewById(R.id.fabLayout);
//fab Title
        TextView title1 = findViewById(R.id.fabTitle1);
        TextView title2 = findViewById(R.id.fabTitle2);
        TextView title3 = findViewById(R.id.fabTitle3);
        fabTitleTab = new TextView[]{title1, title2, title3};
//Fab 1, 2, 3
        fab = findViewById(R.id.fab);
        fab1 = findViewById(R.id.fab1);
        fab2 = findViewById(R.id.fab2);
        fab3 = findViewById(R.id.fab3);
        // The order here sets the index used to pick icons from FabImageWhite and FabImageRed.
        fabTab = new FloatingActionButton[]{fab, fab1, fab2, fab3};

        fabLayoutPause = findViewById(R.id.fabLayoutPause);
        fabLayoutChevronDown = findViewById(R.id.fabLayoutChevronDown);
        fabLayoutChevronUp = findViewById(R.id.fabLayoutChevronUp);
        fabPause = findViewById(R.id.fabPause);
        fabChevronDown = findViewById(R.id.fabChevronDown);
        fabChevronUp = findViewById(R.id.fabChevronUp);
        // Start state: only the main button is showing. The dimmed background, the three
        // sub-buttons and the auto-scroll controls are hidden.
        fabLayout.setVisibility(View.VISIBLE);
        fabLayoutBG.setVisibility(View.GONE);
        fabLayout1.setVisibility(View.GONE);
        fabLayout2.setVisibility(View.GONE);
        fabLayout3.setVisibility(View.GONE);
        fabLayoutPause.setVisibility(View.GONE);
        fabLayoutChevronDown.setVisibility(View.GONE);
        fabLayoutChevronUp.setVisibility(View.GONE);

//Only close the fab when touching the background
        fabLayoutBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFABMenu();
            }
        });
//Only main fab is visible in the beginning
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFABOpen) {
                    showFABMenu();
                } else {
                    closeFABMenu();
                }
            }

        });
        // The sync button forces a fresh download of the current date, passing "1" as forceDL.
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*téléchargement*/
                LaunchDownloadTask(true);
            }
        });
        // Flips the stored night-mode preference and restarts the activity, because initTheme only
        // reads that preference during onCreate.
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPrefValues.setPrefModeNuit(mPrefValues.isPrefModeNuit() ?
                        AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
                reload();
            }
        });
        // Turns on the auto-scroll preference, collapses the menu, starts scrolling through
        // TabFragment, and swaps the main button for the pause and speed controls.
        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPrefValues.setPrefDefilAuto(true);
                if (isFABOpen)
                    closeFABMenu();
                // Called statically on TabFragment, so it does not go through any particular page
                // instance here.
                TabFragment.AutoScrollViewStart(1);
                showFabDefilAuto();
            }
        });
        // Turns off the auto-scroll preference and brings back the main button once the controls'
        // animation ends. Only the preference and the buttons are changed here.
        fabPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPrefValues.setPrefDefilAuto(false);
                closeFabDefilAuto();
            }
        });
        // Lowers the stored scroll speed by 20, for example from 100 to 80. No bound is applied in
        // this method, so any limit depends on PrefValues.
        fabChevronDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int v = mPrefValues.getPrefDefilVitesse();
                mPrefValues.setPrefDefilVitesse(v - 20);
            }
        });
        // Raises the stored scroll speed by 20, for example from 80 to 100, again with no bound
        // applied here.
        fabChevronUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int v = mPrefValues.getPrefDefilVitesse();
                mPrefValues.setPrefDefilVitesse(v + 20);
            }
        });
    }

    /**
     * Makes the sub-buttons visible before sliding them up by three increasing dimensions, so they
     * stack above the main button. The third button is shown only when auto-scroll is allowed,
     * although it is animated either way.
     */
    private void showFABMenu() {
        isFABOpen = true;
        fabLayout1.setVisibility(View.VISIBLE);
        fabLayout2.setVisibility(View.VISIBLE);
        if (mPrefValues.getPrefDefilAutoUnable())
            fabLayout3.setVisibility(View.VISIBLE);
        fabLayoutBG.setVisibility(View.VISIBLE);
        // This 225° turn is relative, and closeFABMenu undoes it with −225°. Open and close calls
        // must therefore alternate, or the main icon is left at a different angle.
        fab.animate().rotationBy(225);
        fabLayout1.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
        fabLayout2.animate().translationY(-getResources().getDimension(R.dimen.standard_100));
        fabLayout3.animate().translationY(-getResources().getDimension(R.dimen.standard_145));
    }

    /**
     * Hides the dimmed background at once and slides the sub-buttons back. They are set GONE only
     * when fabLayout3's animation ends, and only if the menu is still closed by then.
     */
    private void closeFABMenu() {
        isFABOpen = false;
        fabLayoutBG.setVisibility(View.GONE);
        fab.animate().rotationBy(-225);
        fabLayout1.animate().translationY(0);
        fabLayout2.animate().translationY(0);
        // ViewPropertyAnimator keeps this listener for later animations of fabLayout3, including
        // the opening slide in showFABMenu. The isFABOpen check stops that end event from hiding a
        // menu that has just opened.
        fabLayout3.animate().translationY(0).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isFABOpen) {
                    fabLayout1.setVisibility(View.GONE);
                    fabLayout2.setVisibility(View.GONE);
                    fabLayout3.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    /**
     * Replaces the main button with the pause and two speed buttons, closing the speed-dial menu
     * first if it is open. Each of the three layouts ends up VISIBLE whatever its previous state.
     */
    public void showFabDefilAuto() {
        isFabChevron = true;
        if (isFABOpen)
            closeFABMenu();
        fabLayout.setVisibility(View.GONE);
        if (fabLayoutPause.getVisibility() == View.VISIBLE)
            fabLayoutPause.setVisibility(View.GONE);
        fabLayoutPause.setVisibility(View.VISIBLE);
        if (fabLayoutChevronDown.getVisibility() == View.VISIBLE)
            fabLayoutChevronDown.setVisibility(View.GONE);
        fabLayoutChevronDown.setVisibility(View.VISIBLE);
        if (fabLayoutChevronUp.getVisibility() == View.VISIBLE)
            fabLayoutChevronUp.setVisibility(View.GONE);
        fabLayoutChevronUp.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the speed buttons back to rest. When fabLayoutChevronUp's animation ends, it hides
     * all three auto-scroll controls and shows the main button again.
     */
    private void closeFabDefilAuto() {
        isFabChevron = false;
        fabLayoutChevronDown.animate().translationY(0);
        fabLayoutChevronUp.animate().translationY(0).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fabLayoutPause.setVisibility(View.GONE);
                fabLayoutChevronDown.setVisibility(View.GONE);
                fabLayoutChevronUp.setVisibility(View.GONE);
                fabLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Turns the sync icon a further 45° backwards on each call. The turns add up, so eight
     * progress updates make one full turn.
     */
    private void toggleSyncIcon() {
        fab1.animate().rotationBy(-45);
    }

    /**
     * Resolves a theme attribute, following references, and returns the raw data of the resolved
     * value, which the callers use as a colour.
     */
    @ColorInt
    private int getColorFromAttribute(@AttrRes int ATTR_position) {
        //ATTR_position peut être passé par un ID (r.R.attr...)
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(ATTR_position, typedValue, true);
        return typedValue.data;
    }

    /**
     * When coloured buttons are enabled, tints all four buttons with the liturgical colour. White
     * gets the red icon set with titles in the theme's primary colour; any other colour gets the
     * plain icons with titles in that colour. When disabled, it restores the captured tint, the
     * plain icons and primary-coloured titles, and ignores the colour argument.
     */
    private void setFabColor(@NonNull Office.COULEUR_LITURGIQUE couleur) {
        // The capture happens on the first call, before any recolouring, so it holds the layout's
        // original tint.
        if (colorStateList == null)
            colorStateList = fab.getBackgroundTintList();

        if (mPrefValues.getPrefColorFab()) {
            for (FloatingActionButton floatingActionButton : fabTab) {
                floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), couleur.getId())));
            }
            for (TextView textView : fabTitleTab) {
                textView.setTextColor(getResources().getColor(couleur.getId()));
            }

            // The colour is matched by its resource id, so only the white liturgical colour takes
            // the red icons.
            if (couleur.getId() == R.color.blanc_litugique) {
                for (int i = 0; i < fabTab.length; i++) {
                    fabTab[i].setImageResource(FabImageRed[i]);
                }

                for (TextView textView : fabTitleTab) {
                    textView.setTextColor(getColorFromAttribute(R.attr.colorPrimary));
                }
            } else {
                for (int i = 0; i < fabTab.length; i++) {
                    fabTab[i].setImageResource(FabImageWhite[i]);
                }

                for (TextView textView : fabTitleTab) {
                    textView.setTextColor(getResources().getColor(couleur.getId()));
                }
            }
        } else {
            // Nothing is restored if no tint was ever captured.
            if (colorStateList != null) {

                for (FloatingActionButton floatingActionButton : fabTab) {
                    floatingActionButton.setBackgroundTintList(colorStateList);
                }
                for (TextView textView : fabTitleTab) {
                    textView.setTextColor(getColorFromAttribute(R.attr.colorPrimary));
                }
                for (int i = 0; i < fabTab.length; i++) {
                    fabTab[i].setImageResource(FabImageWhite[i]);
                }

                for (TextView textView : fabTitleTab) {
                    textView.setTextColor(getColorFromAttribute(R.attr.colorPrimary));
                }
            }
        }

    }
    //endregion

    //region =================Click Activity=====================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == SETTINGS_ACTIVITY_REQUEST) {
            // Any return from settings, whatever its result code, re-applies preferences, which
            // may restart the activity, and reloads the header image.
            UpdatePrefModeNuit();
            LoadHeaderImage(mPrefValues.getPrefHeaderBackground());
        }
    }

    /**
     * Re-applies display preferences. If the night mode changed, it acknowledges the change in
     * PrefValues and restarts the activity so the new theme is used. Otherwise it only re-renders
     * the current office with the new options.
     */
    public void UpdatePrefModeNuit() {
        ManagePrefValues();
        if (mPrefValues.isPrefModeNuitChange()) {
            mPrefValues.PrefModeNuitUpdate();
            this.reload();
        } else showOfficeOnWebview(mCurrentOffice);
    }

    /**
     * Logs a SELECT_CONTENT analytics event carrying the given id, name and content type strings.
     */
    void sendFireStoreEvent(String id, String name, String content_type) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Close finishes the activity and then still reaches the superclass call through break.
     * Settings opens for a result so onActivityResult can re-apply changes. The date item opens
     * CalendarFragment with the current date, zone key and auto-delete day count.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_close: {
                finish();
                break;
            }
            case R.id.action_settings: {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST);
                return true;
            }
            case R.id.date: {
                mCurrentOffice.officedujour = true;
                DialogFragment picker = new CalendarFragment();

                // These argument keys are what the picker fragment receives. The zone is passed by
                // its key, not as the enum.
                Bundle args = new Bundle();
                args.putString("date", mCurrentOffice.getDate());
                args.putString("zone", mCurrentOffice.getZone().getKey());
                args.putInt("nbr_days_delete", mPrefValues.getPrefAutoDelete());
                picker.setArguments(args);
                picker.setCancelable(true);
                picker.show(getSupportFragmentManager(), "datePicker");
                sendFireStoreEvent("10", "CHANGEMENT DE DATE", "date");
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the chosen day with a zero-based month, stores it in the shared office in
     * Office.DateFormatter form, and refreshes the menu title. It then downloads without forcing.
     * The office type is untouched, so the same tab is shown for the new day.
     */
    @Override
    public void onDateSetEvent(int year, int month, int day) {
        /*Date Picker*/
        GregorianCalendar calendar = new GregorianCalendar(year, month, day);
        mCurrentOffice.setDate(Office.DateFormatter.format(calendar.getTime()));
        MenuItem action_date = mMenu.findItem(R.id.date);
        try {
            action_date.setTitle(DateFormatterDialog.format(Office.DateFormatter.parse(mCurrentOffice.getDate())));
            // The download sits inside the try, so if reparsing the freshly stored date failed, no
            // download would start.
            LaunchDownloadTask(false);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTabFragmentClickEvent(@NonNull String url) {

        if (url.startsWith("http://actualiser")) {
            LaunchDownloadTask(true);
            Log.d(TAG, "ACTUALISER");
            return true;
        } else Log.d(TAG, "ERREUR CLICK NON GERE");
        return false;
    }

    /**
     * A page asks to start or stop auto-scroll by simulating clicks on the same buttons, so both
     * go through one path. A stop is ignored unless the auto-scroll controls are showing. The
     * return value is false in both cases.
     */
    @Override
    public boolean onDefilAuto(Boolean start) {
        if (start)
            fab3.performClick();
        else if (isFabChevron)
            fabPause.performClick();
        return false;
    }

    /**
     * Office entries set the office type and move the pager to that page. About and contact open
     * dialogs, and share opens a chooser with the invitation text. In every case the drawer is
     * closed and the selection is reported as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        NAV_ITEM_TYPE type = NAV_ITEM_TYPE.contains(id);
        if (type != null) {
            mCurrentOffice.setType(type.getType());
            // The pager index is the type's getValue, which has to match the tab order built in
            // initManageTabLayout from Office.TYPE.values().
            mViewPager.setCurrentItem(mCurrentOffice.getType().getValue());

        } else if (id == R.id.nav_a_propos) {
            new AproposDialogFragment().show(getSupportFragmentManager(), "A Propos");
        } else if (id == R.id.nav_contact) {
            new ContactDialogFragment().show(getSupportFragmentManager(), "Contact");
        } else if (id == R.id.nav_share) {
            /*Invitation de contact*/
            Intent intent = new Intent();
            // The share text is the invitation message, a blank line, then the deep link, sent as
            // plain text.
            intent.setAction(Intent.ACTION_SEND);
            String message = getString(R.string.invitation_message)
                    + "\n\n" + getString(R.string.invitation_deep_link);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Bréviaire app");
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, "Envoyer une invitation avec..."));
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Checks only the drawer item for the given type and unchecks the other office items.
     */
    void NavigationMenuItemCheck(Office.TYPE type) {
        NAV_ITEM_TYPE current_id = NAV_ITEM_TYPE.contains(type);
        Menu menu = mNavigationView.getMenu();
        for (NAV_ITEM_TYPE value : NAV_ITEM_TYPE.values()) {
            int ID = value.getId();
            // If an item is missing, setChecked throws, and the empty catch lets the loop go on
            // with the remaining items.
            try {
                MenuItem item = menu.findItem(ID);
                if (value != current_id) {
                    item.setChecked(false);
                } else
                    item.setChecked(true);
            } catch (Exception e) {
            }
        }
    }

    //endregion

    //region =================Update ViewPager====================

    private void showOfficeOnWebview(@NonNull Office office) {
        // Chooses the HTML text colour for the night or day theme, makes the given office the
        // shared one, and hands it to the pager adapter, creating the adapter on the first call.
        // It then selects the office's tab, checks its drawer item, sets the title, closes the
        // speed-dial menu and fills the header.
        HtmlFormat.col_text = mPrefValues.isPrefModeNuit() ? "#ffffff" : "#130E0A";
        mCurrentOffice = office;
        // The adapter is created once and kept; later offices are passed to it through setOffice.
        if (mViewPager.getAdapter() == null) {
            mViewPager.setAdapter(new BrevPagerAdapter(getSupportFragmentManager(), office));
        }
        ((BrevPagerAdapter) mViewPager.getAdapter()).setOffice(office);
        mViewPager.setCurrentItem(office.getType().getValue());
        NavigationMenuItemCheck(office.getType());
        BreviaireActivity.this.setTitle(office.getType().getTitle());
        if (isFABOpen)
            closeFABMenu();
        setHeader(office);
        Log.d(TAG, "SHOWOFFICEONWEBVIEW");
    }

    /**
     * Fills the collapsing header from the office's ordo. It sets the title and subtitle, psalter
     * reference, degree, colour swatch and up to three optional memorials, and colours the app bar
     * and buttons.
     */
    private void setHeader(@NonNull Office office) {
        View appBar = findViewById(R.id.appbarlayout);
        Ordo ordo = office.getOrdo();

        RelativeLayout headerLayout = findViewById(R.id.navigation_header_container);
        TextView titre = findViewById(R.id.toolbar_titre);
        // Both title lines shrink or grow uniformly between 1 and 120 dip in 1-dip steps to fit
        // their boxes.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titre, 1, 120, 1, TypedValue.COMPLEX_UNIT_DIP);
        TextView soustitre = findViewById(R.id.toolbar_sous_titre);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(soustitre, 1, 120, 1, TypedValue.COMPLEX_UNIT_DIP);
        TextView psautier = findViewById(R.id.psautier);
        TextView couleur_liturgique = findViewById(R.id.toolbar_couleur_liturgique);
        TextView degre = findViewById(R.id.toolbar_degre);
        TextView memFac = findViewById(R.id.toolbar_memfac);

        int memfacLayoutId[] = {R.id.toolbar_memfac1, R.id.toolbar_memfac2, R.id.toolbar_memfac3};
        int memfacTextId[] = {R.id.toolbar_memfac_text1, R.id.toolbar_memfac_text2, R.id.toolbar_memfac_text3};
        int memfacCouleurliturgique[] = {R.id.toolbar_memfac_couleurlit1, R.id.toolbar_memfac_couleurlit2, R.id.toolbar_memfac_couleurlit3};

        // An empty ordo hides the whole header and returns early, leaving the colours and texts
        // from the previous office untouched.
        if (ordo.isEmpty()) {
            headerLayout.setVisibility(View.GONE);
            return;
        } else {
            headerLayout.setVisibility(View.VISIBLE);
        }

        // The toolbar itself is transparent, so the colour applied to the app bar below shows
        // through.
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // With coloured buttons enabled, the white liturgical colour uses the theme's header
        // background for the app bar and scrim, and any other colour uses that colour. With the
        // option off, the app bar takes the header background, the scrim the primary colour, and
        // setFabColor restores the plain buttons.
        if (mPrefValues.getPrefColorFab()) {
            setFabColor(ordo.getCouleur());
            if (ordo.getCouleur() == Office.COULEUR_LITURGIQUE.BLANC) {
                if (appBar != null)
                    appBar.setBackgroundColor(getColorFromAttribute(R.attr.header_background));
                collapsingToolbar.setContentScrimColor(getColorFromAttribute(R.attr.header_background));
            } else {
                if (appBar != null)
                    appBar.setBackgroundColor(getResources().getColor(ordo.getCouleur().getId()));
                collapsingToolbar.setContentScrimColor(getResources().getColor(ordo.getCouleur().getId()));
            }
        } else {
            if (appBar != null)
                appBar.setBackgroundColor(getColorFromAttribute(R.attr.header_background));
            collapsingToolbar.setContentScrimColor(getColorFromAttribute(R.attr.colorPrimary));
            setFabColor(Office.COULEUR_LITURGIQUE.ROUGE);
        }
        psautier.setText("");
        psautier.setVisibility(View.VISIBLE);
        // On a day whose name contains "férie" or "ferie", the title is the day followed directly
        // by the psalter number and the subtitle is the week. Otherwise the psalter reference gets
        // its own line, the title is the first part of the day name, and the subtitle is the
        // second part if there is one, or else the week.
        if (ordo.getJour_liturgique_nom().toLowerCase().contains("férie") || ordo.getJour_liturgique_nom().toLowerCase().contains("ferie")) {
            titre.setText(ordo.getJour() + ordo.getPsautier().getNum());
            soustitre.setText(ordo.getSemaine().toHtml());
        } else {
            psautier.setText(ordo.getPsautier().getRef());
            titre.setText(ordo.Jour_liturgique_nomToHtml()[0]);
            if (ordo.Jour_liturgique_nomToHtml().length > 1)
                soustitre.setText(ordo.Jour_liturgique_nomToHtml()[1]);
            else soustitre.setText(ordo.getSemaine().toHtml());
        }
        // The degree label is upper-cased and left empty for an ordinary weekday degree.
        if (ordo.getDegre() != Office.DEGRE.FERIE)
            degre.setText(ordo.getDegre().getName().toUpperCase());
        else degre.setText("");
        couleur_liturgique.setBackgroundResource(ordo.getCouleur().getId());
        // With no memorials the label is hidden. One memorial gives the singular label and two or
        // more the plural.
        Ordo.Saint memFacs[] = ordo.getMemoiresFacultatives();
        if (memFacs != null) {
            if (memFacs.length > 1)
                memFac.setText("Mémoires facultatives :");
            else
                memFac.setText("Mémoire facultative :");
            memFac.setVisibility(View.VISIBLE);
        } else memFac.setVisibility(View.GONE);
        // There are always three memorial rows. Row i shows memorial i when it exists and is
        // hidden otherwise, so with two memorials rows 1 and 2 show and row 3 is GONE. Any
        // memorial beyond the third is not shown.
        for (int i = 0; i < 3; i++) {
            LinearLayout mLayout = findViewById(memfacLayoutId[i]);
            TextView mTetxt = findViewById(memfacTextId[i]);
            TextView mColor = findViewById(memfacCouleurliturgique[i]);
            if (memFacs != null && i < memFacs.length) {
                mLayout.setVisibility(View.VISIBLE);
                mTetxt.setText(memFacs[i].getNom());
                mColor.setBackgroundResource(memFacs[i].getCouleur().getId());
            } else mLayout.setVisibility(View.GONE);
        }


    }


    //endregion

    //region ===========Full screen==============================
    @SuppressLint("NewApi")
    private void prepare_fullscreen() {
        // Sets the window to full screen. From API 21, it also hides the navigation bar in sticky
        // immersive mode and makes both system bars translucent.
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            // Hide the navigation bar, immersive sticky mode.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            decorView.setSystemUiVisibility(uiOptions);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * When the full-screen preference is on, the system UI flags are set again each time the
     * window regains focus, so the bars hide again after dialogs or other windows.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mPrefValues != null) {
            if (mPrefValues.getPrefFullScreen()) {
                if (hasFocus) {
                    prepare_fullscreen();
                }
            }
        }
    }
    //endregion

    //region  ===========Manage Tab layout================
    private void initManageTabLayout() {
        /**
         * NOTE: Layout d'onglet
         */
        mTabLayout = findViewById(R.id.tab_layout);
        // One tab per Office.TYPE, in declaration order, so tab position p is
        // Office.TYPE.values()[p], which onTabSelected relies on.
        for (Office.TYPE type : Office.TYPE.values()) {
            mTabLayout.addTab(mTabLayout.newTab().setText(type.getTitle()));
        }
        // Centred, scrollable tabs, since there is one tab for each office type.
        mTabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        mViewPager = findViewById(R.id.pager);
        // Pager swipes select the matching tab, which also fires onTabSelected below and keeps the
        // office type in step. The tab listener handles the other direction.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // Keeps every page alive at once, so switching tabs never recreates a page.
        mViewPager.setOffscreenPageLimit(mTabLayout.getTabCount());
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
                // Relies on tab position equalling the index in Office.TYPE.values(), as set up
                // above.
                mCurrentOffice.setType(Office.TYPE.values()[tab.getPosition()]);
                // The title and drawer check follow the newly selected type.
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setTitle(mCurrentOffice.getType().getTitle());
                NavigationMenuItemCheck(mCurrentOffice.getType());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The over-swipe handler is installed only if the preference is on when the activity is
        // created. Changing it later takes effect after the activity is recreated.
        if (mPrefValues.getPrefTabOverSwipe())
            mViewPager.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {
                // Swiping past the first page goes to the previous day on the MESSES type. Repeats
                // are ignored until more than 3000 ms have passed since the last accepted one or
                // since the activity was built. An over-swipe 2 seconds after start does nothing,
                // while one 4 seconds after does.
                public void onSwipeOutAtStart() {

                    try {
                        if (new GregorianCalendar()
                                .getTimeInMillis() - calendarStart.getTimeInMillis() > 3000) {
                            GregorianCalendar calendar = new GregorianCalendar();
                            calendar.setTime(Office.DateFormatter.parse(mCurrentOffice.getDate()));
                            calendar.add(GregorianCalendar.DAY_OF_MONTH, -1);
                            // The type is set before onDateSetEvent starts the download, so it
                            // travels with the office handed to the task.
                            mCurrentOffice.setType(Office.TYPE.MESSES);
                            ActionBar actionBar = getSupportActionBar();
                            if (actionBar != null)
                                actionBar.setTitle(Office.TYPE.MESSES.getTitle());
                            onDateSetEvent(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH));
                            calendarStart = new GregorianCalendar();
                            Toast.makeText(getApplicationContext(), DateFormatterDialog.format(calendar.getTime()), Toast.LENGTH_SHORT).show();
                        }
                    } catch (
                            ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Swiping past the last page goes to the next day, under the same 3000 ms spacing.
                // A MESSES office moves to LECTURES; any other type is kept.
                public void onSwipeOutAtEnd() {
                    GregorianCalendar calendar;
                    try {
                        if (new GregorianCalendar()
                                .getTimeInMillis() - calendarEnd.getTimeInMillis() > 3000) {
                            calendar = new GregorianCalendar();
                            calendar.setTime(Office.DateFormatter.parse(mCurrentOffice.getDate()));
                            calendar.add(GregorianCalendar.DAY_OF_MONTH, +1);
                            if (mCurrentOffice.getType() == Office.TYPE.MESSES) {
                                mCurrentOffice.setType(Office.TYPE.LECTURES);
                                ActionBar actionBar = getSupportActionBar();
                                if (actionBar != null)
                                    actionBar.setTitle(Office.TYPE.LECTURES.getTitle());
                            }
                            onDateSetEvent(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH));
                            calendarEnd = new GregorianCalendar();
                            Toast.makeText(getApplicationContext(), DateFormatterDialog.format(calendar.getTime()), Toast.LENGTH_SHORT).show();
                        }
                    } catch (
                            ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Time of the last accepted over-swipe at each end, initially the time the activity was
     * constructed, which the 3000 ms spacing is measured from.
     */
    GregorianCalendar calendarStart = new GregorianCalendar();
    GregorianCalendar calendarEnd = new GregorianCalendar();

    //endregion

    //region =================Telechargement Office===============
    public void LoadHeaderImage(@NonNull PlItem plItem) {
        // PlItem decides how to fill the expanded header image, using the static application
        // context.
        ImageView expandedImage = findViewById(R.id.expandedImage);
        plItem.manageImage(mContext, expandedImage);
    }

    /**
     * Prepares the static resources and starts a DownloadFilesTask for the current date. The task
     * gets the date, "1" or null for forcing, "yes", and the auto-download preference as text. The
     * loading overlay is shown only when a task really starts.
     */
    public void LaunchDownloadTask(boolean actualisation) {
        String sync = String.valueOf(mPrefValues.getPrefAutoDownload());
        String forceDL = null;
        if (actualisation)
            forceDL = "1";
        Bres.installInit(mContext);
        Bres.update();
        mCurrentOffice.getOrdo();
        String two_weeks = "yes";
        // An AsyncTask can run only once, so every accepted request builds a new one. A request
        // made while one is running is dropped, even a forced refresh.
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = new DownloadFilesTask(this, mCurrentOffice);
            setLoading(true);
            // The task reports back through OnOfficeDownloadProgressUpdate, OnOfficeUpdated and
            // OnOfficesDownloadFinished.
            mTask.execute(mCurrentOffice.getDate(), forceDL, two_weeks, sync);
            // Called on the task right after it starts, still on the calling thread.
            mTask.AutoEffacementOffice();
        }
    }

    /**
     * Finds and caches the drawer header texts on first use. Either view can still be null while
     * the header is not in the hierarchy, so each is checked before autosizing is applied.
     */
    private void updateNavHeaderTextSize() {
        if (mNav_breviaire == null)
            mNav_breviaire = findViewById(R.id.nav_breviaire);
        if (mNav_breviaire != null) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mNav_breviaire, 1, 120, 1, TypedValue.COMPLEX_UNIT_DIP);
        }
        if (mNav_breviaire_summary == null)
            mNav_breviaire_summary = findViewById(R.id.nav_breviaire_summary);
        if (mNav_breviaire_summary != null) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mNav_breviaire_summary, 1, 120, 1, TypedValue.COMPLEX_UNIT_DIP);
        }
    }

    /**
     * Each progress update turns the sync icon 45° further.
     */
    @Override
    public void OnOfficeDownloadProgressUpdate(Integer... values) {

        toggleSyncIcon();
    }

    /**
     * The downloaded office replaces the shared one. The overlay is hidden before the office is
     * rendered.
     */
    @Override
    public void OnOfficeUpdated(Office office) {
        setLoading(false);
        showOfficeOnWebview(office);
        updateNavHeaderTextSize();
    }

    /**
     * The end of all downloads hides the overlay, even when no office update came in.
     */
    @Override
    public void OnOfficesDownloadFinished() {
        setLoading(false);
    }

    /**
     * View.post queues the visibility change on the UI thread, so the download callbacks can call
     * this from another thread.
     */
    protected void setLoading(final boolean loading) {
        final RelativeLayout loadingOverlay = findViewById(R.id.loadingOverlay);
        if (loadingOverlay != null) {
            loadingOverlay.post(new Runnable() {
                @Override
                public void run() {
                    if (loading) {
                        loadingOverlay.setVisibility(View.VISIBLE);
                    } else {
                        loadingOverlay.setVisibility(View.GONE);
                    }

                }
            });
        }
    }
    //endregion

    //region =============Active but in background==================
    private void setupActivityListener() {
        // These callbacks are registered on the Application, so they fire for every activity of
        // the app, not just this one. Resume stops the office notification alarm and marks the app
        // as foreground. Pause starts the notification and daily download alarms and clears the
        // flag.
        getApplication().
                registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        // While any activity of the app is in front, office notifications are
                        // switched off.
                        isForeground = true;
                        OfficeNotifications notifications = new OfficeNotifications(mContext);
                        notifications.stopAlarm();

                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        // Leaving an activity re-arms both alarms. Moving from here to settings
                        // triggers this pause and then the settings activity's resume.
                        OfficeNotifications notifications = new OfficeNotifications(mContext);
                        notifications.startAlarm();
                        /*Alarm de synchronisation*/
                        DailyDownload dailyDownload = new DailyDownload(mContext);
                        dailyDownload.startAlarm();
                        isForeground = false;
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // A recreated activity registers its own callbacks.
                        if (activity == BreviaireActivity.this)
                            getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                });
    }
    //endregion


    //endregion
    //regin ================ Firebase ===========================
    private void updateUI(@Nullable FirebaseUser currentUser) {
        /*User*/
        InitRemoteConfig();
    }

    /**
     * Signs in anonymously. Success and failure both end in updateUI, so remote config is fetched
     * whatever the outcome. The listener is tied to this activity.
     */
    protected void InitFirebaseAuth() {
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInAnonymously:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            Log.w(TAG, "signInAnonymously:failure", task.getException());
                            updateUI(null);
                        }
                    }
                });
    }

    /**
     * Sets defaults from XML, then fetches with a 3600-second cache, or 30 seconds in developer
     * mode or when CONFIG_STALE is set. On success it activates the values, rebuilds Bres, reloads
     * the header image and clears CONFIG_STALE. A stale flag therefore gives one short-cache
     * fetch, then the next fetch is back to 3600.
     */
    private void InitRemoteConfig() {
        mRemoteConfig = FirebaseRemoteConfig.getInstance();
        mRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // cache expiration in seconds.
        long cacheExpiration = SYNC_INTERVAL; // 1 hour in seconds.

        // In developer mode or when the config is marked stale, fetch with a short cache expiration.
        if (mRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()
                || PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("CONFIG_STALE", false)) {
            // A failed fetch leaves CONFIG_STALE as it was, so the next attempt still uses this
            // short expiry.
            cacheExpiration = 30;/*Changement immédiat*/
        }

        mRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            mRemoteConfig.activate();
                            new Bres(mContext);
                            /*Update header image remote*/
                            LoadHeaderImage(mPrefValues.getPrefHeaderBackground());
                            // The flag is cleared only after activation and the dependent reloads
                            // have run.
                            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("CONFIG_STALE", false).apply();
                        }
                    }

                });
    }


    /**
     * Reads any dynamic link from the launching intent. No data and failures are both just logged.
     */
    private void ReceiveAppInvitation() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        // Launches without a dynamic link reach this branch and stop here.
                        if (data == null) {
                            Log.d(TAG, "getInvitation: no data");
                            return;
                        }
                        // Get the deep link
                        data.getLink();
                        // Extract invite
                        FirebaseAppInvite invite = FirebaseAppInvite.getInvitation(data);
                        if (invite != null) {
                            invite.getInvitationId();
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "getDynamicLink:onFailure", e);
                    }
                });
    }


    /**
     * Sets both the app-wide default and this activity's local night mode, and picks the dark or
     * light theme to match. It runs only from onCreate, so a change of preference needs reload.
     */
    private void initTheme() {
        if (mPrefValues.isPrefModeNuit()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.AppThemeDark);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            setTheme(R.style.AppTheme);
        }
    }
}
