/*
 * Checks the rules the page and header content follow without an activity, by building Office,
 * Psaume, Hymne and Ordo objects directly. The inputs are the documents installed by Bres and the
 * sample day's office files, read from stubs/aelf into an array indexed by TYPE value. page joins
 * that array into the JSON that Office.setAllTexts takes and returns getFormatedTextString for one
 * office. psalmPage puts a three-psalm office with chosen antiphons in place of one entry first.
 * The @Before method sets static state these classes read: the context, the text colour and the
 * office on screen. It must therefore run before any object is built, and its values stay in place
 * across tests.
 */
package com.quaderio.breviaires;

import android.app.Application;
import android.text.Spanned;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quaderio.breviaires.office.HtmlFormat;
import com.quaderio.breviaires.office.Hymne;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.office.Office.COULEUR_LITURGIQUE;
import com.quaderio.breviaires.office.Office.DEGRE;
import com.quaderio.breviaires.office.Office.TYPE;
import com.quaderio.breviaires.office.Office.ZONE;
import com.quaderio.breviaires.office.Ordo;
import com.quaderio.breviaires.office.Psaume;
import com.quaderio.breviaires.storage.Bres;
import com.quaderio.breviaires.storage.json.Bjson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the office pages and the header rest on, over the real documents and the sample day. */
@RunWith(RobolectricTestRunner.class)
public class OfficeRulesTest {

    /**
     * Per NavigationTest, SAMPLE_DATE is December 17, 2026, a Thursday.
     */
    private static final String DAY = AppTestBase.SAMPLE_DATE;
    /** Texts of psalms 127, 128 and 15 in the psaumes document. */
    private static final String PS1 = "Tu te nourriras", PS2 = "Que de fois ils", PS3 = "Garde-moi, mon Dieu";
    /**
     * A piece of the doxology, with its underlined letter marked as the pages mark it.
     */
    private static final String DOX = "au Père, et au F<u>i</u>ls";

    @Before
    public void documents() {
        // Firebase is set up and given its remote config defaults before the documents are
        // installed.
        Application app = RuntimeEnvironment.getApplication();
        FirebaseAnalytics.getInstance(app);
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
        // The static context is set before Bres is created and installed.
        BreviaireActivity.mContext = app;
        new Bres(app);
        Bres.installInit(app);
        // The activity sets the text colour before its pages render; this class has no activity.
        HtmlFormat.col_text = "#130E0A";
        // The pages' dropdowns read the ordo of the office on screen.
        BreviaireActivity.mCurrentOffice = office(DAY, ZONE.ROMAIN, TYPE.LAUDES, true, TYPE.LAUDES, 0);
    }

    @Test
    public void antiphonModesRepeatOrShareTheAntiphonsThatTheOfficeGives() throws Exception {
        String[] day = sampleDay();
        // With three antiphons and antienneFin true, each antiphon is said twice: before and after
        // its own psalm.
        String page = psalmPage(day, TYPE.SEXTE, true, "Ant-A", "Ant-B", "Ant-C");
        assertEquals(2, count(page, "Ant-A"));
        assertEquals(2, count(page, "Ant-B"));
        assertEquals(2, count(page, "Ant-C"));

        // A single antiphon at Sexte covers all three psalms, so it is said again only after psalm
        // 3.
        page = psalmPage(day, TYPE.SEXTE, true, "Ant-A");
        assertEquals(2, count(page, "Ant-A"));
        assertTrue("shared by the three psalms", page.lastIndexOf("Ant-A") > page.indexOf(PS3));

        // At Vêpres the single antiphon covers psalms 1 and 2 only: it is said again between
        // psalms 2 and 3.
        page = psalmPage(day, TYPE.VEPRES, true, "Ant-A");
        int repeat = page.lastIndexOf("Ant-A");
        assertTrue("shared by psalms 1 and 2 only at Vêpres", repeat > page.indexOf(PS2) && repeat < page.indexOf(PS3));

        page = psalmPage(day, TYPE.SEXTE, true, "Ant-A", "Ant-B");
        // Looks for the first antiphon after psalm 1 and requires it to come before psalm 2.
        int afterFirst = page.indexOf("Ant-A", page.indexOf(PS1));
        assertTrue("psalm 1 keeps its own", afterFirst > 0 && afterFirst < page.indexOf(PS2));
        assertEquals(2, count(page, "Ant-A"));
        assertTrue("psalms 2 and 3 share the second, said again after psalm 3", page.indexOf("Ant-B") < page.indexOf(PS2) && page.lastIndexOf("Ant-B") > page.indexOf(PS3));

        // An empty middle reference must not print "null", and psalm 1's antiphon then closes
        // after psalm 3.
        page = psalmPage(day, TYPE.NONE, true, new String[]{"127", "", "15"}, "Ant-A");
        assertFalse(page.contains("null"));
        assertTrue("psalm 2 without reference: antiphon 1 after psalm 3", page.lastIndexOf("Ant-A") > page.indexOf(PS3));

        // An empty second antiphon joins psalm 2 to psalm 1 at Sexte, but not at Laudes, where
        // psalm 1 keeps its antiphon alone.
        page = psalmPage(day, TYPE.SEXTE, true, "Ant-A", "", "Ant-C");
        assertTrue("an empty second antiphon joins psalms 1 and 2", page.lastIndexOf("Ant-A") > page.indexOf(PS2));
        page = psalmPage(day, TYPE.LAUDES, true, "Ant-A", "", "Ant-C");
        assertTrue("but not at Laudes", page.lastIndexOf("Ant-A") < page.indexOf(PS2));

        // With antienneFin false, each antiphon appears only once, before its psalm.
        page = psalmPage(day, TYPE.SEXTE, false, "Ant-A", "Ant-B", "Ant-C");
        assertEquals(1, count(page, "Ant-A"));
        assertEquals(1, count(page, "Ant-B"));
        assertEquals(1, count(page, "Ant-C"));
    }

    @Test
    public void invitatoryGoesToTheChosenOfficeAndLecturesBorrowsTheLaudesAntiphon() throws Exception {
        String[] day = sampleDay();
        // The invitatory argument chooses the office that gets psalm 94. The other one of the pair
        // opens with "Dieu, viens à mon aide".
        String laudes = page(DAY, day, TYPE.LAUDES, true, TYPE.LAUDES, 0);
        String lectures = page(DAY, day, TYPE.LECTURES, true, TYPE.LAUDES, 0);
        assertTrue(laudes.contains("Seigneur, ouvre mes lèvres") && laudes.contains("PSAUME INVITATOIRE 94"));
        assertTrue(lectures.contains("Dieu, viens à mon aide") && !lectures.contains("PSAUME INVITATOIRE"));

        laudes = page(DAY, day, TYPE.LAUDES, true, TYPE.LECTURES, 0);
        lectures = page(DAY, day, TYPE.LECTURES, true, TYPE.LECTURES, 0);
        assertTrue(laudes.contains("Dieu, viens à mon aide") && !laudes.contains("PSAUME INVITATOIRE"));
        assertTrue(lectures.contains("Seigneur, ouvre mes lèvres") && lectures.contains("PSAUME INVITATOIRE 94"));
        // Lectures has no invitatory antiphon in the sample file, so it uses the Laudes one, said
        // before and after the psalm: two matches.
        assertEquals(2, count(lectures, "Le Seigneur est proche : venez, adorons-le !"));

        JSONObject own = new JSONObject(day[TYPE.LECTURES.getValue()]);
        // Once Lectures has its own invitatory psalm and antiphon, that antiphon replaces the one
        // from Laudes.
        own.getJSONObject("lectures").put("psaume_invitatoire", new JSONObject().put("reference", "94"))
                .put("antienne_invitatoire", "Antienne propre");
        day[TYPE.LECTURES.getValue()] = own.toString();
        lectures = page(DAY, day, TYPE.LECTURES, true, TYPE.LECTURES, 0);
        assertTrue(lectures.contains("Antienne propre") && !lectures.contains("Le Seigneur est proche"));
    }

    @Test
    public void psalmHeadingsShowReferencesAndPartsAndCanticlesComeFromTheDocuments() {
        // Covers in one office two parts of one psalm, a canticle, the Magnificat, a number that
        // the psaumes document does not hold and an empty reference.
        Bjson office = Bjson.parse("{\"psaume_1\":{\"reference\":\"43-I\"},\"psaume_2\":{\"reference\":\"43-II\"},"
                + "\"psaume_3\":{\"reference\":\"CANTIQUE (Ap 11)\"},\"cantique_mariale\":{\"reference\":\"Lc 1\"},"
                + "\"psaume_4\":{\"reference\":\"200\",\"texte\":\"Texte propre\"},\"psaume_5\":{\"reference\":\"\"}}");
        // The reference "43-I" becomes a heading with the psalm number and title, and the part
        // number shown in red.
        String first = psalm(office, "psaume_1").getText(true, false);
        assertTrue(first.contains("<h2inline>PSAUME 43.&nbsp;</h2inline><leftinline><b>Malheurs du peuple de Dieu"));
        assertTrue(first.contains("<br>I<br></myred>") && !first.contains("43-I"));
        assertFalse("no doxology between two parts of a psalm", first.contains(DOX));
        // The same part-I psalm read with both flags set does end with the doxology.
        Psaume withDox = psalm(office, "psaume_1");
        new Psaume("psaume_2", office, "antienne_2", office, false);
        assertTrue("unless its antiphon follows it", withDox.getText(true, true).contains(DOX));

        String second = psalm(office, "psaume_2").getText(true, true);
        // The second part has no PSAUME heading, only its part numeral, followed by its text from
        // the document.
        assertTrue(!second.contains("PSAUME") && second.contains("<br>II<br></myred>"));
        assertTrue(second.contains("Pourtant tu nous as rejetés"));

        String canticle = psalm(office, "psaume_3").getText(true, true);
        // "CANTIQUE (Ap 11)" is matched to the canticle entry, which brings its full heading, its
        // reference and its title.
        assertTrue(canticle.contains("Cantique </span>(Ap 11 ; 12)<ref>Ap 11, 17-18 ; 12, 10b-12a</ref>"));
        assertTrue(canticle.contains("<b>Le jugement de Dieu</b><br><br>") && !canticle.contains(DOX));
        // A second canticle whose title also matches Is 40 is added to the cantiques document, so
        // the office's short text must decide which entry is used.
        Bres.docs.get("cantiques").set("cantique_is40b", "{\"titre\":\"Cantique (Is 40b)\",\"texte\":\"Autre\"}");
        Bjson shortText = Bjson.parse("{\"psaume_2\":{\"reference\":\"CANTIQUE (Is 40)\",\"texte\":\"Voici le Seigneur Dieu !\"}}");
        assertTrue("two keys match: the text picks one", psalm(shortText, "psaume_2").getText(true, true).contains("Cantique </span>(Is 40)<b>"));

        String magnificat = psalm(office, "cantique_mariale").getText(true, true);
        assertTrue(magnificat.contains("Magnificat </span>(Lc 1)<b><coltext> Cantique de Marie</coltext></b><ref>Lc 1, 46-55</ref>"));
        // The Magnificat text includes the Latin version.
        assertTrue(magnificat.contains(">la</a></span>Magnificat anima mea"));

        String unknown = psalm(office, "psaume_4").getText(true, true);
        // Psalm 200 is not in the document: the page shows a plain heading and the office's own
        // text.
        assertTrue(unknown.contains("<h2>PSAUME 200&nbsp;</h2>") && unknown.contains("Texte propre"));
        // An empty reference gives null, not an empty page part.
        assertNull(psalm(office, "psaume_5").getText(true, true));
    }

    @Test
    public void hymnChoiceFollowsTheOfficeTheSeasonTheWeekAndTheDay() throws Exception {
        Bjson own = Bjson.parse("{\"titre\":\"Hymne propre\",\"texte\":\"R/ Louange\"}");
        String ascension = "Semaine de l'Ascension", paques6 = "6ème semaine du temps pascal";
        // At Vêpres in the Ascension week, the hymn list is the Holy Spirit one, with the office's
        // own hymn added to it.
        String spirit = hymn(own, TYPE.VEPRES, ordo("pascal", ascension, "lundi"));
        assertTrue(spirit.contains(">Veni Creator<") && spirit.contains("<div id = 'a_l_esprit_saint_dp'><br>R/ Louange"));
        // The Holy Spirit list also holds on the Thursday of the 6th Easter week, but not on its
        // Wednesday.
        assertTrue(hymn(own, TYPE.VEPRES, ordo("pascal", paques6, "jeudi")).contains("'a_l_esprit_saint_dp'"));
        assertTrue(hymn(own, TYPE.VEPRES, ordo("pascal", paques6, "mercredi")).contains("'lectures_laudes_vepres_dp'"));
        // Laudes, and Vêpres in Ordinary Time, use the general list; Tierce uses its own list.
        assertTrue(hymn(own, TYPE.LAUDES, ordo("pascal", ascension, "lundi")).contains("'lectures_laudes_vepres_dp'"));
        assertTrue(hymn(own, TYPE.VEPRES, ordo("ordinaire", "30ème semaine du Temps Ordinaire", "lundi")).contains("'lectures_laudes_vepres_dp'"));
        assertTrue(hymn(own, TYPE.TIERCE, ordo("avent", "", "lundi")).contains("'tierce_dp'"));
        // R/ is set in bold.
        assertEquals("no list for the Mass: the office's own hymn", "<h2>HYMNE : Hymne propre</h2><br><blockquote><b class=\"vr\">R/</b> Louange</blockquote>",
                hymn(own, TYPE.MESSES, ordo("avent", "", "lundi")));

        // Two hymns in one array become a select element with one option for each title.
        String choice = hymn(Bjson.parse("[{\"titre\":\"Un\",\"texte\":\"a\"},{\"titre\":\"Deux\",\"texte\":\"b\"}]"), TYPE.LAUDES, ordo("avent", "", "lundi"));
        assertTrue(choice.startsWith("<select") && choice.contains(">HYMNE : Un<br></option>") && choice.contains(">HYMNE : Deux<br></option>"));
    }

    @Test
    public void conditionTagsPickTheOrdoBranchAndLinksReachOtherEntries() throws Exception {
        // Bjson.parse with an ordo resolves the condition tags in the text against that ordo's
        // season and week.
        String hymns = Bres.docs.get("hymnes").get("lectures_laudes_vepres", "");
        Ordo avent4 = ordo("avent", "4ème semaine du Temps de l'avent", "lundi");
        Ordo avent2 = ordo("avent", "2ème semaine du Temps de l'avent", "lundi");
        Ordo careme = ordo("careme", "1ère semaine de Carême", "lundi");
        assertEquals("from its week on", "Voici venir le jour", Bjson.parse(avent4, hymns).opt(0).optString("titre"));
        assertEquals("before its week", "Creator alme siderum", Bjson.parse(avent2, hymns).opt(0).optString("titre"));
        assertEquals("other seasons", "Lumière née de la lumière", Bjson.parse(careme, hymns).opt(0).optString("titre"));
        // The "#tempsliturgique" key lists, separated by ";", the seasons that have a branch; the
        // ordo's season picks the branch.
        String seasons = "{\"#tempsliturgique\":\"avent;noel\",\"avent\":\"A\",\"noel\":\"N\"}";
        assertEquals("N", Bjson.parse(ordo("noel", "", "lundi"), seasons).toString());
        // Lent is not listed and there is no default branch, so parse gives null.
        assertNull("no branch and no default", Bjson.parse(careme, seasons));
        // Inside an object, a branchless value read as text gives "".
        assertEquals("read as text, no branch gives no text", "", Bjson.parse(careme, "{\"a\":" + seasons + "}").optString("a"));

        // A "#jsonFile" link leads into another document: the Complies blessings are read from
        // textes_communs.
        Bjson complies = Bjson.parse(Bres.docs.get("textes_communs").get("benediction", "")).opt("complies");
        assertTrue(complies.optString(3).startsWith("Que le Seigneur tout-puissant nous bénisse"));
        assertEquals("Viens, Esprit de sainteté", Bjson.parse(Bres.docs.get("hymnes").get("a_l_esprit_saint", "")).opt(1).optString("titre"));
        // This link chain resolves to null.
        assertNull(Bjson.parse("#jsonFile,textes_communs;#autre,x"));
        // A chain that reaches an absent object gives "" when read as text.
        assertEquals("", Bjson.parse("{\"a\":\"#jsonFile,textes_communs;#jsonObject,absent;#jsonString,x\"}").optString("a"));
    }

    @Test
    public void nationalOrdoOverridesItsDaysAndFallsThroughToTheRomanOne() {
        // The Canadian ordo gives December 12 its own name, colour and degree. The weekday,
        // psalter week and liturgical week are read alongside them.
        Ordo guadalupe = ordoOf("2026-12-12", ZONE.CANADA);
        assertEquals("Notre-Dame de Guadalupe, patronne des Amériques", guadalupe.getJour_liturgique_nom());
        assertEquals(COULEUR_LITURGIQUE.BLANC, guadalupe.getCouleur());
        assertEquals(DEGRE.FETE, guadalupe.getDegre());
        assertEquals("samedi", guadalupe.getJour());
        assertEquals(Ordo.PSAUTIER_SEMAINE.SEMAINE_2, guadalupe.getPsautier());
        assertEquals(Ordo.SEMAINE_LITURGIQUE.AVENT_2, guadalupe.getSemaine());

        // For December 13 the Canadian zone gives the Sunday's name with rose.
        Ordo gaudete = ordoOf("2026-12-13", ZONE.CANADA);
        assertEquals("3ème dimanche de l'Avent, dimanche de Gaudete", gaudete.getJour_liturgique_nom());
        assertEquals(COULEUR_LITURGIQUE.ROSE, gaudete.getCouleur());

        // The Roman ordo for December 12 keeps the weekday, violet.
        Ordo romain = ordoOf("2026-12-12", ZONE.ROMAIN);
        assertEquals("de la férie", romain.getJour_liturgique_nom());
        assertEquals(COULEUR_LITURGIQUE.VIOLET, romain.getCouleur());
        assertEquals(DEGRE.FERIE, romain.getDegre());
    }

    @Test
    public void ordoReadsOptionalMemorialsDegreeAndColourAndSplitsTheDayName() {
        Ordo lorette = ordoOf("2026-12-10", ZONE.ROMAIN);
        // December 10 has two optional memorials, each with its own name, colour and degree.
        Ordo.Saint[] saints = lorette.getMemoiresFacultatives();
        assertEquals(2, saints.length);
        assertEquals("Notre-Dame de Lorette", saints[0].getNom());
        assertEquals(COULEUR_LITURGIQUE.BLANC, saints[0].getCouleur());
        assertEquals(DEGRE.MEMOIRE_FACULTATIF, saints[0].getDegre());
        assertEquals("Sainte Eulalie de Mérida", saints[1].getNom());
        // The summary keeps its leading comma.
        assertEquals(", vierge et martyre", saints[1].getResume());
        assertEquals(COULEUR_LITURGIQUE.ROUGE, saints[1].getCouleur());

        Ordo memoire = ordoOf("2026-12-14", ZONE.ROMAIN);
        assertEquals(DEGRE.MEMOIRE, memoire.getDegre());
        assertEquals(COULEUR_LITURGIQUE.BLANC, memoire.getCouleur());
        // A day with no optional memorials gives null, not an empty array.
        assertNull(memoire.getMemoiresFacultatives());

        // The day's name is split at its comma into a title and a subtitle.
        Spanned[] gaudete = ordoOf("2026-12-13", ZONE.ROMAIN).Jour_liturgique_nomToHtml();
        assertEquals("3ème dimanche de l'Avent", gaudete[0].toString());
        assertEquals("dimanche de Gaudete", gaudete[1].toString());
    }

    @Test
    public void compliesPenitentialActFollowsItsSettingAndTheBlessingTheWeekday() throws Exception {
        String[] day = sampleDay();
        // With the act argument set to 0, the penitential act block is hidden and the default text
        // is chosen in its dropdown. With 2 it is shown, with the V/ text.
        String thursday = page(DAY, day, TYPE.COMPLIES, true, TYPE.LAUDES, 0);
        assertTrue(thursday.contains("<div class=\"ap\" style=\"display:none;\">"));
        assertTrue(thursday.contains("<div id = 'ap_dp'>Seigneur Jésus, envoyé pour guérir"));
        String chosen = page(DAY, day, TYPE.COMPLIES, true, TYPE.LAUDES, 2);
        assertTrue(chosen.contains("<div class=\"ap\" style=\"display:block;\">"));
        assertTrue(chosen.contains("<div id = 'ap_dp'><b class=\"vr\">V/</b> Prends pitié de nous, Seigneur."));
        assertTrue(thursday.contains("qu'il nous donne une nuit tranquille"));
        // The same texts dated Saturday, December 19, give a different closing blessing.
        assertTrue(page("2026-12-19", day, TYPE.COMPLIES, true, TYPE.LAUDES, 0).contains("Que le Seigneur nous garde en cette nuit"));
    }

    @Test
    public void massPageOfADayWithoutMassHoldsNoReading() throws Exception {
        String[] day = sampleDay();
        // A Mass document with an empty "messes" array still gives a complete page, but with no
        // reading.
        day[TYPE.MESSES.getValue()] = "{\"messes\":[]}";
        String page = page(DAY, day, TYPE.MESSES, true, TYPE.LAUDES, 0);
        assertTrue(page.endsWith("</body></html>") && !page.contains("LECTURE"));
    }

    // ---------------------------------------------------------------------------------------

    private static Office office(String date, ZONE zone, TYPE type, boolean antienneFin, TYPE invitatoire, int acte) {
        // The fifth argument is always true here. The invitatory office is passed as its TYPE
        // value.
        return new Office(date, zone, type, antienneFin, true, invitatoire.getValue(), acte);
    }

    private static Ordo ordoOf(String date, ZONE zone) {
        // Only the date and the zone matter for the ordo; the office type and the other arguments
        // are fixed.
        return office(date, zone, TYPE.LAUDES, true, TYPE.LAUDES, 0).getOrdo();
    }

    private static String[] sampleDay() throws Exception {
        // The array has one slot for each TYPE and is filled by getValue, so the values must run
        // from 0 to the count minus 1.
        String[] texts = new String[TYPE.values().length];
        for (TYPE type : TYPE.values()) {
            texts[type.getValue()] = new String(Files.readAllBytes(Paths.get("stubs/aelf", type.toString(), DAY, "romain.json")), StandardCharsets.UTF_8);
        }
        return texts;
    }

    private static String page(String date, String[] texts, TYPE type, boolean antienneFin, TYPE invitatoire, int acte) {
        Office office = office(date, ZONE.ROMAIN, type, antienneFin, invitatoire, acte);
        // The texts are joined into one JSON array in TYPE order, the layout setAllTexts reads.
        office.setAllTexts("[" + String.join(",", texts) + "]");
        // The ordo is fetched before the page is formatted.
        office.getOrdo();
        return office.getFormatedTextString(type);
    }

    /** The page of an office holding psalms 127, 128 and 15 with the given antiphons (absent when not given). */
    private static String psalmPage(String[] day, TYPE type, boolean antienneFin, String... antiennes) throws Exception {
        return psalmPage(day, type, antienneFin, new String[]{"127", "128", "15"}, antiennes);
    }

    private static String psalmPage(String[] day, TYPE type, boolean antienneFin, String[] refs, String... antiennes) throws Exception {
        JSONObject office = new JSONObject();
        // Every slot gets a psalm; antienne_i is written only for the antiphons given, so for
        // example one antiphon leaves antienne_2 and antienne_3 absent.
        for (int i = 0; i < 3; i++) {
            office.put("psaume_" + (i + 1), new JSONObject().put("reference", refs[i]));
            if (i < antiennes.length) office.put("antienne_" + (i + 1), antiennes[i]);
        }
        // A copy is changed so that the caller's sample day is left as it was.
        String[] texts = day.clone();
        texts[type.getValue()] = new JSONObject().put(type.toString(), office).toString();
        // The invitatory goes to Lectures, so Laudes pages carry no invitatory antiphon that would
        // add to the antiphon counts.
        return page(DAY, texts, type, antienneFin, TYPE.LECTURES, 0);
    }

    private static Psaume psalm(Bjson office, String slot) {
        // The antiphon slot follows the psalm slot: "psaume_2" reads "antienne_2".
        // "cantique_mariale" holds no "psaume", so it is its own antiphon slot.
        return new Psaume(slot, office, slot.replace("psaume", "antienne"), office, true);
    }

    private static Ordo ordo(String temps, String semaine, String jour) throws Exception {
        JSONObject informations = new JSONObject().put("temps_liturgique", temps).put("semaine", semaine).put("jour", jour);
        // The ordo is built from a one-element array whose "informations" object holds only the
        // season, the week and the weekday.
        return new Ordo(Bjson.parse("[" + new JSONObject().put("informations", informations) + "]"));
    }

    private static String hymn(Bjson hymne, TYPE type, Ordo ordo) {
        return new Hymne(hymne, ordo).getText(type);
    }

    private static int count(String text, String part) {
        // Counts literal matches, including one at the very end, the same way as in
        // OfficePagesTest.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
