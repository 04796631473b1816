/*
 * Applies one fixed set of WebView options and the user's saved text zoom. init must run before
 * the zoom accessors do anything: until then getCurrentZoom returns -1 and setCurrentZoom is
 * ignored.
 */
package com.quaderio.breviaires.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressWarnings("unused")
public class WebViewSettings {

    @Nullable   private Context context       = null;
                public PrefValues prefValues;
                private WebSettings websettings;

    public      WebViewSettings        (@NonNull Context context) {
        this.context = context;
    }
    public void             init                    (@NonNull WebView webView) {
        websettings = webView.getSettings();
        // 0 is a fully transparent ARGB colour, so the layout behind the page shows through.
        webView.setBackgroundColor(0); //fond transparent
        webView.setKeepScreenOn(true);
        webView.setClickable(true);
        webView.setLongClickable(true);
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);

        websettings = webView.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        websettings.setAllowFileAccess(true);
        websettings.setDefaultTextEncodingName("ISO-8859-1");
        websettings.setSupportZoom(false); //Set support zoom to false
        websettings.setBuiltInZoomControls(false); //Set built in zoom controls to false
        websettings.setDisplayZoomControls(false); //Trying set disabled on-screen zoom control
        websettings.setAppCacheEnabled(false);
        // Pages are served from the cache only and are not fetched over the network.
        websettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);

        // Without a context prefValues stays null and the WebView keeps its default text zoom.
        if (context != null) {
            prefValues = new PrefValues(context.getApplicationContext());

            // The stored zoom is applied as a text size percentage, e.g. 120 draws text at 120% of
            // normal size.
            setCurrentZoom(prefValues.getPrefZoom());
        }
    }

    public int              getCurrentZoom          () {
        if (websettings == null) {
            return -1;
        }

        return websettings.getTextZoom();
    }
    public void             setCurrentZoom          (int zoom) {
        if (websettings != null) {
            websettings.setTextZoom(zoom);
        }
    }
}
