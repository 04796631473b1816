/*
 * Runs the app's Firebase code in the test runtime: the messaging service's callbacks, remote
 * config values served from a JSON file named by a system property, Firestore documents mirrored
 * into per-document preferences, anonymous sign-in and analytics logging. Remote values are set up
 * before the activity starts, so that start-up sees them. The config property is cleared after
 * each test. Helpers idle before reading Firestore results and read raw resources to compare key
 * sets.
 */
package com.quaderio.breviaires;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quaderio.breviaires.storage.Bres;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud messaging, remote config and documents, and sign-in, analytics and links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirebaseJobsTest extends AppTestBase {

    /**
     * The system property holding the path of the JSON file whose values remote config returns.
     */
    private static final String CONFIG = "firebase.remoteconfig.file";

    @After
    public void clearConfig() {
        // System properties are process-wide, so a file served in one test would otherwise reach
        // the tests that follow.
        System.clearProperty(CONFIG);
    }

    /** Makes the remote config server answer these parameters. */
    private static void serveConfig(String json) throws Exception {
        // Each call writes a new temp file and points the property at it, so a later call replaces
        // the served values; the files are removed when the JVM exits.
        File file = File.createTempFile("remote_config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(CONFIG, file.getAbsolutePath());
    }

    private Map<String, Object> firestoreDocument(String document) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection("documents").document(document).get();
        // Idling lets the get task complete, since getResult on an unfinished task throws.
        idle();
        return task.getResult().getData();
    }

    private SharedPreferences document(String name) {
        // The local copy of each document lives in its own preferences file.
        return app.getSharedPreferences("JBSG_documents_" + name, Context.MODE_PRIVATE);
    }

    private Set<String> rawKeys(int raw) throws Exception {
        try (InputStream in = app.getResources().openRawResource(raw)) {
            Set<String> keys = new HashSet<>();
            // The "\\A" delimiter makes the scanner return the whole stream as one token, and only
            // the top-level keys are collected.
            for (Iterator<String> it = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            return keys;
        }
    }

    @Test
    public void cloudMessagingKeepsTokenShowsNotificationsAndMakesNextConfigFetchShortLived() throws Exception {
        // Served before start, so the start-up fetch returns "first".
        serveConfig("{\"probe\":\"first\"}");
        ActivityController<BreviaireActivity> controller = startApp(SAMPLE_DATE);
        assertEquals("first", FirebaseRemoteConfig.getInstance().getString("probe"));

        CloudMessaging service = Robolectric.buildService(CloudMessaging.class).create().get();
        service.onNewToken("token-1");
        // The new token is stored where getToken_2 reads it.
        assertEquals("token-1", CloudMessaging.getToken_2(app));
        boolean subscribed = false;
        // The topic subscription is checked through its log line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) subscribed |= item.msg.equals("subscribeToTopic PUSH_RC");
        assertTrue("topic subscribed", subscribed);

        // A notification-only message is posted as a system notification with id 0.
        service.onMessageReceived(new RemoteMessage("fcm", null, new RemoteMessage.Notification("Avent", "Nouvelle version", null)));
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(0);
        assertEquals("Avent", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nouvelle version", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A minute later the server has a new value: the hour-long cache hides it unless marked stale.
        serveConfig("{\"probe\":\"second\"}");
        // A minute of looper time puts the next fetch after the first one but still within the
        // cache's hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A data message whose CONFIG_STATE is "1" marks the config as stale.
        service.onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("CONFIG_STATE", "1"), null));
        // Recreating the activity runs the start-up fetch again.
        controller.recreate();
        waitForDownload(controller.get());
        assertEquals("second", FirebaseRemoteConfig.getInstance().getString("probe"));
        // The fetch resets the flag; the default of true makes a missing key fail.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("CONFIG_STALE", true));
    }

    @Test
    public void documentsComeFromRawResourcesThenFromFirestoreWhenTheFetchedIndexHasANewerVersion() throws Exception {
        // The index is a JSON string held inside one config value, hence the quoting; it names
        // cantiques at version 2 in documents/cantiques and has no entry for hymnes.
        serveConfig("{\"docs_index_v2\":" + JSONObject.quote("{\"cantiques\":{\"version\":2,\"collection\":\"documents\",\"document\":\"cantiques\"}}") + "}");
        // The app is initialized before Firestore's instance is used.
        FirebaseApp.initializeApp(app);
        FirebaseFirestore.getInstance().collection("documents").document("cantiques").set(Collections.singletonMap("cantique_mariale", "remote"));
        FirebaseFirestore.getInstance().collection("documents").document("hymnes").set(Collections.singletonMap("hymne", "remote"));
        // docs is static and outlives a test, so it is emptied and the key set below reflects this
        // start only.
        Bres.docs.clear();

        BreviaireActivity activity = startApp(SAMPLE_DATE).get();
        // Eleven documents in all, seven of them ordo ones.
        assertEquals(new HashSet<>(Arrays.asList("psaumes", "cantiques", "hymnes", "textes_communs", "ordo_romain",
                "ordo_afrique_du_nord", "ordo_belgique", "ordo_canada", "ordo_france", "ordo_luxembourg", "ordo_suisse")), Bres.docs.keySet());
        assertEquals("ordo_romain", Bres.docs.get("ordo_canada").getRef());
        // psaumes and textes_communs come from the raw resources with exactly their keys, while
        // cantiques and hymnes both come from Firestore on this first start.
        assertEquals(rawKeys(R.raw.psaumes), document("psaumes").getAll().keySet());
        assertEquals(rawKeys(R.raw.textes_communs), document("textes_communs").getAll().keySet());
        assertEquals("remote", document("cantiques").getString("cantique_mariale", null));
        assertEquals("remote", document("hymnes").getString("hymne", null));

        // Firestore changes both; only the document whose fetched version is newer is fetched again.
        FirebaseFirestore.getInstance().collection("documents").document("cantiques").set(Collections.singletonMap("cantique_mariale", "remote 2"));
        FirebaseFirestore.getInstance().collection("documents").document("hymnes").set(Collections.singletonMap("hymne", "remote 2"));
        // The refresh button checks the documents again.
        activity.fab1.performClick();
        waitForDownload(activity);
        assertEquals("remote 2", document("cantiques").getString("cantique_mariale", null));
        assertEquals(2, document("cantiques").getInt("version", 0));
        // hymnes keeps its first value, since no index entry gives it a newer version.
        assertEquals("remote", document("hymnes").getString("hymne", null));

        // An app update refills from the raw resources only the documents never fetched.
        document("psaumes").edit().putString("stale", "x").commit();
        // Storing an older version string makes the next installInit run as after an app update.
        app.getSharedPreferences("JBSG_VERSION", Context.MODE_PRIVATE).edit().putString("version", "V 0").commit();
        new Bres(app);
        Bres.installInit(app);
        assertEquals("remote 2", document("cantiques").getString("cantique_mariale", null));
        // psaumes loses the added "stale" key and is refilled with exactly the raw keys, while
        // cantiques keeps its fetched value.
        assertEquals(rawKeys(R.raw.psaumes), document("psaumes").getAll().keySet());

        // upload writes the local psaumes to Firestore, whose copy is then read back.
        Bres.docs.get("psaumes").upload();
        assertEquals(rawKeys(R.raw.psaumes), firestoreDocument("psaumes").keySet());
    }

    @Test
    public void startSignsInAnonymouslyAndTakesAnInvitationLink() throws Exception {
        // Clears FirebaseAuth's private "user" field by reflection, so the app starts with no
        // signed-in user.
        Field user = FirebaseAuth.class.getDeclaredField("user");
        user.setAccessible(true);
        user.set(FirebaseAuth.getInstance(), null);
        Bundle saved = new Bundle();
        // The saved state gives the date, so the activity opens on the sample day.
        saved.putString("CURRENT_DATE", SAMPLE_DATE);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://breviaire.page.link/?invitation_id=42"), app, BreviaireActivity.class);
        // The lifecycle is built by hand because the link intent and the saved bundle are both
        // needed.
        BreviaireActivity activity = Robolectric.buildActivity(BreviaireActivity.class, link)
                .create(saved).start().postCreate(saved).resume().visible().get();
        waitForDownload(activity);

        // Start-up signed a user in.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        shadowOf(activity).clickMenuItem(R.id.date);
        boolean logged = false;
        // Tapping the date menu item logs a select_content event.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) logged |= item.msg.startsWith("select_content");
        assertTrue("analytics event", logged);
        // No line logged under the activity's tag mentions onFailure.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BreviaireActivity.TAG)) assertFalse(item.msg, item.msg.contains("onFailure"));
    }
}
