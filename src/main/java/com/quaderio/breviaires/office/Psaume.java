/*
 * Builds the HTML of one psalm or canticle of an office. It reads from a JSON object (jPsaume)
 * that holds every psalm slot of the office, keyed by names such as "psaume_1", and from a second
 * object (jAntienne) that holds antiphons keyed by typeAntienne. getText finds the entry for
 * typePsaume and swaps in the full text from the shared "cantiques" or "psaumes" resource docs
 * when they have it. It then puts together the heading, antiphon, text and doxology in that order.
 * Headings and doxologies depend on the neighbouring slots, so a psalm split over psaume_1 to
 * psaume_3 gets a single title.
 */
package com.quaderio.breviaires.office;

import android.support.annotation.Nullable;
import android.util.Log;

import com.quaderio.breviaires.BreviaireActivity;
import com.quaderio.breviaires.storage.Bdoc;
import com.quaderio.breviaires.storage.Bres;
import com.quaderio.breviaires.storage.json.Bjson;

import java.util.HashSet;
import java.util.Set;

public class Psaume {
    /**
     * Key of this psalm's entry in jPsaume, either a slot such as "psaume_1" or a canticle key
     * such as "cantique_zacharie"; getText and isCantiqueEvangelique call methods on it, so it
     * must be non-null there.
     */
    @Nullable
    private  String   typePsaume       = null;

    /**
     * Key of the antiphon in jAntienne; a key that is absent gives an empty antiphon.
     */
    @Nullable
    private  String   typeAntienne     = null;

    /**
     * Set only by the seven-argument constructor and read only through its getter.
     */
    @Nullable
    private  String   linkRef          = null;

    /**
     * Holds all psalm slots of the office, not just this one: getText reads the sibling slots
     * psaume_1 to psaume_3 to decide headings and the doxology.
     */
    private  Bjson    jPsaume;

    /**
     * The two-argument constructor leaves this null, yet getAntienne reads it as soon as the psalm
     * has a reference, so any antiphon needs one of the longer constructors.
     */
    private  Bjson    jAntienne;

    /**
     * Set by the five- and seven-argument constructors, and read by getDoxologie.
     */
    private boolean isDoxologie;

    /**
     * Leaves the antiphon fields null and isDoxologie false, so getDoxologie returns "".
     */
    public Psaume(@Nullable String typePsaume, Bjson jPsaume) {
        this.typePsaume = typePsaume;
        this.jPsaume = jPsaume;
    }

    public Psaume(@Nullable String typePsaume, Bjson jPsaume, @Nullable String typeAntienne, Bjson jAntienne, boolean isDoxologie) {
        this.typePsaume = typePsaume;
        this.jPsaume = jPsaume;
        this.typeAntienne = typeAntienne;
        this.jAntienne = jAntienne;
        this.isDoxologie = isDoxologie;
    }

    public Psaume(@Nullable String typePsaume, Bjson jPsaume, @Nullable String typeAntienne, Bjson jAntienne, @Nullable String linkRef, @Nullable String referenceAntienne, boolean isDoxologie) {
        this.typePsaume = typePsaume;
        this.jPsaume = jPsaume;
        this.typeAntienne = typeAntienne;
        this.jAntienne = jAntienne;
        this.linkRef = linkRef;
        this.isDoxologie = isDoxologie;
    }

    @Nullable
    public String getTypePsaume() {
        return typePsaume;
    }

    public void setTypePsaume(@Nullable String typePsaume) {
        this.typePsaume = typePsaume;
    }


    public Bjson getjPsaume() {
        return jPsaume;
    }

    public void setjPsaume(Bjson jPsaume) {
        this.jPsaume = jPsaume;
    }


    @Nullable
    public String getTypeAntienne() {
        return typeAntienne;
    }

    public void setTypeAntienne(@Nullable String typeAntienne) {
        this.typeAntienne = typeAntienne;
    }


    public Bjson getjAntienne() {
        return jAntienne;
    }

    public void setjAntienne(Bjson jAntienne) {
        this.jAntienne = jAntienne;
    }

    @Nullable
    public String getLinkRef() {
        return linkRef;
    }

    /**
     * Returns null when the psalm entry has no non-empty "reference", and "" when the antiphon key
     * is absent or its text is blank. Otherwise it returns the trimmed antiphon, prefixed with
     * "Ant." and with its p tags turned into i tags so it stays inline: "<p>Venez</p>" becomes "<i
     * class="ant">Ant. </i><i><i>Venez</i></i><br>".
     */
    @Nullable
    public String getAntienne() {
        String antienne = "";
        if(( this.jPsaume.has(this.typePsaume)) && (this.jPsaume.opt(this.typePsaume) != null)
                && (this.jPsaume.opt(this.typePsaume).has("reference"))
                && (this.jPsaume.opt(this.typePsaume).optString("reference").length() != 0)){
            if (this.jAntienne.has(this.typeAntienne)) {
                antienne = this.jAntienne.optString(this.typeAntienne).trim();
                antienne = (antienne.length() > 0) ? "<i class=\"ant\">Ant. </i><i>"+antienne.replaceAll("p>","i>").replaceAll("<p","<i")+"</i><br>" : "";
            }
            return antienne;
        } else {
            return null;
        }

    }

    /**
     * Returns "" unless this psalm's isDoxologie flag is set; which of the three texts is used is
     * left to gethtmlfirstChoice with typePsaume.
     */
    public String getDoxologie(String typePsaume){
        String [] dox = new String[]{"Gloire au Père, et au F<u>i</u>ls, et au Saint-Esprit,<br>pour les siècles des si<u>è</u>cles. Amen."
                , "Gloire au Père, et au F<u>i</u>ls, et au Saint-Esprit,<br>au Dieu qui est, qui ét<u>a</u>it, et qui vient<br>pour les siècles des si<u>è</u>cles. Amen."
                , "Rendons gloire au P<u>è</u>re tout-puissant,<br>à son Fils Jésus Chr<u>i</u>st le Seigneur,<br>à l'Esprit qui hab<u>i</u>te en nos coeurs,<br>pour les siècles des si<u>è</u>cles. Amen."};
        return this.isDoxologie ? HtmlFormat.gethtmlfirstChoice(typePsaume, dox, false) : "";
    }

    /**
     * Returns null unless the slot exists with a non-empty "reference". inclAnt asks for the
     * antiphon, and isAntApresPsaume also appends it after the doxology. Canticles (a reference
     * containing "CANTIQUE", or a gospel canticle slot) and psalms are built in the two branches
     * below.
     */
    @Nullable
    public String getText(boolean inclAnt, boolean isAntApresPsaume) {
        String text = null;
        if  ((this.jPsaume.has(this.typePsaume)) && (this.jPsaume.opt(this.typePsaume).has("reference"))) {
            Bjson jPsaume = this.jPsaume.opt(this.typePsaume);
            String ref = jPsaume.optString("reference");

            if ((ref == null) || (ref.length() == 0)) return null;

            if ((ref.toUpperCase().contains("CANTIQUE") || isCantiqueEvangelique())) {
                // texte du cantique
                String typePsaume = null;
                String soustitre = null;
                // The Canticle of the Three Children, found either as slot psaume_3 or by name in
                // the reference, is given no doxology further down.
                Boolean isCantiqueTroisEnfants = ((this.typePsaume != null) && this.typePsaume.contentEquals("psaume_3")) ||
                        (ref.toUpperCase().contains("CANTIQUE DES TROIS ENFANTS"));

                //si c'est un cantique
                Bdoc docCantiques = Bres.docs.get("cantiques");
                // When the "cantiques" doc is missing there are no candidates, so the office's own
                // entry is used.
                Set<String> cantiques = (docCantiques != null) ? docCantiques.getKeys() : new HashSet<String>();
                //extract canti name
                String canti = this.isCantiqueEvangelique() ? this.typePsaume : ref.substring(ref.indexOf('(') + 1, ref.indexOf(')')).replace(" ", "").toLowerCase();
                String[] cantitab = new String[cantiques.size()];
                int compte = 0;
                for (String n : cantiques) {
                    if (n.contains(canti)) cantitab[compte++] = n;
                }
                // Exactly one candidate is taken at once; zero or several candidates go to the
                // text comparison, which leaves null when nothing matches.
                typePsaume = compte == 1 ? cantitab[0] : null;
                if (typePsaume == null) {
                    // plusieurs cantiques possibles : on choisit celui dont le texte correspond
                    String texteinitial = jPsaume.optString("texte");
                    for (int i = 0; i < compte; i++) {
                        String teste = Bjson.parse((docCantiques != null) ? docCantiques.get(cantitab[i], "") : "").optString("texte");
                        // Compares characters 1 to 49 of the office text, or as many as it has.
                        if (teste.contains(texteinitial.substring(Math.min(1, texteinitial.length()), Math.min(50, texteinitial.length())))) {
                            typePsaume = cantitab[i];
                            break;
                        }
                    }
                }
                String textetitre = "";
                String soustexte = null;
                boolean estCourtSoustexte = false;
                String verset = null;
                String reference = "";
                Bjson jCantique = jPsaume;
                // With no canticle found, jCantique stays the office's own entry and the title,
                // subtitle, verse and reference stay empty.
                if (typePsaume != null){
                    jCantique = Bjson.parse((docCantiques != null) ? docCantiques.get(typePsaume, "") : "");
                    textetitre = jCantique.optString("titre");
                    soustexte = jCantique.optString("soustitre");
                    // A subtitle under 22 characters, paired with a title under 20, goes inside
                    // the heading; any other non-empty subtitle is printed in bold beneath it.
                    estCourtSoustexte = (soustexte != null)&&(soustexte.length()<22)&&(textetitre.length()<20);
                    if (estCourtSoustexte) soustitre = soustexte;
                    verset = jCantique.optString("verset");
                    reference = jCantique.optString("reference");
                } else Log.d(BreviaireActivity.TAG, "CANTIQUE ABSENT :"+ canti);

                String nomCantique = "";
                String refCantique = "";
                // Splits the title at its first '(', e.g. "Cantique de Moïse (Ex 15)" becomes name
                // "Cantique de Moïse " and reference "(Ex 15)". A '(' at position 0 leaves both
                // empty, and a title without '(' is all name.
                int posBrackets = textetitre.indexOf('(');
                if (posBrackets>0) {
                    nomCantique = textetitre.substring(0, posBrackets);
                    refCantique = textetitre.substring(posBrackets);
                } else if (posBrackets<0) nomCantique = textetitre;

                text = "<p>"+
                        "<h2low><span style=\"text-transform:uppercase\">"+nomCantique+"</span>"+
                        refCantique+((soustitre != null)?
                        "<b><coltext> " + soustitre + "</coltext></b>" : "")+
                        "<ref>" + reference + "</ref></h2low>" +
                        ((soustexte != null)&&(soustexte.length() > 0)&&(!estCourtSoustexte)?
                                "<b>" + soustexte + "</b><br><br>" : "")+
                        ((verset != null)&&(verset.length()>0) ? ("<i style=\"font-size : 12px\">" + verset + "</i><br>") : "")+
                        "</p>";

                String antienne = null;
                // In this branch the antiphon goes just before the text whenever inclAnt is set;
                // it is appended again at the end when isAntApresPsaume is also set, since that
                // last step reuses the value fetched here.
                if (inclAnt) {
                    // antifone
                    antienne = this.getAntienne();
                    if ((antienne != null)&&(antienne.length()>0)) text += antienne;
                }

                // An entry without "texte" contributes no body, which leaves only the heading and
                // the antiphon.
                text += jCantique.has("texte") ? jCantique.optStringLangages("texte") : "";

                // doxologie
                if (!isCantiqueTroisEnfants && !isCantiqueEvangelique())
                    text += getDoxologie(this.typePsaume);

                // antiphone
                text = isAntApresPsaume && (antienne != null) ? (text +"<br>" + antienne) : text ;

            } else {
                String refPsaume = null;
                String typePsaume;

                //si c'est un psaume avec plusieurs versets (VIII-A & VIII-B)
                String ref_modifie = ref.replaceAll(" ","").toUpperCase();
                // References are normalised by dropping spaces and uppercasing them before the
                // "psaumes" lookup, and "21-IV" is looked up as plain "21".
                if (ref_modifie.equalsIgnoreCase("21-IV")) ref_modifie = "21";
                // Sections of psalm 54 are stored under split keys: "54 - I" becomes "54-Ib" when
                // slot psaume_3 holds "54 - III", and "54-Ia" otherwise.
                if (ref_modifie.startsWith("54-I") && (this.jPsaume.has("psaume_3"))) {
                    Bjson psaume3json = this.jPsaume.opt("psaume_3");
                    String ref_p3 = psaume3json.optString("reference").replaceAll(" ", "");
                    if (ref_p3.equalsIgnoreCase("54-III")) ref_modifie += "b"; else ref_modifie += "a";
                }
                Bjson testJSon = Bjson.parse(Bres.docs.get("psaumes").get(ref_modifie, ""));
                String soustexte = "";
                String verset = "";
                // The stored reference replaces the office one, so the heading and the sibling
                // comparisons below use the resource's spelling; when no object is found, the
                // office entry and its reference are used instead.
                if (testJSon.isOBJECT()) {
                    soustexte = testJSon.optString("soustitre");
                    verset = testJSon.optString("verset");
                    ref = testJSon.optString("reference");
                    if (ref == null) Log.d(BreviaireActivity.TAG, "REF ABSENT :" + ref);

                } else {
                    Log.d(BreviaireActivity.TAG, "PSAUME ABSENT :" + ref_modifie);
                    testJSon = jPsaume;
                }
                // A reference "N-S" is split into a number N and a section S. When the previous
                // slot (psaume_1 for psaume_2, psaume_2 for psaume_3) holds the same number, this
                // part continues that psalm and shows no heading, only S in red: with psaume_1
                // "118-I" and psaume_2 "118-II", psaume_2 shows just "II".
                if (ref.contains("-") && ((this.typePsaume.contentEquals("psaume_2") &&
                        this.jPsaume.opt("psaume_1").optString("reference").contains(ref.split("-")[0].trim())) ||
                        (this.jPsaume.has("psaume_2") && this.typePsaume.contentEquals("psaume_3") &&
                                this.jPsaume.opt("psaume_2").optString("reference").contains(ref.split("-")[0].trim()))
                )) {
                    typePsaume = null;
                    refPsaume = "<myred style=\"font-size: 17px;\"><br>" + ref.split("-")[1].trim() + "<br></myred>";
                } else {
                    // When the next slot holds the same number instead, this is the first part and
                    // gets the heading "PSAUME 118" plus its section "I" in red.
                    if (ref.contains("-") && ((this.jPsaume.has("psaume_2") && this.typePsaume.contentEquals("psaume_1") &&
                            this.jPsaume.opt("psaume_2").optString("reference").contains(ref.split("-")[0].trim())) ||
                            (this.jPsaume.has("psaume_3") && this.typePsaume.contentEquals("psaume_2") &&
                                    this.jPsaume.opt("psaume_3").optString("reference").contains(ref.split("-")[0].trim())))) {
                        typePsaume = "PSAUME " + ref.split("-")[0].trim();
                        if (ref.split("-").length<2) Log.d(BreviaireActivity.TAG, "REF ABSENT :" + ref);
                        refPsaume = "<myred style=\"font-size: 17px;\"><br>" + ref.split("-")[1].trim() + "<br></myred>";
                    } else {
                        // Any other case, including a reference without '-', uses the whole
                        // reference as the title, for example "PSAUME 62".
                        typePsaume = "PSAUME "+ref; // cas d'un psaume unique
                    }
                }

                // With a subtitle the heading sits inline beside it in bold, and without one it is
                // a plain h2; a continuation part, where typePsaume is null, gets neither and no
                // verse either.
                text = ((typePsaume != null) ?
                        (( (soustexte!= null) && (soustexte.length()>0) ?
                                "<p><p><br></p><h2inline>" + typePsaume + ".&nbsp;</h2inline><leftinline><b>" + soustexte + "</b></leftinline><br class=\"clearBoth\"/>" :
                                "<h2>" + typePsaume + "&nbsp;</h2>")
                                + ( (verset != null)&&(verset.length()>0) ? "<i style=\"font-size : 12px\">" + verset + "</i><br>" : "")
                        ) : "");

                String antienne = null;
                // Without isAntApresPsaume the antiphon goes above the section label, and with it
                // the antiphon goes below the label; clearing inclAnt stops the second block from
                // adding it again.
                if (inclAnt && !isAntApresPsaume) {
                    // antifone
                    antienne = this.getAntienne();
                    if ((antienne != null) && (antienne.length() > 0)) text += "<br>" + antienne;
                    inclAnt = false;
                }

                text += ((refPsaume != null) ? refPsaume : "");

                if (inclAnt && isAntApresPsaume) {
                    // antifone
                    antienne = this.getAntienne();
                    if ((antienne != null) && (antienne.length() > 0)) text += "<br>" + antienne;
                    inclAnt = false;
                }

                text += "</p>";

                text += testJSon.has("texte") ? testJSon.optStringLangages("texte") : "";

                // The doxology is left out after a first part whose next slot continues the same
                // psalm, but only when the antiphon is not repeated after the psalm; every other
                // case calls getDoxologie, which still returns "" when isDoxologie is false.
                if (this.isDoxologie && !isAntApresPsaume && ((this.typePsaume.contentEquals("psaume_1") &&
                        this.jPsaume.has("psaume_2") && this.jPsaume.opt("psaume_2").optString("reference").contains(ref.split("-")[0].trim())) ||
                        (this.typePsaume.contentEquals("psaume_2") && this.jPsaume.has("psaume_3") &&
                                this.jPsaume.opt("psaume_3").optString("reference").contains(ref.split("-")[0].trim())))) {
                    // pas de doxologie entre deux parties d'un même psaume
                } else {
                    //doxologie
                    text += getDoxologie(this.typePsaume);
                }

                // With isAntApresPsaume, the antiphon fetched above is also appended after the
                // text and the doxology.
                text = isAntApresPsaume && (antienne != null) ? (text +"<br>" + antienne) : text;

            }
        }
        return text;
    }

    /**
     * True only for the three gospel canticle slot keys.
     */
    Boolean isCantiqueEvangelique(){
        return this.typePsaume.contentEquals("cantique_mariale") || this.typePsaume.contentEquals("cantique_zacharie") ||
                this.typePsaume.contentEquals("cantique_symeon");
    }


}
