/*
 * Builds the HTML strings that an Android WebView page is assembled from: getHtmlHeader emits the
 * head with its scripts and CSS, the other methods emit body fragments, and getHtmlfooter closes
 * the document. The header's CSS depends on the liturgical season passed in, on the font and on
 * col_text, so those must be set before it is called. The fragments rely on the header's
 * JavaScript: choice blocks cycle through switchDisplay, selects call OnChangeSelect, and
 * dropdowns call dropdownFunction plus getInterfaceTexte or getInterfaceArrayTexte. Those last two
 * fetch replacement text from an AndroidInterface object that must be exposed to the page. The
 * static font and col_text fields are shared by every call.
 */
package com.quaderio.breviaires.office;

import android.support.annotation.NonNull;

import com.quaderio.breviaires.BreviaireActivity;
import com.quaderio.breviaires.settings.PrefValues;
import com.quaderio.breviaires.storage.json.Bjson;
import com.quaderio.breviaires.utils.GenerateRandom;

public class HtmlFormat {


    public static final String croix_grecque = "&#10010";

    /**
     * The Min variants repeat h1Style and h2Style with a smaller font size; getHtmlSelect swaps
     * them in when a label is too long for the full size.
     */
    public static final String h1StyleMin = "font-size: 20px;margin-top: -12px;font-weight: bold;text-transform : uppercase;";
    public static final String h2StyleMin = "font-size: 15px;margin-top: 45px;margin-bottom: 0px;text-transform : uppercase;";
    public static final String h1Style = "font-size: 25px;margin-top: -12px;font-weight: bold;text-transform : uppercase;";
    public static final String h2Style = "font-size: 17px;margin-top: 45px;margin-bottom: 0px;text-transform : uppercase;";
    public static final String refStyle = "font-size: 12px;margin-top: 1px;margin-bottom: 15px; float: right;";
    /**
     * Red used for headings, links, choice labels and verse markers, both in the header CSS and
     * inline in the generated fragments.
     */
    public static final String my_red = "#c2262a";
    /**
     * Read from preferences once, when the class is loaded. DropdownStyle is initialized later in
     * the same class from this value, so the dropdown button font keeps that first value even
     * after getHtmlHeader overwrites this field.
     */
    public static String font = new PrefValues(BreviaireActivity.mContext).getPreffont();
    /**
     * Text colour spliced into the body, coltext and black-font rules and into gethtmlfirstChoice
     * labels; it must be assigned before those are built, because its value is copied into the
     * string at that moment.
     */
    public static String col_text;

    /**
     * Stores fonts into the shared font field before building, so the body font-family uses it.
     * The season tl decides which custom season tags are visible: for TL_NOEL, noel and every non_
     * tag except non_noel get 15px, while non_noel and the other season tags get 0px. Text wrapped
     * in another season's tag therefore collapses to nothing instead of being removed from the
     * markup.
     */
    @NonNull
    public static String getHtmlHeader(Office.TEMPS_LITURGIQUE tl, final String fonts) {
        font = fonts;
        // toggleDisplay flips every element of a class between shown and hidden. switchDisplay
        // finds the first shown element of a class, hides it and shows the next one, wrapping to
        // index 0. With three divs and the third shown, a click shows the first. OnChangeSelect
        // shows only the element whose position in the id array equals the selected option's
        // value.
        return "<html><head><meta charset=\"UTF-8\"><script type=\"text/javascript\"> function toggleDisplay(id) { divInfo = document.getElementsByClassName(id);" +
                "var length = divInfo.length; for(var i = 0; i<length;i++){ if (divInfo[i].style.display == 'none') divInfo[i].style.display = 'block'; else divInfo[i].style.display = 'none';} } </script>" +

                "<script type=\"text/javascript\"> function switchDisplay(id) { divInfo1 = document.getElementsByClassName(id);" +
                "var length = divInfo1.length; for(var i = 0; i<length;i++){ if (divInfo1[i].style.display == 'block'){ divInfo1[i].style.display = 'none'; i = i+1; if (i<length) divInfo1[i].style.display = 'block';" +
                "else divInfo1[0].style.display = 'block';  }}} </script>" +

                "<script type=\"text/javascript\"> function OnChangeSelect(select,id){" +
                "for (i=0; i<id.length; i++) { if(i == select.value){ document.getElementById(id[i]).style.display = 'block'} else{document.getElementById(id[i]).style.display = 'none';}}}</script>" +
                jsDropdown +
                "<style type=\"text/css\">" +
                "@font-face {    font-family: 'Geo-Sans-Light';    src: url(\"file:///android_res/font/geosanslight.ttf\")}" +
                "body{" +
                "	margin:30px;" +
                "	background-color:'#ff0000';" +
                "   font-family: \"" + font + "\";" +
                "	font-size: 15px;" +
                "	font-weight: regular; " +
                "color:" + col_text + ";" +
                "}" +
                "select {" +
                "   max-width: 100%;" +
                "    color: " + my_red + ";" +
                "   background-color: transparent;" +
                "   text-decoration: underline;" +
                "   border: 0px solid #ccc;" +
                "   -webkit-appearance: none;" +
                "   -moz-appearance: none;" +
                "   outline:none;" +
                "   appearance: none;" +
                "}" +
                "h1 {" +
                "	font-size: 25px;" +
                "	margin-top: -12px;" +
                "	font-weight: bold;" +
                "  text-transform : uppercase;" +
                "	display: block;" +
                "   color: " + my_red + ";" +
                "}" +
                "h2{" +
                "	font-size: 17px;" +
                "	display: block;" +
                "	margin-top: 45px;" +
                "	margin-bottom: 0px;" +
                "  text-transform : uppercase;" +
                "  font-weight:normal;" +
                "  color: " + my_red + ";" +
                "}" +
                "h2inline{" +
                "	font-size: 17px;" +
                "  display:inline-block;" +
                "	margin-top: 0px;" +
                "	margin-bottom: 20px;" +
                "  text-transform : uppercase;" +
                "  font-weight:normal;" +
                "  color: " + my_red + ";" +
                "  float:left;" +
                "}" +
                "leftinline { display: block;}" +
                ".clearBoth { clear:both; }" +
                "h2low{" +
                "	font-size: 17px;" +
                "	display: block;" +
                "	margin-top: 45px;" +
                "	margin-bottom: 0px;" +
                "  font-weight:normal;" +
                "   color: " + my_red + ";" +
                "}" +
                "h2center{" +
                "	font-size: 17px;" +
                "	display: block;" +
                "	margin-top: 45px;" +
                "	margin-bottom: 0px;" +
                "  text-transform : uppercase;" +
                "	text-align: center;" +
                "   color: " + my_red + ";" +
                "}" +
                ".blockquote {" +
                "	margin-left: 30px}" +
                "blockquote {" +
                "	margin-left: 20px;" +
                "	margin-right: 20px}" +
                "blockquote p {" +
                "	margin-top: 30px;" +
                "}" +
                "h3 small i{" +
                "	display: block;" +
                "	float: right;" +
                "   font-weight: normal;" +
                "	margin-top: 2px;" +
                "	margin-bottom: 1px;" +
                "}" +
                "blockquote small i{" +
                "	display: block;" +
                "	text-align: right;" +
                "   margin-top: -15px;" +
                "	margin-right: 0;" +
                "   padding-top: 0;" +
                "}" +
                "ref { font-size: 12px;" +
                "	margin-bottom: 1px;" +
                "	float: right;" +
                "   color: " + my_red + ";" +
                "}" +
                " small_size { font-size: 12px;}" +
                " pascal {" + ((tl == Office.TEMPS_LITURGIQUE.TL_PASCAL) ? "   font-size: 15px;" : "   font-size: 0px") + "}" +
                " non_pascal {" + ((tl != Office.TEMPS_LITURGIQUE.TL_PASCAL) ? "   font-size: 15px;" : "   font-size: 0px") + "}" +

                " ordinaire {" + ((tl == Office.TEMPS_LITURGIQUE.TL_ORDINAIRE) ? "   font-size: 15px;" : "   font-size: 0px") + "}" +
                " non_ordinaire {" + ((tl != Office.TEMPS_LITURGIQUE.TL_ORDINAIRE) ? "   font-size: 15px;" : "   font-size: 0px") + "}" +

                " noel {" + ((tl == Office.TEMPS_LITURGIQUE.TL_NOEL) ? "   font-size: 15px;" : "   font-size: 0px") + "}" +
                " non_noel {" + ((tl != Office.TEMPS_LITURGIQUE.TL_NOEL) ? "   font-size: 15px;" : "   font-size: 0px") + "}" +

                " careme {" + ((tl == Office.TEMPS_LITURGIQUE.TP_CAREME) ? "   font-size: 15px;" : "   font-size: 0px") + "}" +
                " non_careme {" + ((tl != Office.TEMPS_LITURGIQUE.TP_CAREME) ? "   font-size: 15px;" : "   font-size: 0px") + "}" +

                " avent {" + ((tl == Office.TEMPS_LITURGIQUE.TL_AVENT) ? "   font-size: 15px;" : "   font-size: 0px") + "}" +
                " non_avent {" + ((tl == Office.TEMPS_LITURGIQUE.TL_AVENT) ? "   font-size: 0px" : "   font-size: 15px;") + "}" +
                " intlib {" +
                "   font-size: 12px;" +
                "	margin-top: 15px;" +
                "	margin-bottom: 1px;" +
                "	float: right;" +
                "   color: " + my_red + ";" +
                "}" +
                " myred {" +
                "	color: " + my_red + ";" +
                "}" +
                "coltext {" +
                "	color: " + col_text + ";" +
                "}" +
                "font[color='#cc0000'], font[color='#ff0000'], font[color='#CC0000'],font[color='#FF0000'] {" +
                "   display: block;" +
                "   float: left;" +
                "   width: 25px;" +
                "   text-align: right;" +
                "   margin-top: 4px;" +
                "   margin-left: -30px;" +
                "   color: " + my_red + ";" +
                "} " +
                "font[color='#000000'] {" +
                "	color: " + col_text + ";" +
                "} " +
                ".underline {" +
                "  text-decoration: underline;" +
                "  border-bottom: 2px solid currentColor;" +
                "}" +
                ".verse_number {" +
                "	display: block;" +
                "   float: left;" +
                "   width: 25px;" +
                "   text-align: right;" +
                "   margin-top: 4px;" +
                "   margin-left: -30px;" +
                "	font-size: 10px;" +
                "	color: " + my_red + ";" +
                "}" +
                ".anti {" +
                "	display: block;" +
                "   float: left;" +
                "   text-align: left;" +
                "   margin-left: -27px;" +
                "	font-size: 15px;" +
                "}" +
                ".rr {" +
                "	font-size: 10px;" +
                "	color: " + my_red + ";" +
                "}" +
                ".ant {" +
                "	color: " + my_red + ";" +
                "}" +
                ".vr {" +
                "	display: block;" +
                "   float: left;" +
                "   text-align: left;" +
                "   margin-top: 4px;" +
                "   margin-left: -23px;" +
                "	font-size: 10px;" +
                "	color: " + my_red + ";" +
                "}" +
                ".verse {" +
                "	display: block;" +
                "   width: 20px;" +
                "   float: left;" +
                "   text-align: right;" +
                "   margin-top: 4px;" +
                "   margin-left: -20px;" +
                "	font-size: 7px;" +
                "	color: " + my_red + ";" +
                "}" +
                "sup {" +
                "   vertical-align: baseline;" +
                "   position: relative;" +
                "   top: -0.4em;" +
                "}" +
                ".underline {  " +
                "  text-decoration: underline;" +
                "}" +
                ".verse-v2 {" +
                "   margin-left: -55px;" +
                "}" +
                "line {" +
                "   display: block;" +
                "   padding-left: 25px;" +
                "   text-indent: -25px;" +
                "}" +
                "img {" +
                "   display: none;" +
                "}" +
                "a {" +
                "color: " + my_red + ";" +
                "}" +
                "a:visited {" +
                "color: " + my_red + ";" +
                "}" +
                "a:hover {" +
                "color: " + my_red + ";" +
                "}" +
                "a:active {" +
                "color: " + my_red + ";" +
                "}" +
                "summary { font-size: 9px; color: LightGray;}" +
                DropdownStyle +
                "</style>" +
                "</head><body>";

    }

    /**
     * Shorthand with no summaries and no random start, so the first text is shown and every label
     * reads "Au choix".
     */
    public static String gethtmlChoice(final String id, final String[] texts) {
        return gethtmlChoice(id, texts, null, false);
    }

    /**
     * Same as above but lets the caller pick a random initial text.
     */
    public static String gethtmlChoice(final String id, final String[] texts, final boolean is_Randomized) {
        return gethtmlChoice(id, texts, null, is_Randomized);
    }

    /**
     * Returns alternative texts, only one visible at a time. Clicking a label calls switchDisplay
     * on the shared class id to show the next alternative. The id must be unique in the page,
     * because every div of that class takes part in the cycle.
     */
    public static String gethtmlChoice(final String id, final String[] texts, final String[] summary, final boolean is_Randomized) {
        // The random index is computed even when is_Randomized is false. An empty texts array
        // throws ArithmeticException here from the modulo.
        int n, rand = GenerateRandom.randomInt() % texts.length;
        String choices = "";
        // Only the first text's length decides between the short two-way layout and the switchable
        // layout.
        int length = texts[0].length();

        // once a long label has been seen, the remaining choices use the inline layout
        boolean doubleBr = true;

        // Two short alternatives are simply printed together, separated by a red "Ou", with no
        // hidden divs and no JavaScript. For example, two texts whose first is 120 characters long
        // take this branch; a first text of 400 characters or more falls through to the switchable
        // layout.
        if (texts.length == 2 && length < 400) {
            choices += "<br><br>" + texts[0] + "<br><br>" +
                    " <myred> Ou </myred>" +
                    "<br><br>" + texts[1];

        } else {
            for (int i = 0; i < texts.length; i++) {
                final String sta;
                // With randomization the initially visible text is rand; otherwise it is always
                // the first one.
                if (is_Randomized) {
                    n = rand;
                } else n = 0;

                if (n != i) {
                    sta = "none";
                } else sta = "block";
                String symb = "Au choix";
                // A summary shorter than the texts array leaves the remaining labels as "Au
                // choix"; a null summary entry is kept as null and printed as "null".
                if (summary != null && summary.length > i) symb = summary[i];
                // Once any label longer than two characters is met, doubleBr stays false for every
                // later entry. With summaries {"A","Bcd","E"}, "A" goes in the left-margin span
                // while "Bcd" and "E" both use the red inline label followed by two line breaks.
                if (symb != null && symb.length() > 2) doubleBr = false;
                choices += "<div class=\"" + id + "\" style=\"display: " + sta + ";\">" + ((doubleBr) ? "<br><span " + "+" + " class=\"verse_number\">" : "<font color=\"#c2262a\">") + "<a href=\"javascript: switchDisplay('" + id + "');\">" + symb + "</a>" + ((doubleBr) ? "</span>" : "</font><br><br>") + texts[i] + "</div>";
            }
        }

        return choices;
    }

    /**
     * Like gethtmlChoice, but each label is the leading word of its own text instead of a separate
     * summary. It also writes the shortened strings back into the caller's texts array.
     */
    public static String gethtmlfirstChoice(final String id, final String[] texts, final boolean is_Randomized) {
        // An empty texts array throws ArithmeticException at the modulo.
        int n, rand = GenerateRandom.randomInt() % texts.length;
        String choices = "";
        String[] symb = new String[texts.length];

        for (int i = 0; i < texts.length; i++) {
            final String sta;
            if (is_Randomized) {
                n = rand;
            } else n = 0;

            if (n != i) {
                sta = "none";
            } else sta = "block";
            // the first word of each text becomes the clickable label
            symb[i] = texts[i].substring(0, texts[i].indexOf(" ", 1));
            // String.replace removes every occurrence of the label, not only the leading one.
            // Because the shortened text is written back into texts[i], the caller sees the
            // change.
            texts[i] = texts[i].replace(symb[i], "");
            // The label is coloured with col_text, so it reads as ordinary text while still acting
            // as the switchDisplay link.
            choices += "<div class=\"" + id + "\" style=\"display: " + sta + ";\"><br><a href=\"javascript: switchDisplay('" + id + "');\"><font color=\"" + col_text + "\">" + symb[i] + "</font></a>" + texts[i] + "</div>";
        }


        return choices;
    }

    /**
     * Shows the first entry and adds no heading style.
     */
    public static String getHtmlSelect(final String id, final String[] symb, final String[] texts) {
        return getHtmlSelect(id, symb, texts, 0, null);
    }

    /**
     * numDefined chooses which div starts visible; an index outside the pairs leaves every div
     * hidden.
     */
    public static String getHtmlSelect(final String id, final String[] symb, final String[] texts, final int numDefined) {
        return getHtmlSelect(id, symb, texts, numDefined, null);
    }

    /**
     * Produces a select plus one div per entry. Option i has value i, and OnChangeSelect maps that
     * value to the div id id_i, so option order and div order must match.
     */
    public static String getHtmlSelect(final String id, final String[] symb, final String[] texts, final int numDefined, String style) {
        StringBuilder out = new StringBuilder(), text = new StringBuilder(), option = new StringBuilder();
        // Only as many pairs as the shorter of symb and texts are emitted; extra entries in the
        // longer array are ignored.
        int min = 0;
        if (symb.length > texts.length) min = texts.length;
        else min = symb.length;

        // The onchange attribute is opened here, and the loop appends each div id as a quoted
        // array element before it is closed below.
        out.append("<select id=" + id + " name=\"form_select\" onchange=\"OnChangeSelect(this,[");
        for (int i = 0; i < min; i++) {
            out.append("'").append(id).append("_").append(i).append("',");
            option.append("<option value=\"" + i + "\">").append(symb[i]).append("</option>");
            // Each div's id matches the array entry appended on the same pass, which is how
            // OnChangeSelect finds it.
            text.append("<div id=\"").append(id).append("_").append(i).append("\" style=\"display:").append(((i == numDefined) ? "block" : "none")).append(";\">").append(texts[i]).append("</div>");
            if (style != null) {
                // long labels switch to the smaller heading style
                if (symb[i].length() > 25 && h1Style.contentEquals(style)) {
                    style = h1StyleMin;
                } else if (symb[i].length() > 34 && h2Style.contentEquals(style)) {
                    style = h2StyleMin;
                }

            }
        }
        // The closing brackets end the id array started above. The style, possibly reduced in the
        // loop, applies to the whole select, and the divs follow the select.
        out.append("])\"" + ((style != null) ? "style =\"" + style + "\">" : ">")).append(option).append("</select>").append(text);

        return out.toString();
    }

    /**
     * Renders the hymne heading with a dropdown of alternative hymns for filename and key,
     * followed by the current hymn text from bj.
     */
    public static String getHymne(final Bjson bj, final String filename, final String key) {
        StringBuilder hymneText = new StringBuilder();
        // The leading " : " matches the prefix that the dropdown's links put before a newly chosen
        // title, so the heading looks the same before and after a choice.
        String hymneTitre = " : " + bj.optStringLangages("titre");
        // Titles and summaries are fetched through WebviewInterface; the key-based dropdown passes
        // each entry's array index back to getInterfaceArrayTexte.
        String[] titles = new WebviewInterface(BreviaireActivity.mContext).getArrays("titre", filename, key);
        String[] resumes = new WebviewInterface(BreviaireActivity.mContext).getArrays("resume", filename, key);
        // The last argument is the div that receives a chosen hymn's text; it must equal the id
        // written on the next line.
        hymneText.append(getjsDropdownCode("hymne", "HYMNE", titles, resumes, filename, key, key + "_dp", hymneTitre));

        // The div id key + "_dp" is the target that getInterfaceArrayTexte replaces when another
        // hymn is picked.
        hymneText.append("<div id = '" + key + "_dp'><br>").append(bj.optStringLangages("texte")).append("</div>");
        return hymneText.toString();
    }


    /**
     * Renders the invitatory psalm section: a dropdown of other psalms, the caller's text in a
     * paragraph, then psalm 94 from the psaumes data as the default.
     */
    public static String getPsaumeInvitatoire(String text) {

        String disp_id = "pioff";
        StringBuilder psautext = new StringBuilder();
        // Titles, summaries and numbers come from three parallel lists on Office.PI; the number at
        // each index is the key used to load that psalm.
        String[] pi_list_title = Office.PI.getListName().toArray(new String[0]);
        String[] pi_list_resume = Office.PI.getListSummary().toArray(new String[0]);
        String[] pi_list_num = Office.PI.getListNum().toArray(new String[0]);
        // This uses the overload without a titres argument, whose button carries the id dropdownId
        // + buttonLabel, so picking a psalm replaces the button's own text with the psalm title.
        psautext.append(getjsDropdownCode("psaume_invitatoire", "PSAUME INVITATOIRE 94", pi_list_title, pi_list_resume, "psaumes", pi_list_num, disp_id));

        // The paragraph with text stays in place; only the pioff div is replaced when another
        // psalm is picked.
        psautext.append("<p>").append(text).append("</p><div id = '" + disp_id + "'>").append(new WebviewInterface(BreviaireActivity.mContext).getObjectElt("texte", "psaumes", "94")).append("</div>");
        return psautext.toString();
    }

    /**
     * Renders the penitential act dropdown followed by the text taken from bjrc1.
     */
    public static String getActePenitentiel(Bjson bjrc1) {
        String apText = "";
        String disp_id = "ap_dp";
        // An empty titres makes the key-based overload leave out the title span.
        // getInterfaceArrayTexte checks that the span exists before writing to it, so picking an
        // entry only swaps the text.
        String hymneTitre = "";
        String[] titles = new WebviewInterface(BreviaireActivity.mContext).getArrays("titre", "textes_communs", "acte_penitentiel");
        String[] resumes = new WebviewInterface(BreviaireActivity.mContext).getArrays("resume", "textes_communs", "acte_penitentiel");
        apText += getjsDropdownCode("Acte penitentiel", "Acte pénitentiel", titles, resumes, "textes_communs", "acte_penitentiel", disp_id, hymneTitre);

        // ap_dp must match disp_id passed above; it is the div that a chosen entry replaces.
        apText += "<div id = '" + disp_id + "'>" + bjrc1.optStringLangages("texte") + "</div>";
        return apText;
    }

    /**
     * Renders the Marian antiphon dropdown followed by the antiphon text from bjrc1, the same way
     * as getActePenitentiel but with a leading line break.
     */
    public static String getAntienntMariale(Bjson bjrc1) {
        String cam_id,
                cam = "";
        String hymneTitre = "";
        String[] titles = new WebviewInterface(BreviaireActivity.mContext).getArrays("titre", "textes_communs", "cam");
        String[] resumes = new WebviewInterface(BreviaireActivity.mContext).getArrays("resume", "textes_communs", "cam");

        cam_id = "cam_dp";
        // The empty hymneTitre means no title span, so choosing an antiphon changes only the
        // cam_dp div.
        cam += getjsDropdownCode("antienne_mariale", "ANTIENNE MARIALE", titles, resumes, "textes_communs", "cam", cam_id, hymneTitre);
        // The <br> sits inside the replaced div, so it disappears when another antiphon is loaded.
        cam += "<div id = '" + cam_id + "'><br>" + bjrc1.optStringLangages("texte") + "</div>";

        return cam;
    }


    /**
     * Lists entries from index 1, so element 0 of titles is never offered, and resumes and keys
     * must be at least as long as titles. Picking an entry loads the text for keys[i] into the
     * element whose id is idText. It also replaces the button's own label with the title, since
     * the button carries the id dropdownId + buttonLabel.
     */
    public static String getjsDropdownCode(final String dropdownId, final String buttonLabel, final String[] titles, final String[] resumes, final String filename, final String[] keys, final String idText) {
        // dropdownFunction toggles the show class on the div with id dropdownId, which is what
        // makes the list visible.
        StringBuilder sb = new StringBuilder("<div class=\"dropdown\"><button id=\"" + dropdownId + buttonLabel + "\" onclick=\"dropdownFunction('" + dropdownId + "')\" class=\"dropbtn\">" + buttonLabel + "</button> <div id='" + dropdownId + "' class=\"dropdown-content\">");

        for (int i = 1; i < titles.length; i++) {
            // Each link's onclick returns false, which stops the href="#" from scrolling the page.
            // Titles and keys are inserted inside single-quoted JavaScript strings.
            sb.append("<a id=\"").append(i).append("\" href=\"#\"  onclick=\"getInterfaceTexte('").append(idText).append("','").append(filename).append("','").append(keys[i]).append("','").append(titles[i]).append("','").append(dropdownId).append(buttonLabel).append("');return false;\">").append(titles[i]).append("<br><summary>").append(resumes[i]).append("</summary></a>");
        }
        sb.append("</div></div>");
        return sb.toString();
    }

    /**
     * Same index-1-based list as the overload above, but the button keeps its label. A separate
     * red span, with id dropdownId + buttonLabel, shows titres and is what a choice rewrites.
     */
    public static String getjsDropdownCode(final String dropdownId, final String buttonLabel, final String[] titles, final String[] resumes, final String filename, final String[] keys, final String idText, final String titres) {
        // The span starts with titres exactly as the caller passes it; the links below write " : "
        // plus the chosen title into it.
        StringBuilder sb = new StringBuilder("<div class=\"dropdown\"><button onclick=\"dropdownFunction('" + dropdownId + "')\" class=\"dropbtn\">" + buttonLabel + "</button> <span id=\"" + dropdownId + buttonLabel + "\" style=\"font-size: 17px;color:#c2262a;text-transform : uppercase;\" >" + titres + "</span><div id='" + dropdownId + "' class=\"dropdown-content\">");

        // Starting at 1 skips element 0 of titles, and keys and resumes must be at least as long
        // as titles.
        for (int i = 1; i < titles.length; i++) {
            // The " : " prefix is built into the name argument, so the span reads, for example, "
            // : Te Deum" after that entry is chosen.
            sb.append("<a id=\"").append(i).append("\" href=\"#\"  onclick=\"getInterfaceTexte('").append(idText).append("','").append(filename).append("','").append(keys[i]).append("',' : ").append(titles[i]).append("','").append(dropdownId).append(buttonLabel).append("');return false;\">").append(titles[i]).append("<br><summary>").append(resumes[i]).append("</summary></a>");
        }
        sb.append("</div></div>");
        return sb.toString();
    }


    /**
     * Takes one key instead of a keys array, and loads entries by array index through
     * getInterfaceArrayTexte. Unlike the other overloads it lists from index 0, so every title is
     * offered, and resumes must be at least as long as titles.
     */
    public static String getjsDropdownCode(final String dropdownId, final String buttonLabel, final String[] titles, final String[] resumes, final String filename, final String key, final String idText, final String titres) {
        // When titres is empty no span is written, and the id dropdownId + buttonLabel does not
        // exist in the page.
        StringBuilder sb = new StringBuilder("<div class=\"dropdown\"><button onclick=\"dropdownFunction('" + dropdownId + "')\" class=\"dropbtn\">" + buttonLabel + "</button> " + ((!titres.equals("")) ? "<span id=\"" + dropdownId + buttonLabel + "\" style=\"font-size: 17px;color:#c2262a;text-transform : uppercase;\" >" + titres + "</span>" : "") + "<div id='" + dropdownId + "' class=\"dropdown-content\">");

        for (int i = 0; i < titles.length; i++) {
            // The index i is passed unquoted as a number, so AndroidInterface.getArrayEltTexte
            // receives the position in the array stored under key.
            sb.append("<a id=\"").append(i).append("\" href=\"#\"  onclick=\"getInterfaceArrayTexte('").append(idText).append("','").append(filename).append("','").append(key).append("',").append(i).append(",' : ").append(titles[i]).append("','").append(dropdownId).append(buttonLabel).append("');return false;\">").append(titles[i]).append("<br><summary>").append(resumes[i]).append("</summary></a>");
        }
        sb.append("</div></div>");
        return sb.toString();
    }

    /**
     * Closes the body and html elements that getHtmlHeader opens; the two calls must wrap the
     * assembled fragments.
     */
    @NonNull
    public static String getHtmlfooter() {
        return "</body></html>";
    }

    /**
     * Spliced into getHtmlHeader's style block. The dropdown-content lists stay hidden until
     * dropdownFunction adds the show class, and .show is declared last so that its display: block
     * takes effect.
     */
    private static final String DropdownStyle = ".dropbtn {" +
            "  background-color: transparent;" +
            "  text-decoration: underline;" +
            "  color: " + my_red + ";" +
            "  font-size: 17px;" +
            "  font-family:" + font + ";" +
            "  margin-top: 30px;" +
            "  margin-bottom: 0px;" +
            "  margin-left: 0;" +
            "  padding: 0px;" +
            "  text-transform : uppercase;" +
            "  border: none;" +
            "  cursor: pointer;" +
            "  outline:none;" +
            "  appearance: none;" +
            "}" +

            ".dropbtn:hover, .dropbtn:focus {" +
            "  background-color: rgba(100, 100, 100, 0.0);" +
            "  display: inline-block;" +
            "  clear:none;" +
            "}" +

            ".dropdown {" +
            "  position: relative;" +
            "  display: inline-block;" +
            "}" +

            ".dropdown-content {" +
            "  display: none;" +
            "  position: absolute;" +

            "  min-width: 500px;" +
            "  border-top: 2px solid #A8A8A8;" +
            "  border-bottom: 2px solid #A8A8A8;" +
            "  box-shadow: 0px 8px 16px 0px rgba(0,0,0,0.5);" +
            "  z-index: 1;" +
            "}" +

            ".dropdown-content a {" +
            "  color: white;" +
            "  background-color: #696969;" +
            "  border-top: 1px solid #A8A8A8;" +
            "  border-bottom: 1px solid #A8A8A8;" +
            "  padding: 12px 10px 12px 10px;" +

            "  text-decoration: none;" +
            "  display: block;" +
            "  background-repeat: no-repeat;" +
            "  background-size: cover;" +
            "  vertical-align: middle;" +
            "}" +

            ".dropdown a:hover {background-color: #ddd;}" +

            ".show {display: block;} ";

    /**
     * Spliced into getHtmlHeader's scripts. A click on anything other than a .dropbtn closes every
     * open list. The two loader functions replace the target div's innerHTML with text from
     * AndroidInterface. Only the array variant checks that the title element exists, which is what
     * allows dropdowns built without a title span.
     */
    private static final String jsDropdown =
            "<script  type=\"text/javascript\">function dropdownFunction(id) {" +
                    "  document.getElementById(id).classList.toggle(\"show\");" +
                    "}</script>" +
                    "<script  type=\"text/javascript\"> window.onclick = function(event) {" +
                    "  if (!event.target.matches('.dropbtn')) {" +
                    "    var dropdowns = document.getElementsByClassName(\"dropdown-content\");" +
                    "    var i;" +
                    "    for (i = 0; i < dropdowns.length; i++) {" +
                    "      var openDropdown = dropdowns[i];" +
                    "      if (openDropdown.classList.contains('show')) {" +
                    "        openDropdown.classList.remove('show');" +
                    "      }" +
                    "    }" +
                    "  }" +
                    "}</script>" +
                    "<script  type=\"text/javascript\">function getInterfaceTexte(id,filename,key,name,id_btn){" +
                    "document.getElementById(id).innerHTML = AndroidInterface.getObjectElt(\"texte\",filename,key);" +
                    "document.getElementById(id_btn).innerHTML = name; }</script>" +
                    "<script  type=\"text/javascript\">function getInterfaceArrayTexte(id,filename,key,ind,name,id_btn){" +
                    "document.getElementById(id).innerHTML = AndroidInterface.getArrayEltTexte(\"texte\",filename,key,ind);" +
                    "if (document.getElementById(id_btn)) document.getElementById(id_btn).innerHTML = name; }</script>";

}
