/*
 * Runs the full activity under Robolectric and reads what it renders: the HTML last handed to each
 * tab's WebView, the header views and their colours, the zone store in SharedPreferences and the
 * page's JavaScript interface. Some tests use the data behind startApp. Others copy sample office
 * files into a temporary folder laid out as TYPE/date/romain.json, start AelfServer over it and
 * point "pref_api_url" at it. Offices left out of that folder fail to download, so partial days
 * can be tested. Before each test both background images are turned off; after each test any
 * server that was started is stopped.
 */
package com.quaderio.breviaires;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaderio.breviaires.fragments.TabFragment;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.office.Office.TYPE;
import com.quaderio.breviaires.office.WebviewInterface;
import com.quaderio.breviaires.stubs.AelfServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, office pages, header, retry link and page texts, served by the AELF stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfficePagesTest extends AppTestBase {

    /**
     * JUnit creates a new temporary folder for each test and deletes it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stays null in the tests that do not start a server, which is why stopOwnServer checks it.
     */
    private AelfServer own;

    /** Robolectric's default (legacy) graphics cannot decode the header and page image files. */
    @Before
    public void noBackgroundImages() {
        // "Aucun" is stored for both the header and the page background, and it is stored before
        // startApp.
        prefs().edit().putString("HeaderBrevListPreference", "Aucun").putString("OfficeBrevListPreference", "Aucun").commit();
    }

    @After
    public void stopOwnServer() {
        if (own != null) own.stop();
    }

    @Test
    public void startShowsTheOfficeOfTheHourAndStoresTodayAndTheNextDaysInTheZoneStore() throws Exception {
        GregorianCalendar day = new GregorianCalendar();
        String[] days = new String[3];
        // The calendar moves forward one day only after each date is formatted, so days holds
        // today and the next two days.
        for (int i = 0; i < 3; i++, day.add(Calendar.DATE, 1)) days[i] = Office.DateFormatter.format(day.getTime());
        File folder = tmp.newFolder();
        // Only today's offices are served. The checks on the two later days only look for keys in
        // the store.
        serve(folder, days[0], TYPE.values());
        own = AelfServer.start(folder, 0);
        // Every hour before 24:00 falls in the Vêpres slot; no hour moves the date back.
        SharedPreferences.Editor e = prefs().edit().putString("pref_api_url", own.baseUrl()).putBoolean("zone_canada", true).putString("download_periode", "2");
        for (String o : new String[]{"lectures", "laudes", "tierce", "sexte", "none", "vepres"}) e.putString("heure_" + o, "0:0");
        e.putString("heure_complies", "24:0").commit();

        BreviaireActivity activity = Robolectric.buildActivity(BreviaireActivity.class).setup().get();
        waitForDownload(activity);
        final SharedPreferences store = app.getSharedPreferences("JBSG_AELF_zone_canada", 0);
        // The later days are stored after the first page shows, so the test waits for the last
        // one.
        waitFor(() -> store.contains(days[2]));

        assertEquals("VÊPRES", activity.getTitle().toString());
        assertEquals(TYPE.VEPRES.getValue(), ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(page(activity, TYPE.VEPRES).contains("Ô Sagesse, sortie de la bouche du Très-Haut"));
        for (String d : days) assertTrue(d, store.contains(d));
        // Each stored day is a JSON array indexed by TYPE value; each entry is an object keyed by
        // the office's name.
        assertTrue(new JSONArray(store.getString(days[0], "")).getJSONObject(TYPE.VEPRES.getValue()).has("vepres"));
        // With the Canadian zone chosen, nothing is written to the Roman store.
        assertFalse(app.getSharedPreferences("JBSG_AELF_zone_romain", 0).contains(days[0]));
    }

    @Test
    public void officePagesShowEachOfficeAndTheMassFromTheDayAndTheDocuments() {
        prefs().edit().putString("download_periode", "1").commit();
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();

        String lectures = page(activity, TYPE.LECTURES);
        // By default the invitatory goes to Laudes, so Lectures opens with the ordinary verse.
        assertTrue(lectures.contains("Dieu, viens à mon aide") && !lectures.contains("PSAUME INVITATOIRE"));
        assertTrue(lectures.contains("<h2inline>PSAUME 43.&nbsp;</h2inline><leftinline><b>Malheurs du peuple de Dieu"));
        // The part number of psalm 43 is shown in red in place of its "43-II" reference.
        assertTrue(lectures.contains("<br>II<br></myred>") && !lectures.contains("PSAUME 43-II"));
        assertTrue(lectures.contains("LECTURE <ref>Is 45, 1-8</ref>") && lectures.contains("<h2center>Lettre de saint Léon le Grand"));

        String laudes = page(activity, TYPE.LAUDES);
        assertTrue(laudes.contains("Seigneur, ouvre mes lèvres") && laudes.contains("PSAUME INVITATOIRE 94"));
        assertTrue(laudes.contains("Le Seigneur est proche : venez, adorons-le !"));
        assertTrue(laudes.contains("De toi, cité de Dieu, on dit des merveilles."));
        assertTrue(laudes.contains("<coltext> Le bon Pasteur</coltext>") && laudes.contains("<b>Benedictus</b>"));
        assertTrue(laudes.contains("<h2> Intercession </h2>") && laudes.contains("Notre Père"));
        assertTrue(laudes.contains("<h2> Oraison </h2>") && laudes.contains("Que <myred>&#10010</myred> le Seigneur nous bénisse"));
        assertTrue(laudes.contains(" : L'aurore annonce le jour") && laudes.contains(">Voici venir le jour<"));

        String tierce = page(activity, TYPE.TIERCE);
        assertTrue(tierce.contains(">Viens, Esprit de sainteté<"));
        // The Tierce antiphon is said twice, before and after its psalm.
        assertEquals(2, count(tierce, "Voici que viendra le Seigneur, et avec lui tous ses saints."));

        String vepres = page(activity, TYPE.VEPRES);
        assertTrue(vepres.contains("Magnificat </span>(Lc 1)<b><coltext> Cantique de Marie"));

        String complies = page(activity, TYPE.COMPLIES);
        assertTrue(complies.contains("<div class=\"ap\" style=\"display:none;\">") && complies.contains(">Je confesse à Dieu<"));
        assertTrue(complies.contains("<b>Nunc dimittis</b>"));
        assertTrue(complies.contains("qu'il nous donne une nuit tranquille"));
        assertTrue(complies.contains("ANTIENNE MARIALE") && complies.contains("Sainte Mère du Rédempteur"));

        String messe = page(activity, TYPE.MESSES);
        assertTrue(messe.contains("PREMIERE LECTURE  <ref>Gn 49, 2.8-10</ref>") && messe.contains("PSAUME  71 (72)"));
        assertTrue(messe.contains("EVANGILE <ref>Mt 1, 1-17</ref>") && messe.contains("Sagesse du Très-Haut"));
    }

    @Test
    public void headerShowsTheZoneOrdoChainedToTheRomanOneAndTintsFabsAndAppBarOrHidesWithoutOrdo() {
        // The "aff_fab_cl" setting is turned on here, and the checks below expect the floating
        // button's tint to follow the liturgical colour.
        prefs().edit().putBoolean("zone_canada", true).putBoolean("aff_fab_cl", true).putString("download_periode", "1").commit();
        BreviaireActivity activity = startApp("2026-12-12").get();

        // The Canadian ordo gives December 12 its own feast, with the name split into a title and
        // a subtitle.
        assertEquals("Notre-Dame de Guadalupe", text(activity, R.id.toolbar_titre));
        assertEquals("patronne des Amériques", text(activity, R.id.toolbar_sous_titre));
        assertEquals("SEM. II", text(activity, R.id.psautier));
        assertEquals("FÊTE", text(activity, R.id.toolbar_degre));
        // The optional memorial row is hidden on this feast.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_memfac).getVisibility());
        assertEquals(color(R.color.blanc_litugique), activity.fab.getBackgroundTintList().getDefaultColor());

        // December 10 is not in the Canadian ordo, so the header shows the Roman one: a weekday of
        // Advent with two optional memorials.
        activity.onDateSetEvent(2026, Calendar.DECEMBER, 10);
        waitForDownload(activity);

        assertEquals("jeudi II", text(activity, R.id.toolbar_titre));
        assertEquals("2ème semaine du Temps de l'avent", text(activity, R.id.toolbar_sous_titre));
        // A plain weekday has an empty degree field.
        assertEquals("", text(activity, R.id.toolbar_degre));
        assertEquals("Mémoires facultatives :", text(activity, R.id.toolbar_memfac));
        assertEquals("Notre-Dame de Lorette", text(activity, R.id.toolbar_memfac_text1));
        assertEquals("Sainte Eulalie de Mérida", text(activity, R.id.toolbar_memfac_text2));
        assertEquals(color(R.color.rouge_litugique), background(activity, R.id.toolbar_memfac_couleurlit2));
        // The third memorial row is hidden because only two memorials are given.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_memfac3).getVisibility());
        assertEquals(color(R.color.violet_litugique), background(activity, R.id.toolbar_couleur_liturgique));
        assertEquals(color(R.color.violet_litugique), activity.fab.getBackgroundTintList().getDefaultColor());
        assertEquals(color(R.color.violet_litugique), background(activity, R.id.appbarlayout));

        activity.onDateSetEvent(2026, Calendar.DECEMBER, 27);  // in no ordo
        waitForDownload(activity);
        // With no ordo for the day, the whole header is hidden, while the button and the app bar
        // keep the previous violet.
        assertEquals(View.GONE, activity.findViewById(R.id.navigation_header_container).getVisibility());
        assertEquals(color(R.color.violet_litugique), activity.fab.getBackgroundTintList().getDefaultColor());
        assertEquals(color(R.color.violet_litugique), background(activity, R.id.appbarlayout));
    }

    @Test
    public void partlyServedDayShowsRetryLinksOnFailedOfficesAndTheLinkDownloadsThem() throws Exception {
        File folder = tmp.newFolder();
        // Only three offices are served, so the other five fail to download.
        serve(folder, SAMPLE_DATE, TYPE.LAUDES, TYPE.VEPRES, TYPE.MESSES);
        own = AelfServer.start(folder, 0);
        prefs().edit().putString("pref_api_url", own.baseUrl()).putString("download_periode", "1").commit();
        final BreviaireActivity activity = startApp(SAMPLE_DATE).get();

        TYPE[] failed = {TYPE.LECTURES, TYPE.TIERCE, TYPE.SEXTE, TYPE.NONE, TYPE.COMPLIES};
        for (TYPE type : failed) {
            assertTrue(type.toString(), page(activity, type).contains("<a href=\"http://actualiser\"> Réessayer ? </a>"));
        }
        assertTrue(page(activity, TYPE.LAUDES).contains("Le Seigneur est proche : venez, adorons-le !"));
        assertTrue(page(activity, TYPE.VEPRES).contains("Ô Sagesse, sortie de la bouche du Très-Haut"));
        assertTrue(page(activity, TYPE.MESSES).contains("PREMIERE LECTURE"));

        // A retry that fails again keeps what the store held: the retry link, not a blank page.
        WebView webView = tab(activity, TYPE.COMPLIES).webView;
        // Returning true means the page's client handles the retry link itself instead of letting
        // the WebView follow the address.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("http://actualiser")));
        waitForDownload(activity);
        // The server still lacks these offices, so the page shows the stored retry link again.
        assertTrue(page(activity, TYPE.COMPLIES).contains("Réessayer ?"));

        // REPLACE_EXISTING lets the same folder be filled again, this time with the missing
        // offices.
        serve(folder, SAMPLE_DATE, failed);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("http://actualiser")));
        waitFor(() -> page(activity, TYPE.COMPLIES).contains("Sauve-nous, Seigneur, quand nous veillons"));

        // One click on the Complies link brings back all five failed offices, not only Complies.
        for (TYPE type : failed) assertFalse(type.toString(), page(activity, type).contains("actualiser"));
        assertTrue(page(activity, TYPE.COMPLIES).contains("Sauve-nous, Seigneur, quand nous veillons"));
        assertTrue(page(activity, TYPE.LECTURES).contains("Le Seigneur appelle Cyrus"));
    }

    @Test
    public void pageInterfaceGivesTheDropdownTextsFromTheDocuments() {
        prefs().edit().putString("download_periode", "1").commit();
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();
        // The interface the pages call is registered on the WebView under the name
        // "AndroidInterface".
        WebviewInterface js = (WebviewInterface) shadowOf(tab(activity, TYPE.LAUDES).webView).getJavascriptInterface("AndroidInterface");

        assertEquals("avent", js.getTempLiturgique());
        assertArrayEquals(new String[]{"Voici venir le jour", "Dieu qui fis le jour", "Quand le soir descend"},
                js.getArrays("titre", "hymnes", "lectures_laudes_vepres"));
        assertTrue(js.getArrayEltTexte("texte", "hymnes", "a_l_esprit_saint", 1).startsWith("Viens, Esprit de sainteté"));
        String cam = js.getArrayEltTexte("texte", "textes_communs", "cam", 0);
        // The back-reference \1 requires both divs to carry the same class: the first, Latin, is
        // shown and the second, French, is hidden.
        assertTrue(cam.matches("(?s)<div class=\"(\\w+)\" style=\"display: block;\">.*Alma Redemptoris.*</div><div class=\"\\1\" style=\"display: none;\">.*Sainte Mère du Rédempteur.*"));
        assertTrue(js.getObjectElt("texte", "psaumes", "66").startsWith("Que Dieu ait pitié de nous"));
        // An unknown document gives an empty string.
        assertEquals("", js.getString("inconnu", "66"));
    }

    // ---------------------------------------------------------------------------------------

    /** Copies the sample offices into folder, under the given date, as the stand-in expects. */
    private static void serve(File folder, String date, TYPE... types) throws Exception {
        for (TYPE type : types) {
            File dir = new File(folder, type + "/" + date);
            dir.mkdirs();
            Files.copy(new File("stubs/aelf/" + type + "/" + SAMPLE_DATE + "/romain.json").toPath(),
                    new File(dir, "romain.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static TabFragment tab(BreviaireActivity activity, TYPE type) {
        for (TabFragment tab : tabs(activity)) {
            // Tabs are matched by their "Index" argument, which holds the TYPE value.
            if (tab.getArguments().getInt("Index") == type.getValue()) return tab;
        }
        throw new AssertionError("no tab " + type);
    }

    private static String page(BreviaireActivity activity, TYPE type) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(tab(activity, type).webView).getLastLoadDataWithBaseURL();
        // A WebView that has not loaded yet gives "", so a contains check fails instead of
        // throwing.
        return load == null ? "" : load.data;
    }

    private static int count(String text, String part) {
        // The quoted part is matched literally. The limit of -1 keeps trailing empty pieces, so a
        // match at the very end still counts: "aXa" split on "a" gives three pieces, which makes
        // two matches.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String text(BreviaireActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(BreviaireActivity activity, int id) {
        // Works only when the view's background is a ColorDrawable; any other background makes the
        // cast throw.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    private static void waitFor(BooleanSupplier done) {
        // Returns quietly after 20 seconds of wall time, so the caller's own assertion reports the
        // failure.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) idle();
    }

    private static WebResourceRequest request(final String url) {
        // A minimal request for a GET of the main frame made with a gesture and carrying no
        // headers; only getUrl matters to the link check.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
