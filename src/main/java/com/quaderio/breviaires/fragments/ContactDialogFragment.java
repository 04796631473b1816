/*
 * Builds the contact dialog, themed from the night-mode preference, with two actions. One opens
 * the app's beta testing page through any app that can view the link; the other starts an email to
 * the developers whose subject carries the app version. The dialog closes after either button is
 * pressed.
 */
package com.quaderio.breviaires.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.quaderio.breviaires.R;
import com.quaderio.breviaires.settings.PrefValues;

public class ContactDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(),
                new PrefValues(getContext()).isPrefModeNuit() ?
                        R.style.AlertDialogCustomDark :
                        R.style.AlertDialogCustom)
                .setMessage("\nVERSION BETA : Essayer la version de Beta\n\nNOUS CONTACTER : Envoyer un e-mail aux développeurs")
                .setNeutralButton("Version Beta", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW on a web link lets the system pick a browser or store app to
                        // open it.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/testing/com.quaderio.breviaires"));
                        startActivity(i);
                    }
                })
                .setPositiveButton("Nous Contacter", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Context ctx = getActivity();
                        // Stays empty if the package lookup fails, which leaves the email subject
                        // blank.
                        String versionName = "";
                        try {
                            // Same format as in the about dialog: name and code joined by a dot,
                            // so name 2.1 with code 14 gives V 2.1.14.
                            versionName = "V " + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName + "." + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                        }

                        // Uri.encode percent-escapes the address before it goes into the mailto
                        // URI.
                        String uriText = "mailto:" + Uri.encode("contact@mail.example");
                        Uri uri = Uri.parse(uriText);

                        // ACTION_SENDTO with a mailto URI matches only apps that handle email
                        // links, and createChooser asks the user to pick one each time.
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                        sendIntent.setData(uri);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, versionName);
                        startActivity(Intent.createChooser(sendIntent, "Envoyer un mail avec..."));
                    }
                })
                .setIcon(R.mipmap.icon_breviaire)
                .setTitle("CONTACT");

        return builder.create();
    }
}
