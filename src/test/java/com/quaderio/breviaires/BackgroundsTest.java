/*
 * Robolectric tests of the header and office-page backgrounds and of the settings lists that
 * choose them. The first test sets the two background preferences, starts the activity and
 * compares the top-left pixel of the header image and of every tab's scroll view against known
 * colours. The second drives the screen settings page's list dialog: it chooses a row, adds an
 * image through the document picker and deletes local images. The third loads Remote Config values
 * from a file and checks the list contents and the fallback for unknown names. pixel, bytes and
 * names reduce drawables, files and lists to values the asserts can compare.
 */
package com.quaderio.breviaires;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quaderio.breviaires.PrefListItem.PlItem;
import com.quaderio.breviaires.PrefListItem.PrefListItemPopulator;
import com.quaderio.breviaires.fragments.TabFragment;
import com.quaderio.breviaires.settings.PrefValues;
import com.quaderio.breviaires.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Header and page backgrounds, and the settings' background lists. The stand-in Storage
 * images are plain colours: vitrail 3a5f9e, aurore e8a87c, parchemin efe3c2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundsTest extends AppTestBase {

    /**
     * Each sample image's single colour as ARGB with full alpha, the form Bitmap.getPixel returns.
     */
    private static final int VITRAIL = 0xff3a5f9e, AURORE = 0xffe8a87c, PARCHEMIN = 0xffefe3c2;
    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private static final File STORAGE = new File("stubs/storage/fonds");

    @After
    public void forgetSettingsScreen() {
        // Cleared after each test so a value recorded by one test's settings page does not reach
        // the next.
        PrefValues.lastnightMode = null; // recorded by the screen page
    }

    @Test
    public void headerAndPagesShowStorageLocalOrNoBackground() throws Exception {
        prefs().edit().putString("HeaderBrevListPreference", "Vitrail")
                .putString("OfficeBrevListPreference", "Parchemin").commit();
        ActivityController<BreviaireActivity> first = startApp(SAMPLE_DATE);
        BreviaireActivity activity = first.get();
        // The chosen header image is saved into app files under a name built from its list name,
        // byte for byte equal to the storage file.
        assertArrayEquals(bytes(new File(STORAGE, "entete/vitrail.png")), bytes(new File(app.getFilesDir(), "hibimage_Vitrail_1")));
        assertEquals(VITRAIL, pixel(((ImageView) activity.findViewById(R.id.expandedImage)).getDrawable()));
        // One tab per office page, and every one must show the chosen page background.
        assertEquals(8, tabs(activity).size());
        for (TabFragment tab : tabs(activity)) assertEquals(PARCHEMIN, pixel(pageBackground(tab)));

        // A local image, chosen for the header in settings, shows on return.
        Files.copy(new File(STORAGE, "entete/aurore.png").toPath(), new File(app.getFilesDir(), "local_photo.png").toPath());
        // The third argument names the file just copied into app files, which must exist before
        // the item is used.
        PlItem.PlItemLocal photo = new PlItem.PlItemLocal("photo.png", "/picked/photo.png", "local_photo.png");
        // Added to both lists so the same image can serve as the header now and as the page
        // background later.
        new PrefListItemPopulator(PrefListItemPopulator.TYPE.HEADER_BACKGROUND).addLocalItem(photo);
        new PrefListItemPopulator(PrefListItemPopulator.TYPE.OFFICE_BACKGROUND).addLocalItem(photo);
        prefs().edit().putString("HeaderBrevListPreference", "photo.png").commit();
        // Opening settings and receiving a cancelled result is enough for the activity to pick up
        // the new header choice from preferences.
        returnFromSettings(activity);
        assertEquals(AURORE, pixel(((ImageView) activity.findViewById(R.id.expandedImage)).getDrawable()));

        // No header image; the local image on the pages, then none (the paper texture).
        prefs().edit().putString("HeaderBrevListPreference", "Aucun")
                .putString("OfficeBrevListPreference", "photo.png").commit();
        // The first activity is torn down and a fresh one started before the page backgrounds are
        // checked.
        first.pause().stop().destroy();
        ActivityController<BreviaireActivity> second = startApp(SAMPLE_DATE);
        activity = second.get();
        Drawable header = ((ImageView) activity.findViewById(R.id.expandedImage)).getDrawable();
        // "Aucun" leaves a transparent ColorDrawable in the header rather than no drawable, so the
        // cast holds.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) header).getColor());
        for (TabFragment tab : tabs(activity)) assertEquals(AURORE, pixel(pageBackground(tab)));

        prefs().edit().putString("OfficeBrevListPreference", "Aucun").commit();
        second.pause().stop().destroy();
        activity = startApp(SAMPLE_DATE).get();
        // With "Aucun" the pages fall back to this paper texture; Bitmap.sameAs compares the
        // pixels of the two decoded bitmaps.
        Drawable paper = activity.getResources().getDrawable(R.drawable.backgroung_papert, null);
        for (TabFragment tab : tabs(activity)) {
            assertTrue(((BitmapDrawable) paper).getBitmap().sameAs(((BitmapDrawable) pageBackground(tab)).getBitmap()));
        }
    }

    @Test
    public void settingsBackgroundListChoosesAddsAndDeletesLocalImages() throws Exception {
        // The lists read the Remote Config defaults, so they must be set before the settings page
        // builds them.
        initRemoteConfig();
        BreviaireActivity.mContext = app; // set by the app's start, through which settings open
        // "Disparu" is not on the list, so the summary shows the header list's fallback, Vitrail.
        prefs().edit().putString("HeaderBrevListPreference", "Disparu").commit();
        SettingsActivity screen = openScreenPage();
        PreferenceFragment page = SettingsTest.page(screen);
        assertEquals("Vitrail", SettingsTest.summary(page, "HeaderBrevListPreference"));

        // Rows: Aucun, Vitrail, Aurore, then the add entry.
        SettingsTest.click(page, "HeaderBrevListPreference");
        // Rows are addressed by position: 2 is Aurore.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("Aurore", prefs().getString("HeaderBrevListPreference", null));
        assertEquals("Aurore", SettingsTest.summary(page, "HeaderBrevListPreference"));

        // The add entry opens the document picker; the picked image is copied and chosen.
        SettingsTest.click(page, "HeaderBrevListPreference");
        // Row 3 is the add entry, which starts the document picker for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fphoto.png");
        // The shadow content resolver serves the aurore image for the picked Uri, so copying it
        // yields known bytes.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(new File(STORAGE, "entete/aurore.png")));
        // The picker's result is delivered back to the settings screen with the Uri as its data.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The copy is named local_ followed by the picked file's name.
        File copy = new File(app.getFilesDir(), "local_photo.png");
        assertArrayEquals(bytes(new File(STORAGE, "entete/aurore.png")), bytes(copy));
        assertEquals("photo.png", prefs().getString("HeaderBrevListPreference", null));
        // The new local row sits before the add entry, whose name is empty; the office list is
        // unchanged because the image was added only to the header list.
        assertEquals(Arrays.asList("Aucun", "Vitrail", "Aurore", "photo.png", ""), names(PrefListItemPopulator.TYPE.HEADER_BACKGROUND));
        assertEquals(Arrays.asList("Aucun", "Parchemin", "Lin", ""), names(PrefListItemPopulator.TYPE.OFFICE_BACKGROUND));
        // The settings screen finishes once the picked image is chosen.
        assertTrue(screen.isFinishing());

        // Reopened: the local row has its delete mark, the add row no toggle; "Supprimer" deletes.
        page = SettingsTest.page(openScreenPage());
        SettingsTest.click(page, "HeaderBrevListPreference");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = list.getListView().getAdapter();
        // Row 3 is the local image, row 1 a remote one, and row 4 the add entry.
        assertEquals(View.VISIBLE, rows.getView(3, null, list.getListView()).findViewById(R.id.hib_delete).getVisibility());
        assertEquals(View.GONE, rows.getView(1, null, list.getListView()).findViewById(R.id.hib_delete).getVisibility());
        assertEquals(View.GONE, rows.getView(4, null, list.getListView()).findViewById(R.id.hib_activation).getVisibility());
        // The neutral button opens the deletion choices; item 0 is then tapped.
        list.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        // The deleted image was the chosen one, so its file and row go and the choice falls back
        // to Vitrail.
        assertFalse(copy.exists());
        assertEquals(Arrays.asList("Aucun", "Vitrail", "Aurore", ""), names(PrefListItemPopulator.TYPE.HEADER_BACKGROUND));
        assertEquals("Vitrail", prefs().getString("HeaderBrevListPreference", null));

        // Deleting a local image listed before the chosen one keeps the chosen one.
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            new PrefListItemPopulator(PrefListItemPopulator.TYPE.HEADER_BACKGROUND).addLocalItem(new PlItem.PlItemLocal(name, "/picked/" + name, "local_" + name));
        }
        // b.png sits between a.png and c.png, so the check fails if a deletion moves the choice to
        // a different row.
        prefs().edit().putString("HeaderBrevListPreference", "b.png").commit();
        SettingsTest.click(SettingsTest.page(openScreenPage()), "HeaderBrevListPreference");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("b.png", prefs().getString("HeaderBrevListPreference", null));
    }

    @Test
    public void listsHoldNoneThenCompleteRemoteItemsThenAddAndUnknownNamesFallBack() throws Exception {
        File config = File.createTempFile("remote_config", ".json");
        // header_background holds a JSON string that itself encodes an array, hence the double
        // escaping: one complete item, Rosace, and one, Incomplet, with only a name and a
        // description.
        Files.write(config.toPath(), ("{\"header_background\":\"[{\\\"name\\\":\\\"Rosace\\\",\\\"description\\\":\\\"\\\","
                + "\\\"indice\\\":\\\"2\\\",\\\"iconPath\\\":\\\"i.png\\\",\\\"imagePath\\\":\\\"r.png\\\"},"
                + "{\\\"name\\\":\\\"Incomplet\\\",\\\"description\\\":\\\"\\\"}]\"}").getBytes("UTF-8"));
        // The property is set only around the fetch, and then cleared and the file deleted in
        // finally, so later tests do not see these values.
        System.setProperty("firebase.remoteconfig.file", config.getPath());
        try {
            initRemoteConfig();
            // A zero cache expiry forces the fetch, idle lets it complete, and activate makes the
            // fetched values the ones the lists read.
            FirebaseRemoteConfig.getInstance().fetch(0);
            idle();
            FirebaseRemoteConfig.getInstance().activate();
        } finally {
            System.clearProperty("firebase.remoteconfig.file");
            config.delete();
        }
        PrefListItemPopulator header = new PrefListItemPopulator(PrefListItemPopulator.TYPE.HEADER_BACKGROUND);
        PrefListItemPopulator office = new PrefListItemPopulator(PrefListItemPopulator.TYPE.OFFICE_BACKGROUND);
        // Incomplet lacks its index and paths and is left out; Rosace replaces the default remote
        // items.
        assertEquals(Arrays.asList("Aucun", "Rosace", ""), names(header.type));
        assertEquals(PlItem.PLITYPE.FIREBASE_STORAGE, header.getHibItems(app).get(1).type);
        assertEquals(PlItem.PLITYPE.ADD_LOCAL, header.getHibItems(app).get(2).type);
        // The office list, absent from the fetched values, keeps its defaults.
        assertEquals(Arrays.asList("Aucun", "Parchemin", "Lin", ""), names(office.type));

        // A null or unknown name falls back to the first remote item on the header list but to
        // Aucun on the office list, while a known name resolves to itself.
        assertEquals("Rosace", header.getItemByName(app, null).name);
        assertEquals("Rosace", header.getItemByName(app, "Disparu").name);
        assertEquals(PlItem.PLITYPE.AUCUN, office.getItemByName(app, null).type);
        assertEquals(PlItem.PLITYPE.AUCUN, office.getItemByName(app, "Disparu").type);
        assertEquals("Lin", office.getItemByName(app, "Lin").name);
    }

    /** What the app's start does before anything reads the lists. */
    private void initRemoteConfig() {
        // The Firebase app must be initialised before FirebaseRemoteConfig.getInstance can be
        // used.
        FirebaseApp.initializeApp(app);
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
    }

    private List<String> names(PrefListItemPopulator.TYPE type) {
        List<String> names = new ArrayList<>();
        for (PlItem item : new PrefListItemPopulator(type).getHibItems(app)) names.add(item.name);
        return names;
    }

    private SettingsActivity openScreenPage() {
        // EXTRA_SHOW_FRAGMENT opens the activity directly on the screen settings fragment instead
        // of its header list.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                SettingsActivity.AffichageEcranPreferenceFragment.class.getName());
        // setup runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void returnFromSettings(BreviaireActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings menu item starts settings for a result; a cancelled result with no data is
        // sent back, and the looper then runs so the activity can react.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
    }

    private static Drawable pageBackground(TabFragment tab) {
        return tab.getView().findViewById(R.id.nscrollView).getBackground();
    }

    private static int pixel(Drawable drawable) {
        // The sample images are plain colours, so the top-left pixel identifies them; the cast
        // requires a BitmapDrawable.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
