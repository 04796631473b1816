/*
 * Holds the liturgical description of one day, read from a JSON list whose entries may each carry
 * an "informations" object. The constructor pulls each field from the first entry that has its
 * key, and turns strings into enum constants through the name or key lookups of `Office` and of
 * the nested enums. Optional memorials are collected from every entry and parsed into `Saint`
 * objects. Hymn selection reads the liturgical time, week and day name back through the getters.
 */
package com.quaderio.breviaires.office;

import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.quaderio.breviaires.storage.json.Bjson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.json.JSONArray;

public class Ordo {
    //This represent the ordo selected date
    private GregorianCalendar date;
    /**
     * These four defaults remain when the constructor receives null, and whenever a lookup returns
     * them.
     */
    private Office.ZONE zone = Office.ZONE.ROMAIN;
    private Office.TEMPS_LITURGIQUE temps_liturgique = Office.TEMPS_LITURGIQUE.TL_ORDINAIRE;
    private Office.COULEUR_LITURGIQUE couleur = Office.COULEUR_LITURGIQUE.VERT;
    private Office.DEGRE degre = Office.DEGRE.FERIE;
    /**
     * Stays true when the constructor gets null, and then every field keeps its initial value,
     * and date, semaine, psautier, jour and jour_liturgique_nom stay null; also true for a list
     * with no entry, whose fields are still set to their defaults.
     */
    private boolean Empty = true;

    /**
     * Psalter week: `name` matches the text stored in the data, `ref` is a short label and `num` a
     * roman-numeral suffix.
     */
    public enum PSAUTIER_SEMAINE {
        DEFAULT(" ","&#8630;", ""),
        SEMAINE_1("Psautier 1ère semaine","SEM. I", " I"),
        SEMAINE_2("Psautier 2ème semaine","SEM. II", " II"),
        SEMAINE_3("Psautier 3ème semaine","SEM. III", " III"),
        SEMAINE_4("Psautier 4ème semaine","SEM. IV", " IV");

        private final String name;
        private final String ref;
        private final String num;

        PSAUTIER_SEMAINE(String name, String ref, String num) {
            this.name = name;
            this.ref = ref;
            this.num = num;
        }

        public String getName() {
            return name;
        }
        public String getNum() {
            return num;
        }

        /**
         * Case-insensitive match on `name`. A missing key reaches here as "" and null matches
         * nothing, so both yield DEFAULT, whose name is a single space.
         */
        public static PSAUTIER_SEMAINE getPsautierByName(String  psautier_name){
            for(PSAUTIER_SEMAINE p : PSAUTIER_SEMAINE.values()){
                if (p.getName().equalsIgnoreCase(psautier_name))
                    return p;
            }
            return PSAUTIER_SEMAINE.DEFAULT;
        }

        public String getRef() {
            return ref;
        }
    }

    /**
     * `value` ranks the weeks in declaration order from 0 to 55, so numeric comparisons follow the
     * year's order. TO_1 to TO_9 sit before Lent and TO_10 onward after Paschal time, which lets
     * callers test ranges such as "ASCENSION (29) or later".
     */
    public enum SEMAINE_LITURGIQUE {

        DEFAULT(0," ", " "),

        AVENT_1(1,"1ère semaine du Temps de l'avent", "AVENT_1"),
        AVENT_2(2,"2ème semaine du Temps de l'avent", "AVENT_2"),
        AVENT_3(3,"3ème semaine du Temps de l'avent", "AVENT_3"),
        AVENT_4(4,"4ème semaine du Temps de l'avent", "AVENT_4"),

        NOEL(5,"Semaine de la Nativité", "NOEL"),
        EPIPHANIE(6,"Semaine de l'Épiphanie", "EPIPHANIE"),

        TO_1(7,"1ère semaine du Temps Ordinaire", "TO_1"),
        TO_2(8,"2ème semaine du Temps Ordinaire", "TO_2"),
        TO_3(9,"3ème semaine du Temps Ordinaire", "TO_3"),
        TO_4(10,"4ème semaine du Temps Ordinaire", "TO_4"),
        TO_5(11,"5ème semaine du Temps Ordinaire", "TO_5"),
        TO_6(12,"6ème semaine du Temps Ordinaire", "TO_6"),
        TO_7(13,"7ème semaine du Temps Ordinaire", "TO_7"),
        TO_8(14,"8ème semaine du Temps Ordinaire", "TO_8"),
        TO_9(15,"9ème semaine du Temps Ordinaire", "TO_9"),

        SEMAINE_DES_CENDRES(16,"Semaine des Cendres", "SEMAINE_DES_CENDRES"),

        CAREME_1(17,"1ère semaine de Carême", "CAREME_1"),
        CAREME_2(18,"2ème semaine de Carême", "CAREME_2"),
        CAREME_3(19,"3ème semaine de Carême", "CAREME_3"),
        CAREME_4(20,"4ème semaine de Carême", "CAREME_4"),
        CAREME_5(21,"5ème semaine de Carême", "CAREME_5"),
        SEMAINE_SAINTE(22,"6ème semaine de Carême", "SEMAINE_SAINTE"),

        PAQUES_OCTAVE(23,"Semaine de l'Octave pascal", "PAQUES_OCTAVE"),
        PAQUES_2(24,"2ème semaine du temps pascal", "PAQUES_2"),
        PAQUES_3(25,"3ème semaine du temps pascal", "PAQUES_3"),
        PAQUES_4(26,"4ème semaine du temps pascal", "PAQUES_4"),
        PAQUES_5(27,"5ème semaine du temps pascal", "PAQUES_5"),
        PAQUES_6(28,"6ème semaine du temps pascal", "PAQUES_6"),
        ASCENSION(29,"Semaine de l'Ascension", "ASCENSION"),
        PAQUES_7(30,"7ème semaine du temps pascal", "PAQUES_7"),

        TO_10(31,"10ème semaine du Temps Ordinaire", "TO_10"),
        TO_11(32,"11ème semaine du Temps Ordinaire", "TO_11"),
        TO_12(33,"12ème semaine du Temps Ordinaire", "TO_12"),
        TO_13(34,"13ème semaine du Temps Ordinaire", "TO_13"),
        TO_14(35,"14ème semaine du Temps Ordinaire", "TO_14"),
        TO_15(36,"15ème semaine du Temps Ordinaire", "TO_15"),
        TO_16(37,"16ème semaine du Temps Ordinaire", "TO_16"),
        TO_17(38,"17ème semaine du Temps Ordinaire", "TO_17"),
        TO_18(39,"18ème semaine du Temps Ordinaire", "TO_18"),
        TO_19(40,"19ème semaine du Temps Ordinaire", "TO_19"),
        TO_20(41,"20ème semaine du Temps Ordinaire", "TO_20"),
        TO_21(42,"21ème semaine du Temps Ordinaire", "TO_21"),
        TO_22(43,"22ème semaine du Temps Ordinaire", "TO_22"),
        TO_23(44,"23ème semaine du Temps Ordinaire", "TO_23"),
        TO_24(45,"24ème semaine du Temps Ordinaire", "TO_24"),
        TO_25(46,"25ème semaine du Temps Ordinaire", "TO_25"),
        TO_26(47,"26ème semaine du Temps Ordinaire", "TO_26"),
        TO_27(48,"27ème semaine du Temps Ordinaire", "TO_27"),
        TO_28(49,"28ème semaine du Temps Ordinaire", "TO_28"),
        TO_29(50,"29ème semaine du Temps Ordinaire", "TO_29"),
        TO_30(51,"30ème semaine du Temps Ordinaire", "TO_30"),
        TO_31(52,"31ème semaine du Temps Ordinaire", "TO_31"),
        TO_32(53,"32ème semaine du Temps Ordinaire", "TO_32"),
        TO_33(54,"33ème semaine du Temps Ordinaire", "TO_33"),
        TO_34(55,"34ème semaine du Temps Ordinaire", "TO_34");


        private final String name;
        private final String ref;
        private final int value;

        SEMAINE_LITURGIQUE(int value, String name, String ref) {
            this.ref = ref;
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }
        /**
         * Ordinal suffixes become superscript, e.g. "2ème semaine du Temps Ordinaire" gives
         * "2<sup>ème</sup> semaine du Temps Ordinaire". The two special cases test the unmodified
         * `name`, so they still match after the replacements and swap in a different label.
         */
        public Spanned toHtml() {
            String txt = this.name
                    .replaceAll("ème ", "<sup>ème</sup> ")
                    .replaceAll("ère ", "<sup>ère</sup> ");
            if (this.name.contentEquals("Semaine de la Nativité"))
                txt = "Temps de la Nativité";
            else if (this.name.contentEquals("6ème semaine de Carême"))
                txt = "Semaine sainte";
            return Html.fromHtml(txt);
        }

        /**
         * The constructor resolves the week through this full-name lookup; an unknown or empty
         * name yields DEFAULT.
         */
        public static SEMAINE_LITURGIQUE getSemaineByName(String semaine){
            for(SEMAINE_LITURGIQUE s : SEMAINE_LITURGIQUE.values()){
                if (s.getName().equalsIgnoreCase(semaine))
                    return s;
            }
            return SEMAINE_LITURGIQUE.DEFAULT;
        }



        /**
         * Matches on the short `ref` such as "TO_12", with the same DEFAULT fallback.
         */
        public static SEMAINE_LITURGIQUE getSemaineByRef(String semaine){
            for(SEMAINE_LITURGIQUE s : SEMAINE_LITURGIQUE.values()){
                if (s.getRef().equalsIgnoreCase(semaine))
                    return s;
            }
            return SEMAINE_LITURGIQUE.DEFAULT;
        }

        public String getRef() {
            return ref;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * These stay null if the constructor receives null; otherwise they come from the lookups or
     * raw strings read from the data.
     */
    private SEMAINE_LITURGIQUE semaine;
    private PSAUTIER_SEMAINE psautier;
    private String jour;
    private String jour_liturgique_nom;
    private Saint[] MemoiresFacultatives;


    /**
     * One optional memorial parsed from "colour: name, summary; degree; reading; reading". For "C:
     * N, R; D; L1", `degre` comes from "D" and `lectionnaire` is [" L1"], with the spaces kept.
     * `couleur` comes from "C", `nom` is "N" and `resume` is ", R", the comma included. Without
     * ";" the degree and lectionary keep their defaults, and without ":" the colour does.
     */
    public class Saint{
        private Office.DEGRE degre = Office.DEGRE.MEMOIRE_FACULTATIF;
        private Office.COULEUR_LITURGIQUE couleur = Office.COULEUR_LITURGIQUE.DEFAULT;
        private String nom = " ";
        private String resume;
        private String [] lectionnaire = {" "};
        private String text;


        public Saint(String saint) {
            String[] saint_lect = saint.split(";");
            if (saint_lect.length >1){
                this.degre = Office.DEGRE.getDegreByName(saint_lect[1].trim());
                saint = saint_lect[0].trim();
                this.lectionnaire = Arrays.copyOfRange(saint_lect,2,saint_lect.length);
            }
            if (saint.contains(":")){
                String [] saints = saint.split(":");
                this.couleur = Office.COULEUR_LITURGIQUE.getCouleurByName(saints[0].trim());
                saint = saints[1].trim();
            }else
                saint = saint.trim();

            String [] saints = saint.split(",");
            this.nom = saints[0].trim();
            if (saints.length > 1){
                this.resume = saint.substring(saint.indexOf(","));
            }else
                this.resume = " ";

        }

        public Office.DEGRE getDegre() {
            return degre;
        }

        public Office.COULEUR_LITURGIQUE getCouleur() {
            return couleur;
        }

        public String[] getLectionnaire() {
            return lectionnaire;
        }

        public String getNom() {
            return nom;
        }

        public String getResume() {
            return resume;
        }
    }


    /**
     * A null argument returns at once, so `Empty` stays true and the reference fields stay null.
     * Otherwise `Empty` is true only for a list with no entries. Each missing key reads as "",
     * which the lookups turn into their fallback; an empty date string does not split into three
     * parts, so `date` stays null.
     */
    public Ordo(Bjson temps) {
        if (temps == null) return;
        this.Empty = temps.length() == 0;
        this.setDate(getInfString(temps, "date"));
        this.setZone(getInfString(temps, "zone"));
        this.setCouleur(getInfString(temps, "couleur"));
        this.setTemps_liturgique(getInfString(temps, "temps_liturgique"));
        this.setDegre(getInfString(temps, "degre"));
        this.setSemaine(getInfString(temps, "semaine"));
        this.setPsautier(getInfString(temps, "psautier"));
        this.jour = getInfString(temps, "jour");
        this.jour_liturgique_nom = getInfString(temps, "jour_liturgique_nom");
        // `MemoiresFacultatives` is assigned only when at least one memorial is found; otherwise
        // it stays null.
        JSONArray mf_array = getInfArray(temps, "memoires_facultatifs");
        if (mf_array.length() > 0) {
            ArrayList<Saint> mf_list = new ArrayList<>();
            for (int i = 0; i < mf_array.length(); i++) {
                mf_list.add(new Saint(mf_array.opt(i).toString()));
            }
            if (!mf_list.isEmpty()) {
                this.setMemoiresFacultatives(mf_list.toArray(new Saint[0]));
            }
        }
    }

    /**
     * Entries are scanned in order, and the first whose "informations" has the key wins, so
     * earlier entries take precedence over later ones.
     */
    private String getInfString(Bjson jObject, String key) {
        for (int i = 0; i < jObject.length(); i++) {
            Bjson informations = jObject.opt(i).opt("informations");
            if (informations != null && informations.has(key)) return informations.optString(key);
        }
        return "";
    }

    @NonNull
    JSONArray getInfArray(Bjson jObject, String key) {
        JSONArray nJsonArray = new JSONArray();
        for (int i = 0; i < jObject.length(); i++) {
            Bjson informations = jObject.opt(i).opt("informations");
            if (informations != null && informations.has(key)) {
                Bjson mf_array = informations.opt(key);
                for (int j = 0; j < mf_array.length(); j++) {
                    nJsonArray.put(mf_array.opt(j));
                }
            }
        }
        return nJsonArray;
    }

    public boolean isEmpty() {
        return Empty;
    }

    public GregorianCalendar getDate() {
        return date;
    }

    public void setDate(GregorianCalendar cal) {
        this.date = cal;
    }

    public void setDate(String gcal) {
        // Expects "y-m-d". A string that does not split into exactly three parts leaves date
        // unchanged, and a non-numeric part is only logged. The middle field is the month from 1,
        // so 1 is taken off for GregorianCalendar's month, which counts from 0.
        if (gcal == null) return;
        String[] tc = gcal.split("-");
        try {
            if (tc.length == 3)
                this.setDate(new GregorianCalendar(Integer.valueOf(tc[0]), Integer.valueOf(tc[1]) - 1, Integer.valueOf(tc[2])));
        } catch (NumberFormatException e) {
            Log.d("ParseInt", e.getLocalizedMessage());

        }
    }

    public Office.ZONE getZone() {
        return zone;
    }

    public void setZone(Office.ZONE zone1) {
        this.zone = zone1;
    }

    public void setZone(String zone) {
        this.setZone(Office.ZONE.getZoneByKey(zone));
    }

    public Office.COULEUR_LITURGIQUE getCouleur() {
        return couleur;
    }

    public void setCouleur(Office.COULEUR_LITURGIQUE couleur) {
        this.couleur = couleur;
    }

    public void setCouleur(String couleur) {
        this.setCouleur(Office.COULEUR_LITURGIQUE.getCouleurByName(couleur));
    }

    public Office.TEMPS_LITURGIQUE getTemps_liturgique() {
        return temps_liturgique;
    }

    public void setTemps_liturgique(Office.TEMPS_LITURGIQUE temps_liturgique) {
        this.temps_liturgique = temps_liturgique;
    }

    public void setTemps_liturgique(String temps_liturgique) {
        this.setTemps_liturgique(Office.TEMPS_LITURGIQUE.getTempsLiturgiqueByName(temps_liturgique));
    }

    public Office.DEGRE getDegre() {
        return degre;
    }

    public void setDegre(String degre) {
        this.setDegre(Office.DEGRE.getDegreByName(degre));
    }

    /**
     * A null degree is ignored and the previous value kept, whereas the other enum setters store
     * what they receive.
     */
    public void setDegre(Office.DEGRE degre) {
        if (degre != null) this.degre = degre;
    }

    public SEMAINE_LITURGIQUE getSemaine() {
        return semaine;
    }

    public void setSemaine(SEMAINE_LITURGIQUE semaine) {
        this.semaine = semaine;
    }

    public void setSemaine(String semaine) {
        this.setSemaine(SEMAINE_LITURGIQUE.getSemaineByName(semaine));
    }

    public PSAUTIER_SEMAINE getPsautier() {
        return psautier;
    }

    public void setPsautier(PSAUTIER_SEMAINE psautier) {
        this.psautier = psautier;
    }

    public void setPsautier(String psautier) {
        this.setPsautier(PSAUTIER_SEMAINE.getPsautierByName(psautier));
    }

    public String getJour() {
        return jour;
    }

    public String getJour_liturgique_nom() {
        return jour_liturgique_nom;
    }

    /**
     * Splits at the first comma into two parts; only the first part gets superscript suffixes. For
     * example, "1er dimanche, X" gives ["1<sup>er</sup> dimanche", "X"], and any further commas
     * stay in the second part. A name without a comma yields a one-element array.
     */
    public Spanned[] Jour_liturgique_nomToHtml() {
        String txt = this.jour_liturgique_nom;
        if (txt.contains(",")) {
            String amSpan = txt.split(",")[0]
                    .replaceAll("ème ", "<sup>ème</sup> ")
                    .replaceAll("ère ", "<sup>ère</sup> ")
                    .replaceAll("er ", "<sup>er</sup> ");
            String PmSpan = txt.substring(txt.indexOf(",") + 1);
            return new Spanned[]{Html.fromHtml(amSpan.trim()),
                    Html.fromHtml(PmSpan.trim())};
        }
        return new Spanned[]{Html.fromHtml(txt.trim())};
    }

    /**
     * Returns the stored array itself, which is null when no memorial was read.
     */
    public Saint[] getMemoiresFacultatives() {
        return MemoiresFacultatives;
    }

    public void setMemoiresFacultatives(Saint[] memoiresFacultatives) {
        this.MemoiresFacultatives = memoiresFacultatives;
    }
}
