/*
 * Runs the office download code against a local AelfServer and checks the per-zone preference
 * stores, where each day is kept under its date string as a JSON array indexed by Office.TYPE. The
 * download helper starts a DownloadFilesTask and idles until its finished callback fires; the
 * tests then read the zone store directly. Other tests fire the daily-download alarm receiver and
 * poll its notification, or seed old days and start the app to check their deletion. Dates are all
 * relative to the current day, so every expected key is built with the day helper.
 */
package com.quaderio.breviaires;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quaderio.breviaires.alarms.AlarmDailyDownload;
import com.quaderio.breviaires.alarms.DailyDownload;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.storage.Bres;
import com.quaderio.breviaires.storage.DownloadFilesTask;
import com.quaderio.breviaires.stubs.AelfServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily download, automatic deletion, and the download chain's rules (DownloadFilesTask against the AELF stand-in). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest extends AppTestBase {

    /** A day from today, as the app writes it (its own formatter is shared with the app's threads). */
    private static String day(int fromToday) {
        // A new formatter on each call, with the calendar moved by the offset, so month and year
        // ends are handled: the day after the last of a month gives the first of the next.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH).format(calendar.getTime());
    }

    private SharedPreferences store(Office.ZONE zone) {
        // Each zone has its own preferences file, named from the zone's key, with one entry per
        // stored day.
        return app.getSharedPreferences("JBSG_AELF_" + zone.getKey(), Context.MODE_PRIVATE);
    }

    /** Runs a download task and its chain the way the app does, until the chain reports its end. */
    private void download(Office.ZONE zone, String date, String replace, String days) {
        new Bres(app);
        Office office = new Office();
        office.setZone(zone);
        office.setDate(date);
        // A one-element array lets the anonymous callback set a flag that this method reads, since
        // a captured local must stay effectively final.
        final boolean[] finished = {false};
        new DownloadFilesTask(app, office, new DownloadFilesTask.EventDownloadFilesTask() {
            public void OnOfficeDownloadProgressUpdate(Integer... integers) { }
            public void OnOfficeUpdated(Office office) { }
            public void OnOfficesDayProgressUpdated() { }
            public void OnOfficesDownloadFinished() {
                finished[0] = true;
            }
        }).execute(date, replace, null, days);
        long end = System.currentTimeMillis() + 20000;
        while (!finished[0] && System.currentTimeMillis() < end) idle();
        assertTrue("download chain finished", finished[0]);
    }

    @Test
    public void zoneMissingAtTheServerFallsBackToRomainAndOnlyAForcedReplaceDownloadsAStoredDay() throws Exception {
        download(Office.ZONE.FRANCE, SAMPLE_DATE, null, "1");
        // A missing day defaults to "[]", so the length assert fails cleanly instead of parsing
        // null.
        JSONArray texts = new JSONArray(store(Office.ZONE.FRANCE).getString(SAMPLE_DATE, "[]"));
        assertEquals(Office.TYPE.values().length, texts.length());
        // Asked for FRANCE, the stored laudes entry reports zone "romain": the roman texts were
        // stored under the FRANCE store.
        assertEquals("romain", texts.getJSONObject(Office.TYPE.LAUDES.getValue())
                .getJSONObject("informations").getString("zone"));
        assertTrue(texts.getJSONObject(Office.TYPE.VEPRES.getValue()).has("vepres"));

        // Even an empty array counts as a stored day.
        store(Office.ZONE.FRANCE).edit().putString(SAMPLE_DATE, "[]").commit();
        download(Office.ZONE.FRANCE, SAMPLE_DATE, null, "1");
        // Without replace, the stored "[]" is left exactly as it was.
        assertEquals("[]", store(Office.ZONE.FRANCE).getString(SAMPLE_DATE, null));
        // Replace "1" forces the day to be fetched again, which restores the full array.
        download(Office.ZONE.FRANCE, SAMPLE_DATE, "1", "1");
        assertEquals(texts.length(), new JSONArray(store(Office.ZONE.FRANCE).getString(SAMPLE_DATE, null)).length());
    }

    @Test
    public void downloadChainGoesFromTodayToNbrDaysAheadAndNeverRunsBeforeToday() throws Exception {
        // Starting two days back with five days asked for stores that one day and nothing after
        // it, so the chain does not continue from a past start date.
        download(Office.ZONE.ROMAIN, day(-2), null, "5");
        assertEquals(new HashSet<>(Arrays.asList(day(-2))), store(Office.ZONE.ROMAIN).getAll().keySet());
        JSONArray failed = new JSONArray(store(Office.ZONE.ROMAIN).getString(day(-2), "[]"));
        // The failure message sits in the NONE slot, under the key "none".
        assertEquals(Office.messageEchecTelechargement, failed.getJSONObject(Office.TYPE.NONE.getValue()).getString("none"));

        download(Office.ZONE.ROMAIN, day(0), null, "2");
        // Starting today with "2" stores today and the next two days, three in all; day(-2) from
        // the first call is still there.
        assertEquals(new HashSet<>(Arrays.asList(day(-2), day(0), day(1), day(2))), store(Office.ZONE.ROMAIN).getAll().keySet());
    }

    @Test
    public void dailyDownloadFetchesTheComingDaysWithAProgressNotification() throws Exception {
        // A stand-in that holds today and tomorrow (copies of the sample day).
        File folder = Files.createTempDirectory("aelf").toFile();
        // Builds a folder in a type/day/romain.json layout that holds the sample day's files for
        // both today and tomorrow, for every office type.
        for (Office.TYPE type : Office.TYPE.values()) {
            for (int i = 0; i <= 1; i++) {
                File target = new File(folder, type + "/" + day(i) + "/romain.json");
                target.getParentFile().mkdirs();
                Files.copy(new File("stubs/aelf/" + type + "/" + SAMPLE_DATE + "/romain.json").toPath(), target.toPath());
            }
        }
        AelfServer today = AelfServer.start(folder, 0);
        try {
            // Points the app at this server and asks for a download period of "1".
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("pref_api_url", today.baseUrl()).putString("download_periode", "1").commit();
            BreviaireActivity.isForeground = false;
            NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

            // Calls the receiver directly with the daily-download action, as the alarm would.
            new AlarmDailyDownload().onReceive(app, new Intent(app, AlarmDailyDownload.class).setAction(DailyDownload.ACTION));

            boolean progressShown = false;
            String text = null;
            long end = System.currentTimeMillis() + 20000;
            // Polls for up to 20 s. Each round runs the main looper's pending work, reads the
            // notification and sleeps 10 ms so that background work can progress.
            while (!"Téléchargement fini".equals(text) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Notification notification = shadowOf(notificationManager).getNotification(DailyDownload.ID_CODE);
                if (notification != null) {
                    text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                    // Once set, the flag stays set: one poll that sees a maximum of 1 and a
                    // progress of at least 1 is enough, even if later polls show the finished
                    // text.
                    progressShown |= notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 1
                            && notification.extras.getInt(Notification.EXTRA_PROGRESS) >= 1;
                }
                Thread.sleep(10);
            }
            assertEquals("Téléchargement fini", text);
            assertTrue("progress notification", progressShown);
            for (int i = 0; i <= 1; i++) {
                JSONArray texts = new JSONArray(store(Office.ZONE.ROMAIN).getString(day(i), "[]"));
                // Both today and tomorrow were stored, each with a complies entry.
                assertTrue(day(i), texts.getJSONObject(Office.TYPE.COMPLIES.getValue()).has("complies"));
            }
        } finally {
            // The server stops even when an assert above fails.
            today.stop();
        }
    }

    @Test
    public void storedDaysOlderThanTheDeletePeriodAreDeletedAfterStart() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("delete_periode", "2").commit();
        // Seeds days two, three and nine days back, with a delete period of 2.
        store(Office.ZONE.ROMAIN).edit().putString(day(-2), "[]").putString(day(-3), "[]").putString(day(-9), "[]").commit();

        // Starting on today also downloads today, which is among the days expected to be kept.
        startApp(day(0));
        long end = System.currentTimeMillis() + 15000;
        while (store(Office.ZONE.ROMAIN).contains(day(-3)) && System.currentTimeMillis() < end) idle();

        List<String> kept = Arrays.asList(day(-2), day(0));
        assertTrue(store(Office.ZONE.ROMAIN).getAll().keySet().containsAll(kept));
        // With a period of 2, a day two days old survives and a day three days old is deleted.
        assertFalse(store(Office.ZONE.ROMAIN).contains(day(-3)));
        assertFalse(store(Office.ZONE.ROMAIN).contains(day(-9)));
    }
}
