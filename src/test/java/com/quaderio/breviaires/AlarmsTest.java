/*
 * Robolectric tests that check how office notification settings and the daily download become
 * alarms in the shadow AlarmManager. enableNotification writes an office's hour and on-flag
 * preferences. The tests then drive the activity lifecycle (pause arms, resume cancels), call
 * OfficeNotifications and DailyDownload directly, or send AlarmReceiver office actions and the
 * boot broadcast. Alarms are told apart by the action of the intent saved in each PendingIntent,
 * which scheduledActions collects and sorts.
 */
package com.quaderio.breviaires;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quaderio.breviaires.alarms.AlarmReceiver;
import com.quaderio.breviaires.alarms.DailyDownload;
import com.quaderio.breviaires.alarms.OfficeNotifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Arming the office alarms and the daily download alarm. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmsTest extends AppTestBase {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday as 1: Wednesday, 4,
     * gives "Mercredi".
     */
    private static final String[] DAYS = {"Dimanche", "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi"};

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The actions of the scheduled alarms, sorted. */
    private List<String> scheduledActions() {
        List<String> actions = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // Sorting makes the comparisons independent of scheduling order; the expected lists are
        // written in this sorted order.
        Collections.sort(actions);
        return actions;
    }

    private void enableNotification(String office, String hour) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("heure_" + office + "_notif", true)
                .putString("heure_" + office, hour).commit();
    }

    @Test
    public void leavingTheAppArmsEnabledOfficeAlarmsAndComingBackCancelsThem() {
        enableNotification("laudes", "6:30");
        enableNotification("vepres", "18:15");
        ActivityController<BreviaireActivity> controller = startApp(SAMPLE_DATE);

        controller.pause();
        assertEquals(Arrays.asList("laudes", DailyDownload.ACTION, "vepres"), scheduledActions());
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            GregorianCalendar at = new GregorianCalendar();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            // The laudes and vêpres alarms must fall on their chosen hours; the only other alarm,
            // the daily download, is expected at 2.
            int expectedHour = action.equals("laudes") ? 6 : action.equals("vepres") ? 18 : 2;
            assertEquals(action, expectedHour, at.get(Calendar.HOUR_OF_DAY));
            // Checks that an hour already past today is not armed in the past.
            assertTrue(action, alarm.triggerAtTime > System.currentTimeMillis());
        }

        controller.resume();
        // After resume only the download alarm is left; both office alarms are cancelled.
        assertEquals(Collections.singletonList(DailyDownload.ACTION), scheduledActions());

        // A recreated activity leaves behind no callbacks of the old one, which would arm again.
        int callbacks = ReflectionHelpers.<List<?>>getField(app, "mActivityLifecycleCallbacks").size();
        controller.recreate();
        // Waiting for the recreated activity's download lets it finish registering before the
        // second count.
        waitForDownload(controller.get());
        assertEquals(callbacks, ReflectionHelpers.<List<?>>getField(app, "mActivityLifecycleCallbacks").size());
    }

    @Test
    public void stopAlarmCancelsWhatStartAlarmArmed() {
        // Hours are written as hour and minute with an unpadded minute.
        enableNotification("lectures", "4:0");
        enableNotification("complies", "21:0");
        new OfficeNotifications(app).startAlarm();
        new DailyDownload(app).startAlarm();
        // Two office alarms plus the download alarm.
        assertEquals(3, shadowOf(alarmManager()).getScheduledAlarms().size());

        // Stopping the office alarms leaves the download alarm in place; it has its own stopAlarm.
        new OfficeNotifications(app).stopAlarm();
        assertEquals(Collections.singletonList(DailyDownload.ACTION), scheduledActions());
        new DailyDownload(app).stopAlarm();
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
    }

    /** The daily download is armed for the next 2:00: today at 1:xx, tomorrow at 3:xx. */
    @Test
    public void dailyDownloadAlarmIsTheNextTwoOClock() {
        TimeZone saved = TimeZone.getDefault();
        try {
            for (int hour : new int[]{1, 3}) {
                // A zone in which it is now that hour.
                int utcHour = new GregorianCalendar(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
                // Offset = floorMod(hour - utcHour + 12, 24) - 12, which stays within -12..+11.
                // Example: at 23 UTC and hour 1, floorMod(-10, 24) = 14, minus 12 gives GMT+2,
                // where it is 1 o'clock.
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(hour - utcHour + 12, 24) - 12)));
                new DailyDownload(app).startAlarm();
                long ahead = shadowOf(alarmManager()).getScheduledAlarms().get(0).triggerAtTime - System.currentTimeMillis();
                // At 1 o'clock the next 2:00 is about an hour ahead, at 3 o'clock about 23 hours;
                // one minute of tolerance is allowed.
                assertEquals(hour == 1 ? AlarmManager.INTERVAL_HOUR : 23 * AlarmManager.INTERVAL_HOUR, ahead, 60000);
            }
        } finally {
            // Restored in finally, so a failed assertion cannot leave the other tests running in a
            // shifted zone.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void officeAlarmNotifiesOnlyOnChosenWeekdaysAndBootRearmsAlarms() {
        String today = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        // % 7 maps Saturday (7) to index 0, Sunday, so this is always the day after today.
        String otherDay = DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7];
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("jours_laudes", new HashSet<>(Collections.singletonList(today)))
                .putStringSet("jours_vepres", new HashSet<>(Collections.singletonList(otherDay))).commit();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmReceiver receiver = new AlarmReceiver();

        // Vêpres may only notify on another day, so its alarm posts nothing today.
        receiver.onReceive(app, new Intent(app, AlarmReceiver.class).setAction("vepres"));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        receiver.onReceive(app, new Intent(app, AlarmReceiver.class).setAction("laudes"));
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("OFFICE \u271A DES LAUDES",
                notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().trim());

        // Neither laudes nor vêpres has its notification flag set in this test, so the boot
        // broadcast re-arms only the "none" office enabled here and the download alarm.
        enableNotification("none", "15:0");
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Arrays.asList("none", DailyDownload.ACTION), scheduledActions());
    }
}
