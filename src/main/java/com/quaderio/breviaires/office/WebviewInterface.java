/*
 * Exposes data of the current office to JavaScript running in a WebView, through methods marked
 * @JavascriptInterface. Each office lookup reads the static BreviaireActivity.mCurrentOffice, so
 * it must be set before the page calls in. The resource methods fetch a string from the shared
 * Bres.docs map by doc and res name and parse it with the office's ordo. They return one field,
 * every array element's field, or the whole JSON as text. An unknown doc name gives "" or an empty
 * array.
 */
package com.quaderio.breviaires.office;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.quaderio.breviaires.BreviaireActivity;
import com.quaderio.breviaires.storage.Bres;
import com.quaderio.breviaires.storage.json.Bjson;

public class WebviewInterface {
    /**
     * Used only to show toasts.
     */
    Context mContext;

    /** Instantiate the interface and set the context */
    public WebviewInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public int getAndroidVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String getTempLiturgique() {
        return BreviaireActivity.mCurrentOffice.getOrdo().getTemps_liturgique().getName();
    }

    @JavascriptInterface
    public String getFont() {
        return BreviaireActivity.mCurrentOffice.getFont();
    }

    @JavascriptInterface
    public String getDegre() {
        return BreviaireActivity.mCurrentOffice.degre;
    }

    /**
     * An unknown doc, or an index out of range (any index for a missing res, which parses "[]"),
     * gives "".
     */
    @JavascriptInterface
    public String getArrayEltTexte(String field, String doc, String res, int index) {
        String str = "";
        if (Bres.docs.containsKey(doc)) {
            Bjson[] arrays = Bjson.parse(BreviaireActivity.mCurrentOffice.getOrdo(), Bres.docs.get(doc).get(res, "[]")).allArrays();
            if (index >= 0 && index < arrays.length) str = arrays[index].optStringLangages(field);
        }
        return str ;
    }

    /**
     * Unlike getArrayEltTexte, this reads each field with optString rather than optStringLangages,
     * giving one string per parsed array element.
     */
    @JavascriptInterface
    public String [] getArrays(String field, String doc, String res) {
        if (Bres.docs.containsKey(doc)) {
            Bjson [] objs = Bjson.parse(BreviaireActivity.mCurrentOffice.getOrdo(), Bres.docs.get(doc).get(res, "[]")).allArrays();
            String [] strings = new String[objs.length] ;
            for (int i = 0; i<objs.length; i++)
                strings[i] = objs[i].optString(field);
                return strings ;
        }
        return new String[] {};
    }

    @JavascriptInterface
    public String getObjectElt(String field, String doc, String res) {
        String str = "";
        if (Bres.docs.containsKey(doc)) {
            str = Bjson.parse(BreviaireActivity.mCurrentOffice.getOrdo(), Bres.docs.get(doc).get(res, "")).optStringLangages(field);
        }
        return str ;
    }

    @JavascriptInterface
    public String getString(String doc, String res) {
        String str = "";
        if (Bres.docs.containsKey(doc)) {
            // Returns the parsed resource serialised again by toString, not the raw stored string.
            str = Bjson.parse(BreviaireActivity.mCurrentOffice.getOrdo(), Bres.docs.get(doc).get(res, "")).toString();
        }
        return str ;
    }

    /**
     * Shows its argument as a short toast exactly as showToast does; no version is added here.
     */
    @JavascriptInterface
    public void showAndroidVersion(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
}
