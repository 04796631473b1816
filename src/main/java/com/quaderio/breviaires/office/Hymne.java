/*
 * Renders the hymn of an office as an HTML string. The stored hymn data is either an array of
 * hymns, turned into a selector with one titled block per entry, or a single object. For a single
 * object, a key built from the office type and from the `Ordo` season, week and day names a shared
 * hymn document. When that document lists several hymns, `HtmlFormat.getHymne` renders them;
 * otherwise the object's own title and text are formatted.
 */
package com.quaderio.breviaires.office;

import android.support.annotation.NonNull;

import com.quaderio.breviaires.storage.Bdoc;
import com.quaderio.breviaires.storage.Bres;
import com.quaderio.breviaires.storage.json.Bjson;
import com.quaderio.breviaires.utils.GenerateRandom;

public class Hymne {
    /**
     * Either an array of hymn objects or one object with optional "titre" and "texte" keys;
     * `getText` branches on which.
     */
    private Bjson jHymne;
    /**
     * Read only for its liturgical time, week and day name when choosing the shared hymn key.
     */
    Ordo ordo;

    public Hymne(Bjson jHymne, Ordo ordo) {
        this.jHymne = jHymne;
        this.ordo = ordo;
    }

    @NonNull
    public String getText(@NonNull Office.TYPE type) {
        String text = "";
        String key;
        String[] titres;
        String[] innerHtml;
        if (this.jHymne.isARRAY()) {
            titres = new String[jHymne.length()];
            innerHtml = new String[jHymne.length()];
            // Each entry yields a heading and a blockquote body at the same index, so
            // `getHtmlSelect` can pair titles with texts.
            for (int i = 0; i < jHymne.length(); i++) {
                Bjson json = jHymne.opt(i);
                titres[i] = "HYMNE : " + json.optString("titre") + "<br>";
                innerHtml[i] = "<blockquote>"
                        + json.optStringLangages("texte")
                        + "</blockquote>";
                if (innerHtml[i] != null) {
                    innerHtml[i] = innerHtml[i].replaceAll("R/", "<b class=\"vr\">R/</b>");
                    innerHtml[i] = innerHtml[i].replaceAll("V/", "<b class=\"vr\">V/</b>");
                }
            }
            // The random three-character string is passed as the selector's identifier, and 0
            // makes the first hymn the initial choice.
            text = HtmlFormat.getHtmlSelect(GenerateRandom.randomString(3), titres, innerHtml, 0, "font-size: 17px;margin-top: 45px;margin-bottom: 0px;text-transform : uppercase;");
        } else {
            key = type.toString();
            // Office of readings, lauds and vespers share one entry in the "hymnes" document;
            // other types use the enum's string form.
            if (type == Office.TYPE.LECTURES || type == Office.TYPE.LAUDES || type == Office.TYPE.VEPRES)
                key = "lectures_laudes_vepres";

            if (ordo.getTemps_liturgique() == Office.TEMPS_LITURGIQUE.TL_PASCAL) {
                // `&&` binds tighter than `||`, so this reads "ASCENSION week or later, or
                // PAQUES_6 (28) or later on Thursday to Saturday". Thursday of PAQUES_6 passes the
                // second part, since 28 >= 28, while Wednesday of that week fails both parts. Only
                // vespers are switched to "a_l_esprit_saint".
                if (ordo.getSemaine().getValue() >= Ordo.SEMAINE_LITURGIQUE.ASCENSION.getValue()
                        || ordo.getSemaine().getValue() >= Ordo.SEMAINE_LITURGIQUE.PAQUES_6.getValue() && (
                        ordo.getJour().equalsIgnoreCase("jeudi") ||
                                ordo.getJour().equalsIgnoreCase("vendredi") ||
                                ordo.getJour().equalsIgnoreCase("samedi")
                ))
                    if (type == Office.TYPE.VEPRES)
                        key = "a_l_esprit_saint";
            }
            // With no "hymnes" document, `hymne` stays null and the code falls through to the
            // object's own title and text.
            Bdoc docs = Bres.docs.get("hymnes");
            Bjson hymne = null;
            if (docs != null)
                hymne = Bjson.parse(ordo,docs.get(key, ""));
            // Only a list of two or more hymns goes to `getHymne`; a single entry or a non-array
            // uses the local object.
            if (hymne != null && hymne.isARRAY() && hymne.length() > 1)
                text = HtmlFormat.getHymne(jHymne, "hymnes", key);
            else {
                // With neither "titre" nor "texte", the result stays the empty string.
                if (this.jHymne.has("titre"))
                    text = "<h2>HYMNE : " + this.jHymne.optString("titre") + "</h2><br>";
                if (this.jHymne.has("texte")) {
                    String htmlStr;
                    htmlStr = this.jHymne.optString("texte");
                    if (htmlStr != null) {
                        // Drops the small-font opening tag, bolds the R/ and V/ markers, and
                        // colours only the first "Stance".
                        htmlStr = htmlStr
                                .replaceAll("<font size=\"1\">", "")
                                .replaceAll("R/", "<b class=\"vr\">R/</b>")
                                .replaceAll("V/", "<b class=\"vr\">V/</b>")
                                .replaceFirst("Stance", "<ref><font color=\"#c2262a\">Stance</font></ref>");

                        text += "<blockquote>" + htmlStr + "</blockquote>";
                    }
                }
            }
        }
        return text;
    }
}
