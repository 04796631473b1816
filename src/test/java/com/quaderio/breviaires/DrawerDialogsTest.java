/*
 * Selects each drawer item through the navigation view's menu and checks what it produces: the
 * about and contact dialog fragments, found by tag, the activities their buttons start, and the
 * share chooser. Started intents are read one by one from the activity's shadow, so each check
 * takes the next intent after its own click. All checks run on one activity started on the sample
 * date.
 */
package com.quaderio.breviaires;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaderio.breviaires.fragments.AproposDialogFragment;
import com.quaderio.breviaires.fragments.ContactDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's about, contact and share items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerDialogsTest extends AppTestBase {

    @Test
    public void drawerOpensAboutWithVersionAndPrivacyContactWithBetaAndMailAndShareChooser() {
        BreviaireActivity activity = startApp(SAMPLE_DATE).get();

        // About: the version from the manifest (1.0, code 1) and the privacy page.
        AlertDialog about = openDialog(activity, R.id.nav_a_propos, "A Propos", AproposDialogFragment.class);
        String message = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        // The version text was put in place of the placeholder, not shown next to it.
        assertTrue(message, message.contains("V 1.0.1") && !message.contains("#VERSION#"));
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the click's work run before the newest dialog is read.
        idle();
        // The privacy page is a WebView inside the newest dialog; its last loaded URL names the
        // policy file.
        WebView privacy = SettingsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(privacy).getLastLoadedUrl().contains("privacy_policy.html"));

        // Contact: the beta testing page, then a mail chooser to the developers.
        AlertDialog contact = openDialog(activity, R.id.nav_contact, "Contact", ContactDialogFragment.class);
        contact.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent beta = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, beta.getAction());
        assertEquals("https://play.google.com/apps/testing/com.quaderio.breviaires", beta.getDataString());
        // A button click closes an AlertDialog, so the contact dialog is opened again to test its
        // second button.
        contact = openDialog(activity, R.id.nav_contact, "Contact", ContactDialogFragment.class);
        contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The started intent is a chooser; the mail intent is carried in its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact%40mail.example", mail.getDataString());
        // The mail subject carries the same version string that the about dialog shows.
        assertEquals("V 1.0.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Share: a chooser over a plain text invitation with the deep link.
        nav(activity).getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The invitation message, a blank line, then the deep link.
        assertEquals(activity.getString(R.string.invitation_message) + "\n\n"
                + activity.getString(R.string.invitation_deep_link), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static NavigationView nav(BreviaireActivity activity) {
        return activity.findViewById(R.id.nav_view);
    }

    /** Selects the drawer item and returns the dialog of the fragment that it shows. */
    private static AlertDialog openDialog(BreviaireActivity activity, int item, String tag, Class<?> type) {
        nav(activity).getMenu().performIdentifierAction(item, 0);
        // Idling lets the fragment transaction run, so the fragment can be found by its tag.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Compares the exact class, so a fragment of another type under the same tag fails here.
        assertEquals(type, fragment.getClass());
        assertTrue(fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }
}
