/*
 * Builds the HTML shown for one day's liturgy hours and mass from a JSON array that holds one
 * object per office, indexed by TYPE value. An Office instance keeps the reader's settings (date,
 * zone, final-antiphon and doxology flags, which office gets the invitatory, which penitential
 * act, font) and the parsed texts. getFormatedTextList sends MESSES to getMessesTextes and every
 * other type to getPtPTextes, which hands each office object to getOfficeTexte to append its
 * sections in a fixed order into a MyTextList. Shared texts come from the "textes_communs"
 * document in Bres.docs. The ordo field is only assigned in getOrdo, so getOrdo must have run
 * before getFormatedTextString reads the liturgical time from it.
 */
package com.quaderio.breviaires.office;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.quaderio.breviaires.R;
import com.quaderio.breviaires.storage.Bdoc;
import com.quaderio.breviaires.storage.Bres;
import com.quaderio.breviaires.storage.json.Bjson;
import com.quaderio.breviaires.utils.GenerateRandom;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder for one day's settings and texts. Callers set the date, zone and texts, call
 * getOrdo, then ask for formatted text per TYPE.
 */
public class Office {
    @NonNull
    public static final SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH);
    /**
     * Built into the href of messageEchecTelechargement below.
     */
    public static final String actualiser_Ref = "http://actualiser";
    public static final String messageEchecTelechargement = " Humm... Echec du téléchargement, <a href=\"" + actualiser_Ref + "\"> Réessayer ? </a>";
    public String lastPsaumeRef = "";
    public Boolean officedujour = true;
    private String font_text = "sans-serif";
    /**
     * TYPE value of the office that opens with the invitatory psalm instead of the plain
     * introduction. getOfficeTexte compares it with type.getValue(), so any value not matching a
     * TYPE gives no office an invitatory.
     */
    private int office_invitatoire = TYPE.LAUDES.getValue();
    /**
     * 0 hides the penitential act block and picks the text by weekday. Any n > 0 shows the block
     * and picks entry n - 1 of the "acte_penitentiel" array.
     */
    private int acte_penitentiel = 0;
    /**
     * Only assigned by getOrdo. It stays null until then, and becomes null again when the joined
     * ordo string does not parse.
     */
    private Ordo ordo;
    @Nullable
    private String date = null;
    private ZONE zone = ZONE.ROMAIN;
    @Nullable
    private JSONArray allTexts = null;
    @NonNull
    public String degre = "ferie";
    /**
     * When false, getOfficeTexte uses SANS_ANTIENNE_FIN, and the canticles get false as the second
     * getText argument.
     */
    private boolean antienneFin = true;
    private boolean doxologie = true;
    /**
     * Office shown by getCurrentFormatedText. Neither the no-argument constructor nor the
     * date/text constructor sets it.
     */
    private TYPE type;
    private COULEUR_LITURGIQUE couleur_liturgique = COULEUR_LITURGIQUE.VERT;

    public Office() {
    }

    /**
     * Sets every reader setting but not the texts. Until setAllTexts runs, allTexts is null, so
     * getPtPTextes and getMessesTextes return null.
     */
    public Office(@NonNull String date, @NonNull ZONE zone, @NonNull TYPE type, boolean antienneFin, boolean doxologie, int office_invitatoire, int acte_penitentiel) {
        this.date = date;
        this.zone = zone;
        this.type = type;
        this.antienneFin = antienneFin;
        this.doxologie = doxologie;
        this.office_invitatoire = office_invitatoire;
        this.acte_penitentiel = acte_penitentiel;
    }

    /**
     * Only the date and texts are set. Zone stays ROMAIN, type stays null and the flags keep their
     * field defaults.
     */
    public Office(String date, String allTextString) {
        this.date = date;
        setAllTexts(allTextString);
    }

    public COULEUR_LITURGIQUE getCouleur_liturgique() {
        return this.couleur_liturgique;
    }

    public void setCouleur_liturgique(COULEUR_LITURGIQUE couleur_liturgique) {
        this.couleur_liturgique = couleur_liturgique;
    }

    /**
     * Starts at the zone's ordo document and follows getRef() from one document to the next until
     * a name is not in Bres.docs. Each document that has an entry for date adds it to a JSON array
     * string. The walk ends only on a missing document, so the refs must not form a cycle. If the
     * zone's own document is absent, the previously built ordo is returned unchanged.
     */
    public Ordo getOrdo() {
        Bdoc ordoDoc = Bres.docs.get(zone.getOrdoName());
        if (ordoDoc == null)
            return ordo;

        String ordoString = "[";
        do {
            if (ordoDoc.contains(date))
                ordoString = ordoString + "," + ordoDoc.get(date, "");

            ordoDoc = Bres.docs.get(ordoDoc.getRef());
        } while (ordoDoc != null);

        // Every piece is added as "," + entry, so the first comma sits right after "[". With
        // entries A and B, "[,A,B]" becomes "[A,B]". With none, "[]" has no comma and stays as it
        // is.
        Bjson ordoJson = Bjson.parse((ordoString + "]").replaceFirst(",", ""));
        if (ordoJson != null)
            ordo = new Ordo(ordoJson);
        else ordo = null;

        return ordo;
    }

    public void setFont(String font_text) {
        this.font_text = font_text;
    }

    public String getFont() {
        return this.font_text;
    }

    public void setOffice_invitatoire(int office_invitatoire) {
        this.office_invitatoire = office_invitatoire;
    }

    public void setActePenitentiel(int acte_penitentiel) {
        this.acte_penitentiel = acte_penitentiel;
    }

    @Nullable
    public String getDate() {
        return date;
    }

    public void setDate(@Nullable String date) {
        this.date = date;
    }

    @Nullable
    public String getdegre() {
        return degre;
    }

    public void setdegre(String degre) {
        this.degre = degre;
    }

    @NonNull
    public ZONE getZone() {
        // setZone accepts null, so a null zone reads back as ROMAIN here.
        return this.zone == null ? ZONE.ROMAIN : this.zone;
    }

    public void setZone(ZONE zone) {
        this.zone = zone;
    }

    public void setAntienneFin(@Nullable boolean antienneFin) {
        this.antienneFin = antienneFin;
    }

    @Nullable
    public boolean isAntienneFin() {
        return antienneFin;
    }

    public void setDoxologie(boolean doxologie) {
        this.doxologie = doxologie;
    }

    public boolean isDoxologie() {
        return doxologie;
    }

    @NonNull
    public String getAllTexts() {
        // Returns "" when no texts were ever set. Otherwise it returns the array serialised again
        // by JSONArray.toString.
        return allTexts != null ? allTexts.toString() : "";
    }

    /**
     * Text that is not a JSON array is logged and replaced by an empty array. Every later index
     * check then sees length 0, and getPtPTextes and getMessesTextes return null.
     */
    public void setAllTexts(String allTexts) {
        try {
            this.allTexts = new JSONArray(allTexts);
        } catch (JSONException e) {
            e.printStackTrace();
            this.allTexts = new JSONArray();
        }
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    @Nullable
    public MyTextList getFormatedTextList(@NonNull TYPE type) {
        // Masses have their own layout built from the "messes" entry. Every other TYPE goes
        // through the hour builder.
        return (type == TYPE.MESSES) ? getMessesTextes() : getPtPTextes(type);
    }

    /**
     * Returns "" when there is no list for the type. Otherwise the list's text sits between
     * HtmlFormat's header, which depends on the ordo's liturgical time and the chosen font, and
     * its footer.
     */
    public String getFormatedTextString(@NonNull TYPE type) {
        String html = "";
        MyTextList textesList = getFormatedTextList(type);

        if (textesList != null) {
            html = HtmlFormat.getHtmlHeader(ordo.getTemps_liturgique(), font_text);
            html = html + textesList.getText();
            html = html + HtmlFormat.getHtmlfooter();
        }

        return html;
    }

    @Nullable
    public MyTextList getCurrentFormatedText() {
        return getFormatedTextList(type);
    }

    /**
     * Reads the "informations" object of the MESSES element (index 7) into four strings: date,
     * colour, day name and feast. Each starts as " " and is overwritten only when its key exists.
     * A missing element or a missing "informations" raises JSONException, which is caught, so the
     * result keeps whatever was filled before that point. Only a null allTexts gives null.
     */
    @Nullable
    public String[] getInfos() {
        String[] valeur = new String[4];
        valeur[0] = " ";
        valeur[1] = " ";
        valeur[2] = " ";
        valeur[3] = " ";

        if (allTexts == null)
            return null;

        try {
            JSONObject allTextJsonObject = allTexts.getJSONObject(TYPE.MESSES.getValue());
            if (allTextJsonObject == null)
                return null;
            try {
                JSONObject infos = allTextJsonObject.getJSONObject("informations");

                if (infos.has("date"))
                    valeur[0] = infos.getString("date");

                if (infos.has("couleur"))
                    valeur[1] = infos.getString("couleur");

                if (infos.has("jour_liturgique_nom")) {
                    valeur[2] = infos.getString("jour_liturgique_nom");
                    // A weekday named "de la férie" is shown by its "semaine" value instead, when
                    // there is one.
                    if (valeur[2].contentEquals("de la férie")) {
                        if (infos.has("semaine"))
                            valeur[2] = infos.getString("semaine");
                    }
                }

                if (infos.has("fete")) {
                    valeur[3] = infos.getString("fete");
                    // Compares against valeur[2] after it may have been replaced. With day name
                    // "de la férie", semaine "S" and fete "S", valeur[2] becomes "S" and the equal
                    // feast is swapped for "degre", or for null when "degre" is absent. Callers
                    // must accept null in slot 3.
                    if (valeur[3].contentEquals("de la férie") || valeur[3].contentEquals(valeur[2])) {
                        if (infos.has("degre"))
                            valeur[3] = infos.getString("degre");
                        else
                            valeur[3] = null;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valeur;
    }

    /**
     * Returns null when the array has no element at this TYPE's index. The element's value under
     * the TYPE name picks the layout: an object is one office, an array holds alternative offices
     * joined by HtmlFormat.gethtmlChoice, and anything else is used as its own string. A missing
     * key gives an empty list, not null.
     */
    private MyTextList getPtPTextes(@NonNull TYPE type) {
        MyTextList textesList = new MyTextList();

        if (allTexts == null || allTexts.length() <= type.getValue())
            return null;

        Bjson allTextJsonObject = new Bjson(allTexts.opt(type.getValue()).toString());
        Bjson textOBJECT = allTextJsonObject.opt(type.toString());
        if (textOBJECT != null) {
            if (textOBJECT.isOBJECT()) {
                textesList = getOfficeTexte(type, textOBJECT);
            } else if (textOBJECT.isARRAY()) {
                String[] titres = new String[textOBJECT.length()];
                for (int i = 0; i < textOBJECT.length(); i++) {
                    Bjson jsonObject = textOBJECT.opt(i);
                    // Each alternative is fully rendered by getOfficeTexte, so every variant
                    // carries its own introduction, psalms and prayers.
                    titres[i] = getOfficeTexte(type, jsonObject).getText();
                }
                textesList.put(
                        type.toString(),
                        HtmlFormat.gethtmlChoice(type.toString(), titres)
                );
            } else {
                textesList.put(type.toString(), textOBJECT.toString());
            }
        }
        return textesList;
    }


    /**
     * An array of variants becomes one select. Each entry's "nom" is the option title, and
     * getOfficeTexte on that entry gives the content, recursing for nested arrays. An object is
     * rendered section by section. Because MyTextList.put appends, the order of the put calls
     * below is the order of the HTML.
     */
    private MyTextList getOfficeTexte(@NonNull TYPE type, Bjson officeJsonObjest) {
        MyTextList textesList = new MyTextList();
        String text;

        if (officeJsonObjest.isARRAY()) {
            String[] titres = new String[officeJsonObjest.length()];
            String[] textes = new String[officeJsonObjest.length()];
            for (int i = 0; i < officeJsonObjest.length(); i++) {
                Bjson jsonObject = officeJsonObjest.opt(i);
                titres[i] = jsonObject.optString("nom");
                textes[i] = getOfficeTexte(type, jsonObject).getText();
            }
            // A new random key goes with each getHtmlSelect call here and in the lecture,
            // patristic, oraison and mass selects.
            String key = GenerateRandom.randomString(4);
            text = HtmlFormat.getHtmlSelect(key, titres, textes, 0, "font-size: 25px;margin-top: -12px;font-weight: bold;text-transform : uppercase;");
            // Assigned directly rather than through put. The list is new and its text is still
            // empty, so the result is the same.
            textesList.text = text;

        } else {
            Bdoc commun = Bres.docs.get("textes_communs");
            // When "textes_communs" is not loaded, both introductions are empty strings but the
            // sections are still added.
            String strIntro = commun != null ? commun.get("introduction", "") : "";

            String strIntroInvit = commun != null ? commun.get("introduction_invitatoire", "") : "";

            // Only the office matching office_invitatoire gets the invitatory. Every other office
            // gets the plain introduction.
            if (type.getValue() == office_invitatoire) {
                textesList.put("Introduction", strIntroInvit);
                Bjson jobject = officeJsonObjest;
                // An office without its own invitatory psalm borrows the LAUDES object. For
                // example, with office_invitatoire set to LECTURES (0) and no "psaume_invitatoire"
                // in the lectures object, the antiphon comes from "antienne_invitatoire" of
                // laudes.
                if (!officeJsonObjest.has("psaume_invitatoire")) {
                    jobject = new Bjson(allTexts != null ? allTexts.opt(TYPE.LAUDES.getValue()).toString() : "");
                    jobject = jobject.opt(TYPE.LAUDES.toString());
                }
                Psaume pi = new Psaume(Office.PI.id, jobject, "antienne_invitatoire", jobject, isDoxologie());
                String antienne = pi.getAntienne();
                String psInv = HtmlFormat.getPsaumeInvitatoire(antienne);
                // Joins the psalm with its antiphon, then the doxology when enabled, then the
                // antiphon again when final antiphons are on.
                text = psInv
                        + (isDoxologie() ? pi.getDoxologie("psaume_invitatoire_dox") : "")
                        + (isAntienneFin() ? ("<br>" + antienne) : "");
                textesList.put("Invitatoire", text);
            } else {
                textesList.put("Introduction", strIntro);
            }

            /** Acte Penitentiel */
            if (type == TYPE.COMPLIES)
                textesList.put("acte_penitentiel", getActePenitentiel());

            /** Hymne */
            if (officeJsonObjest.has("hymne")) {
                // Reset so that a "hymne" key whose value opt returns as null adds no section.
                text = null;
                Bjson hymneJsonObject = officeJsonObjest.opt("hymne");
                if (hymneJsonObject != null) {
                    Hymne hymne = new Hymne(hymneJsonObject, ordo);
                    text = hymne.getText(type);
                }
                if (text != null)
                    textesList.put("HYMNE", text);
            }

            /** Les psaumes */
            boolean ps1 = true;
            boolean ps2 = true;
            boolean ps3 = true;
            boolean aps2 = true;
            boolean aps3 = true;

            Psaume psaume1;
            Psaume psaume2;
            Psaume psaume3;

            // Ends as the number of the last psalm (1 to 3) whose antiphon is not null, or 0 when
            // none has one. The mode checks below read it before touching antienne3.
            int antienneFinParts = 0;
            String a = null;
            String antienne1 = null;
            String antienne2 = null;
            String antienne3 = null;
            // 1: antienne 1 repeated after psaume 2, 2: the shared antiphon repeated after psaume 3
            int antiennes123Separees = 0;

            MODE_ANTIENNE mode_antienne;
            // An antiphon that is present but empty ties its psalm to the one before. That choice
            // decides which antiphons are repeated and where.
            if (antienneFin) {
                antienne1 = new Psaume("psaume_1", officeJsonObjest, "antienne_1", officeJsonObjest, isDoxologie()).getAntienne();
                if (antienne1 != null)
                    antienneFinParts = 1;

                antienne2 = new Psaume("psaume_2", officeJsonObjest, "antienne_2", officeJsonObjest, isDoxologie()).getAntienne();
                if (antienne2 != null)
                    antienneFinParts = 2;

                antienne3 = new Psaume("psaume_3", officeJsonObjest, "antienne_3", officeJsonObjest, isDoxologie()).getAntienne();
                if (antienne3 != null)
                    antienneFinParts = 3;

                // Laudes always keep one antiphon per psalm, whatever the texts hold.
                if (type.getTitle().contentEquals(TYPE.LAUDES.getTitle()))
                    mode_antienne = MODE_ANTIENNE.CHACUN_SON_ANTIENNE;
                else {
                    // The first else belongs to the inner if and the second to the outer one. For
                    // tierce with antiphons "A", "" and "", the result is ANTIENNE_1_2_3. Vespers
                    // with the same texts give ANTIENNE_1_2, since vespers never group psalm 3.
                    // "A", "B" and "" give ANTIENNE_2_3, except at vespers.
                    if (antienneFinParts >= 2) {
                        if (antienne2 != null && antienne2.length() == 0)
                            if (antienneFinParts >= 3 && antienne3.length() == 0 && !type.getTitle().contentEquals(TYPE.VEPRES.getTitle()))
                                mode_antienne = MODE_ANTIENNE.ANTIENNE_1_2_3;
                            else
                                mode_antienne = MODE_ANTIENNE.ANTIENNE_1_2;
                        else if (antienneFinParts == 3 && antienne3.length() == 0 && !type.getTitle().contentEquals(TYPE.VEPRES.getTitle()))
                            mode_antienne = MODE_ANTIENNE.ANTIENNE_2_3;
                        else
                            mode_antienne = MODE_ANTIENNE.CHACUN_SON_ANTIENNE;
                    } else {
                        mode_antienne = MODE_ANTIENNE.CHACUN_SON_ANTIENNE;
                    }
                }
            } else {
                // Setting antienne1 to "" keeps it from being null, though this mode leaves
                // antiennes123Separees at 0, so nothing is appended.
                mode_antienne = MODE_ANTIENNE.SANS_ANTIENNE_FIN;
                antienne1 = "";
            }

            // The ps flags go as the second argument of Psaume.getText and the aps flags as the
            // first. antiennes123Separees decides after which psalm an antiphon is appended once
            // more.
            switch (mode_antienne) {
                // The canticles below pass antienneFin as the second getText argument. Here psalms
                // 1 and 2 get false for it, psalm 2 also gets false as the first argument, and
                // antiphon 1 is appended once after psalm 2.
                case ANTIENNE_1_2:
                    ps1 = false;
                    ps2 = false;
                    ps3 = true;
                    aps2 = false;
                    aps3 = true;
                    antiennes123Separees = 1;
                    break;
                // With ANTIENNE_2_3, antiennes123Separees is 2, and the text appended after psalm 3
                // is antiphon 2, which psalms 2 and 3 share, or antiphon 1 when psalm 2 has none.
                case ANTIENNE_2_3:
                    ps1 = true;
                    ps2 = false;
                    ps3 = false;
                    aps2 = true;
                    aps3 = false;
                    antiennes123Separees = 2;
                    break;
                // Every flag is false, but psalm 1 still gets true as its first argument at the
                // getText call. With antiennes123Separees at 2 and a mode other than ANTIENNE_2_3,
                // antiphon 1 is appended after psalm 3.
                case ANTIENNE_1_2_3:
                    ps1 = false;
                    ps2 = false;
                    ps3 = false;
                    aps2 = false;
                    aps3 = false;
                    antiennes123Separees = 2;
                    break;
                case CHACUN_SON_ANTIENNE:
                    ps1 = true;
                    ps2 = true;
                    ps3 = true;
                    aps2 = true;
                    aps3 = true;
                    antiennes123Separees = 0;
                    break;
                // Also the fallback for any mode not listed. The first arguments stay true and the
                // second ones false.
                case SANS_ANTIENNE_FIN:
                default:
                    ps1 = false;
                    ps2 = false;
                    ps3 = false;
                    aps2 = true;
                    aps3 = true;
                    antiennes123Separees = 0;
                    break;
            }

            psaume1 = new Psaume("psaume_1", officeJsonObjest, "antienne_1", officeJsonObjest, isDoxologie());
            // Psalm 1 always gets true as its first argument, whatever the mode.
            text = psaume1.getText(true, ps1);
            if (text != null && text.length() > 0)
                textesList.put("Psaume 1", text);

            psaume2 = new Psaume("psaume_2", officeJsonObjest, "antienne_2", officeJsonObjest, isDoxologie());
            text = psaume2.getText(aps2, ps2);
            // The antiphon is appended before the length check, so the Psaume 2 section is added
            // even when the psalm's own text is empty.
            if (antiennes123Separees == 1)
                text = text + "<br><br>" + antienne1;
            if (text != null && text.length() > 0)
                textesList.put("Psaume 2", text);

            psaume3 = new Psaume("psaume_3", officeJsonObjest, "antienne_3", officeJsonObjest, isDoxologie());
            text = psaume3.getText(aps3, ps3);
            if (antiennes123Separees == 2)
                text = text + "<br><br>" + (mode_antienne == MODE_ANTIENNE.ANTIENNE_2_3 && antienne2 != null ? antienne2 : antienne1);
            if (text != null && text.length() > 0) {
                /* Versets apres le psaume 3 */
                if (officeJsonObjest.has("verset_psaume")) {
                    a = officeJsonObjest.optString("verset_psaume");
                    if (a != null)
                        text = text + "<br><br><blockquote>" + (a.replaceAll("R/", "<b class=\"vr\">R/</b>")).replaceAll("V/", "<p class=\"vr\">V/</p>") + "</blockquote>";
                }
                textesList.put("Psaume 3", text);
            }

            /** Lecture */
            if (officeJsonObjest.has("lecture")) {
                text = "";
                Bjson lectureJsonArray = officeJsonObjest.opt("lecture");
                Boolean repons = officeJsonObjest.has("repons_lecture");

                if (lectureJsonArray.isARRAY()) {
                    int array_lengh = lectureJsonArray.length();
                    Bjson reponsJsonArray = null;
                    if (repons) {
                        reponsJsonArray = officeJsonObjest.opt("repons_lecture");
                        // A response value that is not an array is ignored for array readings.
                        if (reponsJsonArray == null || !reponsJsonArray.isARRAY())
                            repons = false;
                    }
                    // The options stop at the shorter of the two arrays. Three readings with two
                    // responses give two options.
                    if (repons && array_lengh > reponsJsonArray.length())
                        array_lengh = reponsJsonArray.length();

                    String[] titresLecture = new String[array_lengh];
                    String[] lectures = new String[array_lengh];
                    for (int i = 0; i < array_lengh; i++) {
                        Bjson LectureJsonObjest = lectureJsonArray.opt(i);
                        String[] lect = readLecturedeLectures(LectureJsonObjest);
                        titresLecture[i] = lect[0];
                        // Part 0, the reference heading, becomes the option title. The option body
                        // is the title line followed by the text.
                        lectures[i] = lect[1] + lect[2];

                        if (repons) {
                            a = reponsJsonArray.optString(i);
                            if (a != null) {
                                a = a.replaceAll("V/", "<b class=\"vr\">V/</b>");
                                // Every V/ is wrapped, but only the first R/ and the first
                                // "Stance" are.
                                a = a.replaceFirst("R/", "<b class=\"vr\">R/</b>");
                                a = a.replaceFirst("Stance", "<ref><font color=\"#c2262a\">Stance</font></ref>");
                                lectures[i] = lectures[i] + "<blockquote>" + a + "</blockquote><br>";
                            }
                        }
                    }

                    String key = GenerateRandom.randomString(3);
                    text = HtmlFormat.getHtmlSelect(key, titresLecture, lectures, 0, "font-size: 17px;margin-top: 45px;margin-bottom: 0px;text-transform : uppercase;");
                } else {
                    String[] lect = readLecturedeLectures(lectureJsonArray);
                    for (int i = 0; i < lect.length; i++)
                        text = text + lect[i];

                    if (repons) {
                        a = officeJsonObjest.optString("repons_lecture");
                        if (a != null) {
                            a = a.replaceAll("V/", "<b class=\"vr\">V/</b>");
                            a = a.replaceFirst("R/", "<b class=\"vr\">R/</b>");
                            a = a.replaceFirst("Stance", "<ref><font color=\"#c2262a\">Stance</font></ref>");
                            text = text + "<blockquote>" + a + "</blockquote><br>";
                        }
                    }
                }

                // An array or object that yields only empty strings adds no section.
                if (!text.contentEquals(""))
                    textesList.put("Lecture", text);
            }

            /** pericope biblique */
            if (officeJsonObjest.has("pericope")) {
                Bjson pericopeJsonObjest = officeJsonObjest.opt("pericope");
                String titre = "";

                if (pericopeJsonObjest.has("reference")) {
                    titre = "<ref>" + pericopeJsonObjest.optString("reference") + "</ref>";
                    titre = "<h2low> PAROLE DE DIEU " + titre + "</h2low><br>";
                }

                text = "";
                if (pericopeJsonObjest.has("texte")) {
                    text = "<p /*align=\"justify\"*/><b>" + pericopeJsonObjest.optString("texte") + "</b></p>";
                }

                String repons = "";
                if (officeJsonObjest.has("repons")) {
                    a = officeJsonObjest.optString("repons");
                    // Strips paragraph and red font tags, wraps V/ in class vr and R/ in class rr,
                    // then changes the first rr to vr. The first R/ is thus styled like V/ and the
                    // others stay rr.
                    repons = "<br>" + "<blockquote>" + (a.replaceAll("<p>", "")).replaceAll("</p>", "").replaceAll("<font color=\"#ff0000\">", "").replaceAll("</font>", "").replaceAll("V/", "<b class=\"vr\">V/</b>").replaceAll("R/", "<b class=\"rr\">R/</b>").replaceFirst("\"rr\"", "\"vr\"") + "</blockquote><br>";
                }

                textesList.put("Lecture", titre + text + repons);
            }

            /** Lecture Patristique */
            if (officeJsonObjest.has("texte_patristique")) {
                text = "";
                Bjson patristiqueJsonArray = null;
                Bjson titreJsonArray = null;
                String[] titresLecture = null;
                String[] lectures = null;

                Bjson reponsPatristiqueJsonArray = null;

                patristiqueJsonArray = officeJsonObjest.opt("texte_patristique");
                if (officeJsonObjest.has("titre_patristique"))
                    titreJsonArray = officeJsonObjest.opt("titre_patristique");

                if (officeJsonObjest.has("repons_patristique"))
                    reponsPatristiqueJsonArray = officeJsonObjest.opt("repons_patristique");

                // The titles, texts and responses are three parallel arrays read by the same index
                // i.
                if (patristiqueJsonArray.isARRAY()) {
                    titresLecture = new String[patristiqueJsonArray.length()];
                    lectures = new String[patristiqueJsonArray.length()];
                    for (int i = 0; i < patristiqueJsonArray.length(); i++) {

                        // Without a "titre_patristique" array the option titles stay null.
                        if (titreJsonArray != null)
                            titresLecture[i] = "<h2center>" + titreJsonArray.optString(i) + "</h2center>";

                        lectures[i] = "<p align=\"justify\">" + patristiqueJsonArray.optString(i) + "</p>";

                        if (reponsPatristiqueJsonArray != null)
                            lectures[i] =
                                    lectures[i] + "<br>" + "<blockquote>" +
                                            (reponsPatristiqueJsonArray.optString(i))
                                                    .replaceAll("V/", "<p class=\"vr\">V/</p>")
                                                    .replaceFirst("R/", "<p class=\"vr\">R/</p>")
                                                    + "</blockquote>";
                    }
                    String key = GenerateRandom.randomString(3);
                    text = HtmlFormat.getHtmlSelect(key, titresLecture, lectures, 0, "font-size: 17px;margin-top: 45px;margin-bottom: 0px;text-transform : uppercase;");

                } else {
                    String titre = "";

                    if (officeJsonObjest.has("titre_patristique"))
                        titre = "<h2center>" + officeJsonObjest.optString("titre_patristique") + "</h2center>";

                    text = titre + "<p align=\"justify\">" + officeJsonObjest.optString("texte_patristique") + "</p>";

                    String repons = "";
                    if (officeJsonObjest.has("repons_patristique")) {
                        // As in the lecture responses, every V/ is wrapped, but only the first R/
                        // and the first "Stance".
                        repons = "<br><blockquote>" + officeJsonObjest.optString("repons_patristique").replaceAll("V/", "<p class=\"vr\">V/</p>").replaceFirst("R/", "<p class=\"vr\">R/</p>").replaceFirst("Stance", "<ref><font color=\"#c2262a\">Stance</font></ref>") + "</blockquote>";
                    }

                    text = text + repons;
                }

                textesList.put("Lecture patristique", text);
            }

            /** Cantique 1 */
            psaume1 = new Psaume("cantique_mariale", officeJsonObjest, "antienne_magnificat", officeJsonObjest, isDoxologie());
            // Each canticle is tried for every office and added only when its text is not empty.
            // The psaume1 variable is reused for all three.
            text = psaume1.getText(true, antienneFin);
            if (text != null && text.length() > 0)
                textesList.put("Cantique de Marie", text);

            /** Cantique 2 */
            psaume1 = new Psaume("cantique_zacharie", officeJsonObjest, "antienne_zacharie", officeJsonObjest, isDoxologie());
            text = psaume1.getText(true, antienneFin);
            if (text != null && text.length() > 0)
                textesList.put("Cantique de Zacharie", text);

            /** Cantique 3 */
            psaume1 = new Psaume("cantique_symeon", officeJsonObjest, "antienne_symeon", officeJsonObjest, isDoxologie());
            text = psaume1.getText(true, antienneFin);
            if (text != null && text.length() > 0)
                textesList.put("Cantique de Syméon", text);

            /** Te Deum */
            if (officeJsonObjest.has("te_deum")) {
                // A "titre" adds a heading above the text. Without "texte" the section is just the
                // heading, or empty.
                text = "";
                Bjson teDeumJsonObjest = officeJsonObjest.opt("te_deum");

                if (teDeumJsonObjest.has("titre"))
                    text = "<h2>" + teDeumJsonObjest.optString("titre") + "</h2><br>" + (teDeumJsonObjest.has("texte") ? teDeumJsonObjest.optString("texte") : "");
                else
                    text = (teDeumJsonObjest.has("texte") ? teDeumJsonObjest.optString("texte") : "");

                textesList.put("Te Deum", text);
            }

            /** Intercession */
            if (officeJsonObjest.has("intercession")) {
                // The order matters. The red-font R/ pattern must collapse before the general R/
                // rewrite, or its R/ would already be wrapped and the pattern would not match.
                // Only the first <p> becomes a line break, and the other paragraph tags are
                // removed. After that, a sentence ending in '.' or '!' before a <br /> gets a
                // double break.
                a = officeJsonObjest.optString("intercession");
                a = a.replaceFirst("<p>", "<br>");
                a = a.replaceAll("<p>", "");
                a = a.replaceAll("</p>", "");
                a = a.replaceAll("<font color=\"#ff0000\"><br /><br />R/</font>", "R/");
                a = a.replaceAll("R/", "<br /><b class=\"vr\">R/</b>");
                a = a.replaceAll("<br><br /><", "<br /><");
                a = a.replace(".<br />", ".<br><br>");
                a = a.replace("!<br />", "!<br><br>");

                text = "<h2> Intercession </h2>" + a + "<br>" + "<intlib>intentions libres</intlib>" + "<br>";

                // Notre pere
                if (officeJsonObjest.has("notre_pere"))
                    text = text + "<h2><a href=\"javascript: toggleDisplay('np');\">Notre Père</a></h2><div class=\"np\" style=\"display: none;\"><br>Notre P&egrave;re, qui es aux cieux,<br /> que ton nom soit sanctifi&eacute;,<br /> que ton r&egrave;gne vienne,<br /> que ta volont&eacute; soit faite sur la terre comme au ciel.<br /> Donne-nous aujourd&rsquo;hui notre pain de ce jour.<br /> Pardonne-nous nos offenses,<br /> comme nous pardonnons aussi &agrave; ceux qui nous ont offens&eacute;s.<br /> Et ne nous laisse pas entrer en tentation<br /> mais d&eacute;livre-nous du Mal.<br /><br /> Amen</p>\n</div>";

                textesList.put("Intercession", text);
            }

            /** Oraison */
            if (officeJsonObjest.has("oraison")) {
                text = "";
                Bjson oraisonJsonObjest = officeJsonObjest.opt("oraison");

                // Only element 0 is checked. An array whose first element is an object is read
                // entirely as {titre, texte} pairs for a select. Otherwise every element's string
                // goes to gethtmlChoice.
                if (oraisonJsonObjest.isARRAY()) {
                    String[] oraisonsTitres = new String[oraisonJsonObjest.length()];
                    String[] oraisonsTextes = new String[oraisonJsonObjest.length()];

                    if (oraisonJsonObjest.opt(0).isOBJECT()) {
                        for (int i = 0; i < oraisonJsonObjest.length(); i++) {
                            Bjson jsonObject = oraisonJsonObjest.opt(i);
                            oraisonsTitres[i] = jsonObject.optString("titre");
                            oraisonsTextes[i] = jsonObject.optString("texte");
                        }
                        String key = GenerateRandom.randomString(5);
                        text = "<h2> Oraison </h2>" + HtmlFormat.getHtmlSelect(key, oraisonsTitres, oraisonsTextes);
                    } else {
                        for (int i = 0; i < oraisonJsonObjest.length(); i++) {
                            oraisonsTextes[i] = oraisonJsonObjest.opt(i).getJsonString();
                        }
                        String key = GenerateRandom.randomString(4);
                        text = "<p><h2> Oraison </h2>" + HtmlFormat.gethtmlChoice(key, oraisonsTextes) + "</p>";
                    }
                } else {
                    text = "<p><p><h2> Oraison </h2></p>" + oraisonJsonObjest.toString() + "</p>";
                }

                // Bénédiction
                String benediction;
                // String.replace changes every "Que " in the blessing unless the marker is already
                // in the text. Without an office blessing, the shared one for this type and date
                // is used.
                if (officeJsonObjest.has("benediction")) {
                    benediction = officeJsonObjest.optString("benediction");
                    if (!benediction.contains("<myred>&#10010</myred>"))
                        benediction = benediction.replace("Que ", "Que <myred>&#10010</myred> ");
                    text = text + "<p><h2> Bénédiction </h2><br><b>" + benediction + "</b></p>";
                } else {
                    benediction = getBenediction("benediction", type, date);
                    text = text + "<p><h2> Bénédiction </h2><b>" + benediction + "</b></p>";
                }

                textesList.put("Oraison", text);
            }

            /** Antienne Mariale */
            if (officeJsonObjest.has("hymne_mariale")) {
                Bjson hymne_mariale = officeJsonObjest.opt("hymne_mariale");
                textesList.put("Antienne Mariale", HtmlFormat.getAntienntMariale(hymne_mariale));
            }
        }
        return textesList;
    }


    /**
     * Builds one HTML block per mass in the "messes" array, from its "lectures" list. Several
     * masses become a select titled by each mass's "nom"; one mass is used directly. Any
     * JSONException, such as a missing "nom", "lectures" or "type", discards the whole result and
     * returns null. An empty "messes" array returns a list with no text.
     */
    private MyTextList getMessesTextes() {
        MyTextList mTextList = null;
        if (allTexts != null && allTexts.length() > TYPE.MESSES.getValue()) {
            String tableau_message;
            try {
                Bjson allTextObjectjson = Bjson.parse(this.allTexts.opt(TYPE.MESSES.getValue()).toString()).opt("messes");
                if (allTextObjectjson == null)
                    return null;
                if (!allTextObjectjson.isARRAY())
                    return null;

                JSONArray joTableaus = allTextObjectjson.getJsonArray();
                JSONObject joTableau;
                JSONArray lectures;
                JSONObject lecture;

                String[] titres;
                String[] additionnal = null;
                // MyTextList raises a length of 0 to 1, so an empty array still gets a usable
                // list.
                mTextList = new MyTextList(joTableaus.length());
                String texte;

                additionnal = new String[joTableaus.length()];
                titres = new String[joTableaus.length()];

                for (int k = 0; k < joTableaus.length(); k++) {
                    // This marker stays at the front of the mass text unless a lecture_1 entry
                    // replaces texte.
                    texte = "<>";
                    // Titles are only needed for the select built when there are several masses.
                    if (joTableaus.length() > 1)
                        titres[k] = joTableaus.getJSONObject(k).getString("nom");
                    joTableau = joTableaus.getJSONObject(k);

                    lectures = joTableau.getJSONArray("lectures");

                    for (int i = 0; i < lectures.length(); i++) {
                        lecture = lectures.getJSONObject(i);
                        String type = lecture.getString("type");
                        int typ = -1;
                        // Maps the entry's "type" to a case number. Any other string gives -1 and
                        // falls through to the default heading. The String variable type is then
                        // reused to hold each heading.
                        switch (type) {
                            case "lecture_1":
                                typ = 0;
                                break;
                            case "psaume":
                                typ = 1;
                                break;
                            case "cantique":
                                typ = 2;
                                break;
                            case "lecture_2":
                                typ = 3;
                                break;
                            case "evangile":
                                typ = 4;
                                break;
                        }

                        switch (typ) {
                            case 0:
                                // the first reading replaces what has been gathered for this mass so far
                                type = "\n\n<h2low> PREMIERE LECTURE </h2low></br>";
                                if (lecture.has("ref"))
                                    type = "\n\n<h2low> PREMIERE LECTURE " + " <ref>" + lecture.getString("ref") + "</ref></h2low></br>";

                                texte = type;

                                if (lecture.has("titre"))
                                    texte += lecture.getString("titre");
                                if (lecture.has("intro_lue"))
                                    texte += "<h3 small i>" + lecture.getString("intro_lue") + "</h3 small i>";
                                if (lecture.has("contenu"))
                                    texte += lecture.getString("contenu");
                                break;
                            case 1:
                            case 2:
                                String numpsaume = "";
                                if (lecture.has("ref"))
                                    numpsaume = lecture.getString("ref");
                                if (typ == 1) {
                                    type = "<h2low> PSAUME " + numpsaume + "</h2low>";
                                    // The replacements are case-sensitive, so "PSAUME" is
                                    // untouched and the first "Ps" removed is the one in the
                                    // reference. With ref "Ps 22, 1-3", the heading becomes
                                    // "<h2low> PSAUME  22<ref> 1-3</h2low></ref>". Without a
                                    // comma, no <ref> opens and only the closing tag is added.
                                    type = type.replaceFirst("Ps", "");
                                    type = type.replaceFirst(",", "<ref>");
                                    type = type + "</ref>";
                                } else {
                                    type = "<h2low> CANTIQUE " + numpsaume + "</h2low>";
                                    type = type.replaceFirst("Ps", "");
                                    type = type.replaceFirst(",", "<ref>");
                                    type = type + "</ref>";
                                }

                                String refrain = "</br>" + "<b class=\"vr\">R/</b>";

                                if (lecture.has("refrain_psalmique"))
                                    refrain = "</br>" + "<b class=\"vr\">R/</b>" + "<b> " + lecture.getString("refrain_psalmique") + " </b>";

                                if (lecture.has("ref_refrain"))
                                    refrain += "<ref>" + lecture.getString("ref_refrain") + "</ref>";

                                // Turns the opening and closing paragraph tags in the refrain into
                                // bold tags.
                                refrain = refrain.replaceAll("p>", "b>");

                                type = type + refrain;
                                if (lecture.has("contenu")) {
                                    String contenu = lecture.getString("contenu");
                                    // R/ markers inside the psalm body get class rr, unlike the vr
                                    // used in the refrain heading.
                                    contenu = contenu.replaceAll("R/", "<b class=\"rr\">R/</b>");
                                    texte += type + contenu;
                                } else
                                    texte += type;
                                break;
                            case 3:
                                type = "\n\n<h2low> DEUXIEME LECTURE ";
                                if (lecture.has("ref"))
                                    type = "\n\n<h2low> DEUXIEME LECTURE " + "<ref>" + lecture.getString("ref") + "</ref>";

                                texte += type + "</h2low></br>";

                                if (lecture.has("titre"))
                                    texte += lecture.getString("titre");
                                if (lecture.has("intro_lue"))
                                    texte += "<h3 small i>" + lecture.getString("intro_lue") + "</h3 small i>";
                                if (lecture.has("contenu"))
                                    texte += lecture.getString("contenu");
                                break;
                            case 4:
                                type = "\n\n<h2low> EVANGILE ";
                                if (lecture.has("ref"))
                                    type = "\n\n<h2low> EVANGILE " + "<ref>" + lecture.getString("ref") + "</ref>";

                                texte += type + "</h2low></br>";

                                if (lecture.has("titre"))
                                    texte += lecture.getString("titre");

                                String intro_lue = null;
                                String intro_ref = null;
                                // Paragraph tags are stripped from the verse, and each closing tag
                                // becomes a space. The verse reference, when present, goes inside
                                // the blockquote.
                                if (lecture.has("verset_evangile")) {
                                    intro_lue = " <blockquote> " + lecture.getString("verset_evangile");
                                    if (lecture.has("ref_verset"))
                                        intro_ref = lecture.getString("ref_verset");

                                    if (intro_ref != null)
                                        intro_lue += "<ref>" + intro_ref + "</ref>";

                                    intro_lue = intro_lue.replaceAll("<p>", "");
                                    intro_lue = intro_lue.replaceAll("</p>", " ");
                                    intro_lue += " </blockquote>";
                                    texte += intro_lue;
                                }

                                // An empty "intro_lue" adds nothing here, unlike the other reading
                                // types.
                                if (lecture.has("intro_lue")) {
                                    intro_lue = lecture.getString("intro_lue");
                                    if (intro_lue != null && intro_lue.length() != 0)
                                        texte += "<h3 small i>" + intro_lue + "</h3 small i>";
                                }

                                if (lecture.has("contenu"))
                                    texte += lecture.getString("contenu");
                                break;
                            default:
                                String ref = "";
                                if (lecture.has("ref"))
                                    ref = lecture.getString("ref");
                                // Any other type names its own heading. For example, "lecture_3"
                                // becomes "LECTURE 3". The reference wrapper is added even when
                                // empty.
                                texte += "\n\n<h2low>" + type.replace('_', ' ').toUpperCase() + "<ref>" + ref + "</ref></h2low></br>";

                                if (lecture.has("titre"))
                                    texte += lecture.getString("titre");
                                if (lecture.has("intro_lue"))
                                    texte += "<b>" + lecture.getString("intro_lue") + " </b>";
                                if (lecture.has("contenu"))
                                    texte += lecture.getString("contenu");
                                break;
                        }
                    }
                    additionnal[k] = texte;
                }

                if (joTableaus.length() > 1) {
                    String key = GenerateRandom.randomString(6);
                    tableau_message = HtmlFormat.getHtmlSelect(key, titres, additionnal, 0, "font-size: 25px;margin-top: -12px;font-weight: bold;text-transform : uppercase;");
                    // The mass text always goes through index 0.
                    mTextList.put(0, "messe", tableau_message);

                } else if (joTableaus.length() == 1) {
                    tableau_message = additionnal[0];
                    mTextList.put(0, "messe", tableau_message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                mTextList = null;
            }

        }
        return mTextList;
    }


    /**
     * Returns {reference heading, bold title, text} as three strings, each "" when its key is
     * missing. Input that is not an object gives three empty strings. Only the opening <font
     * size="1"> tags are removed from the text.
     */
    private String[] readLecturedeLectures(Bjson LectureJsonObjest) {
        String titre = "";
        String source = "";
        String texte = "";
        String a = null;
        String[] lect = {titre, source, texte};

        if (LectureJsonObjest.isOBJECT()) {
            if (LectureJsonObjest.has("reference")) {
                a = LectureJsonObjest.optString("reference");
                if (a != null)
                    lect[0] += "<h2low> LECTURE <ref>" + a + "</ref></h2low><br>";
            }

            if (LectureJsonObjest.has("titre")) {
                a = LectureJsonObjest.optString("titre");
                if (a != null)
                    lect[1] += "<b>" + a + "</b><br><br>";
            }

            if (LectureJsonObjest.has("texte")) {
                a = LectureJsonObjest.optString("texte");
                if (a != null)
                    lect[2] += a.replaceAll("<font size=\"1\">", "");
            }
        }

        return lect;
    }

    /**
     * The shared "benediction" entry of textes_communs is itself JSON. Laudes and vespers offer
     * their list of variants through gethtmlfirstChoice, compline picks one by weekday, and every
     * other type reads "default". When nothing is found, the fixed blessing below is used.
     */
    public String getBenediction(String titre, TYPE type, String date) {
        Bdoc communsDoc = Bres.docs.get("textes_communs");
        Bjson commun = communsDoc != null ? Bjson.parse(communsDoc.get("benediction", "")) : null;
        String benediction = null;

        if (commun != null) {
            Bjson benes = null;
            switch (type) {
                case LAUDES:
                    if (commun.has("laudes")) {
                        benes = commun.opt("laudes");
                        String[] benedictions = new String[benes.length()];
                        for (int i = 0; i < benedictions.length; i++) {
                            benedictions[i] = benes.optString(i);
                        }
                        benediction = HtmlFormat.gethtmlfirstChoice("benediction", benedictions, true);
                    }
                    break;
                case VEPRES:
                    if (commun.has("vepres")) {
                        benes = commun.opt("vepres");
                        String[] benedictions = new String[benes.length()];
                        for (int i = 0; i < benedictions.length; i++) {
                            benedictions[i] = benes.optString(i);
                        }
                        benediction = HtmlFormat.gethtmlfirstChoice("benediction", benedictions, true);
                    }
                    break;
                case COMPLIES:
                    if (commun.has("complies")) {
                        benes = commun.opt("complies");
                        // Needs date in yyyy-MM-dd form. Calendar's DAY_OF_WEEK runs from 1
                        // (Sunday) to 7 (Saturday), so after the minus 1, entry 0 of "complies" is
                        // Sunday and entry 6 is Saturday.
                        String[] ddate = date.split("-");
                        // Calendar months are zero-based
                        Calendar calendar = new GregorianCalendar(Integer.valueOf(ddate[0]), Integer.valueOf(ddate[1]) - 1, Integer.valueOf(ddate[2]));
                        int jour = calendar.get(Calendar.DAY_OF_WEEK);
                        benediction = "<br>" + benes.optString(jour - 1);
                    }
                    break;
                default:
                    benediction = commun.optString("default");
                    break;
            }
        }
        if (benediction == null)
            benediction = "<br>Bénissons <myred>&#10010</myred> le Seigneur." + "<br>" + "Nous rendons grâce à Dieu.";

        return benediction;
    }


    /**
     * Without textes_communs it returns just "<br>". Otherwise it wraps the examination of
     * conscience, turns the phrase "acte pénitentiel" into a link that toggles the 'ap' block, and
     * puts one penitential act inside that block.
     */
    String getActePenitentiel() {
        String exam = "<br>";
        Bdoc communsDoc = Bres.docs.get("textes_communs");
        if (communsDoc != null) {
            exam = communsDoc.get("examen_conscience", "");
            exam = "<br><small_size>" + exam + "</small_size>";
            exam = exam.replace("acte pénitentiel", "<a href=\"javascript: toggleDisplay('ap');\">acte pénitentiel</a>");
            exam = exam + "<div class=\"ap\" style=\"display:" + (acte_penitentiel == 0 ? "none" : "block") + ";\">";
            Bjson commun = Bjson.parse(communsDoc.get("acte_penitentiel", "[]"));
            // When no act is chosen, DAY_OF_WEEK % 3 cycles through entries 0 to 2. Sunday (1)
            // gives 1, Tuesday (3) gives 0, and Saturday (7) gives 1.
            exam = exam + HtmlFormat.getActePenitentiel(commun.opt(acte_penitentiel != 0 ? acte_penitentiel - 1 : getCalendar().get(Calendar.DAY_OF_WEEK) % 3));
            exam = exam + "</div>";

        }
        return exam;
    }

    /**
     * Calendar.getInstance starts at the current time, so a date that fails to parse leaves the
     * calendar at now, and only the stack trace is logged.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(DateFormatter.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * How the final antiphons are shared among the three psalms of an hour, as chosen in
     * getOfficeTexte. SANS_ANTIENNE_FIN is used when final antiphons are off, and
     * CHACUN_SON_ANTIENNE gives each psalm its own.
     */
    protected enum MODE_ANTIENNE {
        SANS_ANTIENNE_FIN,
        CHACUN_SON_ANTIENNE,
        ANTIENNE_1_2,
        ANTIENNE_2_3,
        ANTIENNE_1_2_3
    }


    /**
     * Rank of a celebration. A larger priorite ranks higher, and DEFAULT (-1) is below FERIE.
     */
    public enum DEGRE {
        DEFAULT(-1, " "),
        FERIE(0, "Férie"),
        MEMOIRE_FACULTATIF(1, "Mémoire facultative"),
        MEMOIRE(2, "Mémoire"),
        FETE(3, "Fête"),
        SOLENNITE(4, "Solennité");

        private final int priorite;
        private final String name;

        DEGRE(int priorite, String name) {
            this.priorite = priorite;
            this.name = name;
        }

        public int getPriorite() {
            return priorite;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches the display name, not the constant name, ignoring case. For example, "fête"
         * gives FETE. Anything else gives DEFAULT.
         */
        public static DEGRE getDegreByName(String name) {
            for (DEGRE deg : DEGRE.values()) {
                if (deg.getName().equalsIgnoreCase(name)) {
                    return deg;
                }
            }
            return DEFAULT;
        }
    }

    public enum TEMPS_LITURGIQUE {
        DEFAULT("default", " "),
        TL_AVENT("avent", "Temps de l'Avent"),
        TL_NOEL("noel", "Temps de Noël"),
        TL_ORDINAIRE("ordinaire", "Temps ordinaire"),
        TP_CAREME("careme", "Temps de carême"),
        TL_PASCAL("pascal", "Temps pascal");

        private final String name;
        private final String intitule;

        TEMPS_LITURGIQUE(String name, String intitule) {
            this.name = name;
            this.intitule = intitule;
        }

        public String getName() {
            return name;
        }

        public String getIntitule() {
            return intitule;
        }

        /**
         * Matches the short name such as "pascal", ignoring case, and falls back to DEFAULT.
         */
        public static TEMPS_LITURGIQUE getTempsLiturgiqueByName(String name) {
            for (TEMPS_LITURGIQUE tl : TEMPS_LITURGIQUE.values()) {
                if (tl.getName().equalsIgnoreCase(name)) {
                    return tl;
                }
            }
            return DEFAULT;
        }
    }

    public enum SOUS_TEMPS_LITURGIQUE {
        DEFAULT("default"),

        PASSION("passion"),
        ATTENTE_ESPRIT_SAINT("attente_esprit_saint"),
        EPIPHANIE("epiphanie");

        String name;

        SOUS_TEMPS_LITURGIQUE(String name) {
            this.name = name;
        }
    }


    /**
     * id is an Android color resource. DEFAULT uses the platform's transparent color.
     */
    public enum COULEUR_LITURGIQUE {
        DEFAULT(android.R.color.transparent, "default"),
        VERT(R.color.vert_litugique, "vert"),
        BLANC(R.color.blanc_litugique, "blanc"),
        ROUGE(R.color.rouge_litugique, "rouge"),
        ROSE(R.color.rose_litugique, "rose"),
        VIOLET(R.color.violet_litugique, "violet");

        private final int id;
        private final String name;

        COULEUR_LITURGIQUE(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches the lower-case name such as "rouge", ignoring case, and falls back to DEFAULT.
         */
        public static COULEUR_LITURGIQUE getCouleurByName(String name) {
            for (COULEUR_LITURGIQUE cl : COULEUR_LITURGIQUE.values()) {
                if (cl.getName().equalsIgnoreCase(name)) {
                    return cl;
                }
            }
            return DEFAULT;
        }
    }


    /**
     * value indexes aelfNames and must stay equal to each constant's position there. ordoName is
     * the Bres.docs document where getOrdo starts.
     */
    public enum ZONE {
        AFRIQUE(0, "zone_afrique", "ordo_afrique_du_nord"),
        BELGIQUE(1, "zone_belgique", "ordo_belgique"),
        CANADA(2, "zone_canada", "ordo_canada"),
        FRANCE(3, "zone_france", "ordo_france"),
        LUXEMBOURG(4, "zone_luxembourg", "ordo_luxembourg"),
        SUISSE(5, "zone_suisse", "ordo_suisse"),
        ROMAIN(6, "zone_romain", "ordo_romain");

        @NonNull
        private static final String[] aelfNames = {"afrique", "belgique", "canada", "france", "luxembourg", "suisse", "romain"};
        private final int value;
        private final String key;
        private final String ordoName;

        ZONE(int value, String key, String ordoName) {
            this.value = value;
            this.key = key;
            this.ordoName = ordoName;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        @Override
        public String toString() {
            // Gives the short name, such as "france" for FRANCE (value 3).
            return aelfNames[value];
        }

        public static int getLength() {
            return values().length;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * Matches the short names in aelfNames, such as "france", and the "zone_..." keys. Unknown
         * keys give ROMAIN.
         */
        public static ZONE getZoneByKey(String key) {
            for (ZONE zone : ZONE.values()) {
                if (aelfNames[zone.getValue()].equalsIgnoreCase(key) || zone.getKey().equalsIgnoreCase(key)) {
                    return zone;
                }
            }
            return ROMAIN;
        }

        public String getOrdoName() {
            return this.ordoName;
        }
    }


    /**
     * value is both the index into the allTexts array and the index into the two name arrays
     * below. toString gives the key the office's texts sit under, so the arrays' order must match
     * the values.
     */
    public enum TYPE {
        LECTURES(0, true),
        LAUDES(1, true),
        TIERCE(2, false),
        SEXTE(3, false),
        NONE(4, false),
        VEPRES(5, true),
        COMPLIES(6, false),
        MESSES(7, false);

        /**
         * Equal to the number of constants.
         */
        static int length = 8;
        @NonNull
        private final String[] aelfNames = {"lectures", "laudes", "tierce", "sexte", "none", "vepres", "complies", "messes"};
        @NonNull
        private final String[] titles = {"LECTURES", "LAUDES", "TIERCE", "SEXTE", "NONE", "VÊPRES", "COMPLIES", "MESSE"};
        private final int value;
        private final boolean allowCustomHymne;

        TYPE(int value, boolean allowCustomHymne) {
            this.value = value;
            this.allowCustomHymne = allowCustomHymne;
        }

        /**
         * Matches the lower-case key exactly, case included, and returns null when nothing
         * matches.
         */
        public static TYPE get(String name) {
            for (TYPE type : TYPE.values()) {
                if (type.toString().contentEquals(name)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Unlike get(String), an unknown value falls back to LECTURES instead of null.
         */
        public static TYPE get(int value) {
            for (TYPE type : TYPE.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return LECTURES;
        }

        public int getValue() {
            return value;
        }

        public boolean isCustomHymneAllowed() {
            return allowCustomHymne;
        }

        @Override
        public String toString() {
            return aelfNames[value];
        }

        /**
         * getOfficeTexte compares these titles to tell LAUDES and VEPRES apart.
         */
        public String getTitle() {
            return titles[value];
        }
    }


    /**
     * Invitatory psalms the reader can choose from. value matches the position in each list
     * returned below.
     */
    public enum PI {
        DEFAULT(0, "", "def", "PSAUME PAR DEFAUT", "En général Psaume 94"),
        PSAUME_94(1, "94", "Psaume_94", "PSAUME INVITATOIRE 94", "Venez, crions de joie ..."),
        PSAUME_66(2, "66", "Psaume_66", "PSAUME INVITATOIRE 66", "Que Dieu nous prenne en grâce ..."),
        PSAUME_99(3, "99", "Psaume_99", "PSAUME INVITATOIRE 99", "Acclamez le Seigneur ..."),
        PSAUME_23(4, "23", "Psaume_23", "PSAUME INVITATOIRE 23", "Au Seigneur le monde et ...");


        /**
         * JSON key of the invitatory psalm, passed to Psaume in getOfficeTexte.
         */
        public static final String id = "psaume_invitatoire";
        /**
         * Replaces the id's underscores with slashes after the scheme prefix.
         */
        public static final String ref = "http://" + id.replace('_', '/');
        public static final String title = "PSAUME INVITATOIRE";

        private final String tag;
        private final int value;
        private final String summary;
        private final String name;
        private final String num;

        PI(int value, String num, String tag, String name, String summary) {
            this.tag = tag;
            this.value = value;
            this.summary = summary;
            this.name = name;
            this.num = num;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public String getTag() {
            return tag;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public String getNum() {
            return num;
        }

        @NonNull
        public static ArrayList<String> getListName() {
            // The three list methods return the constants in declaration order, so index i in each
            // list describes the constant whose value is i.
            return new ArrayList<>(Arrays.asList(DEFAULT.name, PSAUME_94.name, PSAUME_66.name, PSAUME_99.name, PSAUME_23.name));
        }

        @NonNull
        public static ArrayList<String> getListNum() {
            return new ArrayList<>(Arrays.asList(DEFAULT.num, PSAUME_94.num, PSAUME_66.num, PSAUME_99.num, PSAUME_23.num));
        }

        @NonNull
        public static ArrayList<String> getListSummary() {
            return new ArrayList<>(Arrays.asList(DEFAULT.summary, PSAUME_94.summary, PSAUME_66.summary, PSAUME_99.summary, PSAUME_23.summary));
        }
    }

    /**
     * Collects the formatted sections of one office. put appends each section's HTML to text, and
     * getText returns the whole. tabValues holds one list of Values per index. The values field
     * points at whichever list a getter last selected, so the getters change it as a side effect.
     */
    public static class MyTextList {
        private ArrayList<Values>[] tabValues;
        private ArrayList<Values> values;
        private int length = 0;
        private String text = "";
        private int valuesIndex = 0;


        public MyTextList() {

            this.length = 1;
            this.tabValues = new ArrayList[length];
            tabValues[0] = new ArrayList<Values>();
            values = tabValues[0];
        }

        public MyTextList(int length) {
            // Lengths below 1 are raised to 1 so that tabValues[0] always exists for values.
            this.length = length > 0 ? length : 1;
            this.tabValues = new ArrayList[this.length];
            for (int i = 0; i < this.length; i++) {
                tabValues[i] = new ArrayList<Values>();
            }
            this.values = tabValues[0];
        }

        public void put(String key, String text) {
            put(0, key, text);
        }

        public void put(int index, String key, String text) {
            this.text += text;
        }

        public void put(String key, String text, boolean visible) {
            put(0, key, text, visible);
        }

        public void put(int index, String key, String text, boolean visible) {
            this.text += text;
        }

        public void put(String key, String[] texts, int text_index, boolean visible) {
            put(0, key, texts, text_index, visible);
        }

        public void put(int index, String key, String[] texts, int text_index, boolean visible) {
            this.text += texts[text_index];
        }

        /**
         * Empties only the list values currently points at, plus the accumulated text.
         */
        public void clear() {
            values.clear();
            this.text = "";
        }


        /**
         * Méthodes pour les childs
         */

        public int getLength() {
            return tabValues.length;
        }

        public int size() {
            return size(valuesIndex);
        }

        public int size(int index) {
            // An index at or beyond length leaves values set to null.
            values = index < length ? tabValues[index] : null;
            return values != null ? values.size() : null;
        }

        public boolean getFocus(int index) {
            return getFocus(valuesIndex, index);
        }

        public boolean getFocus(int index, int valueIndex) {
            values = index < length ? tabValues[index] : null;
            return values != null ? values.get(valueIndex).focus : false;
        }

        public int getTextIndex(int index) {
            return getTextIndex(valuesIndex, index);
        }

        public int getTextIndex(int index, int valueIndex) {
            values = index < length ? tabValues[index] : null;
            return values != null ? values.get(valueIndex).text_index : null;
        }


        public String[] getTexts(int index) {
            return getTexts(valuesIndex, index);
        }

        public String[] getTexts(int index, int valueIndex) {
            values = index < length ? tabValues[index] : null;
            return values != null ? values.get(valueIndex).texts : null;
        }

        public ArrayList<Values>[] getTabValues() {
            return tabValues;
        }

        public ArrayList<Values> getValues() {
            return getValues(valuesIndex);
        }

        public ArrayList<Values> getValues(int index) {
            values = index < length ? tabValues[index] : null;
            return values;
        }

        public int getValuesIndex() {
            return valuesIndex;
        }

        public void setValuesIndex(int valuesIndex) {

            this.valuesIndex = valuesIndex;
        }


        public String getText() {
            return text;
        }


        /**
         * One selectable entry of a list: its key, its alternative texts, the chosen text_index
         * and whether it has focus. Being an inner class, each instance is tied to a MyTextList.
         */
        public class Values {
            public int text_index = 0;
            public boolean focus = false;
            public String key = "";
            public int index;
            public String[] texts;


            Values(int index, String key, String[] texts) {
                this.index = index;
                this.key = key;
                this.texts = texts;
            }

            Values(int index, String key, String[] texts, int text_index, boolean focus) {
                this.index = index;
                this.key = key;
                this.texts = texts;


                this.text_index = text_index;
                this.focus = focus;
            }

            Values(int index, String key, String[] texts, boolean focus) {
                this.index = index;
                this.key = key;
                this.texts = texts;


                this.focus = focus;
            }
        }

    }

}
