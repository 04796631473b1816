/*
 * Builds the about dialog: it reads the app's version from the package manager, puts it into the
 * about text resource, and themes the dialog from the night-mode preference. Its neutral button
 * opens a second dialog whose embedded web view loads the privacy policy page. Its OK button does
 * nothing beyond closing the dialog.
 */
package com.quaderio.breviaires.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaderio.breviaires.R;
import com.quaderio.breviaires.settings.PrefValues;

public class AproposDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context ctx = getActivity();
        // Stays empty when there is no activity or the package lookup fails, so the message then
        // shows no version.
        String versionName = "";
        if(ctx != null) {
            try {
                // Joins version name and version code with a dot; a name of 2.1 with code 14 gives
                // V 2.1.14.
                versionName = "V " + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName + "." + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // String.replace swaps every #VERSION# marker in the about text for the version string.
        String versionMessage = getString(R.string.dialog_a_propos).replace("#VERSION#", versionName);

        // The dark dialog style is used when night mode is on in the saved preferences, the light
        // one otherwise.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(),
                new PrefValues(getContext()).isPrefModeNuit() ?
                        R.style.AlertDialogCustomDark :
                        R.style.AlertDialogCustom)
                .setMessage(versionMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Nothing to do here: the dialog closes itself when one of its buttons is
                    // pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(R.mipmap.icon_breviaire)
                .setTitle("A PROPOS DE BREVIAIRE");

        builder.setNeutralButton ("Règles de confidentialités", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Built without a style argument, so the policy dialog does not follow the
                // night-mode choice.
                final AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                b.setTitle("Règles de confidentialités");
                WebView webView = new WebView(getContext());
                String url = "https://firebasestorage.googleapis.com/v0/b/project-id.example/o/privacy_policy.html?alt=media&token=YOUR_STORAGE_TOKEN";
                webView.loadUrl(url);
                webView.setWebViewClient(new WebViewClient(){
                    // Loading the link here and returning true keeps followed links inside this
                    // web view instead of handing them to another app.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                b.setView(webView);
                // Close dismisses only the policy dialog; the about dialog was already closed by
                // the neutral button press.
                b.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                b.show();
            }
        });

        return builder.create();
    }

}
