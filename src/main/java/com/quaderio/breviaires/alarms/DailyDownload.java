/*
 * Runs the nightly background download of offices and shows its progress in a notification.
 * startAlarm arms a daily inexact alarm near 2 a.m. that reaches AlarmDailyDownload, which calls
 * onReceive. onReceive prepares today's office for the chosen zone, sets up the notification
 * builder and counters, and refreshes storage through Bres. It then starts a DownloadFilesTask
 * with this object as listener. The listener callbacks use the builder, notificationManager and
 * counters that onReceive set, so onReceive must run first.
 */
package com.quaderio.breviaires.alarms;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quaderio.breviaires.BreviaireActivity;
import com.quaderio.breviaires.R;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.settings.PrefValues;
import com.quaderio.breviaires.storage.Bres;
import com.quaderio.breviaires.storage.DownloadFilesTask;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class DailyDownload implements DownloadFilesTask.EventDownloadFilesTask
{
	
	public static final String ACTION = "officedailydownload";
	/**
	 * This id differs from OfficeNotifications.ID_CODE, so the download notice and an office
	 * reminder can be shown at the same time.
	 */
	public static final int ID_CODE = 30;
	/**
	 * startAlarm and stopAlarm both build their PendingIntent from this code, AlarmDailyDownload
	 * and ACTION. That is how stopAlarm finds the alarm that startAlarm armed.
	 */
	public static final int REQUEST_CODE = 10;
	NotificationCompat.Builder builder;
	Context context;
	NotificationManager notificationManager;
	
	/**
	 * Number of days to fetch, which is also the progress bar's maximum; days counts the finished
	 * days against it.
	 */
	int maxDays;
	int days = 0;
	
	public DailyDownload(Context context)
	{
		this.context = context;
	}
	
	public void onReceive()
	{
		Toast.makeText(context, "Office : DOWNLOAD", Toast.LENGTH_LONG).show();

		GregorianCalendar gregorianCalendar = new GregorianCalendar();

		PrefValues prefs = new PrefValues(context);

		Office selectedOffice = new Office();
		selectedOffice.setZone(prefs.getprefOfficeZone());

		String currentDate = Office.DateFormatter.format(gregorianCalendar.getTime());
		selectedOffice.setDate(currentDate);
		
		Bitmap mainNotificationBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_breviaire);

		maxDays = prefs.getPrefAutoDownload();
		// Reset on every run so the count starts at zero.
		days= 0;

		{
			AlarmReceiver.createNotificationChannel(context, "JBSG_DAILY_DOWNLOAD");
			builder = new NotificationCompat.Builder(context, "JBSG_DAILY_DOWNLOAD");
			builder
					.setContentTitle("La Liturgie des Heures")
					.setContentText("Téléchargement en cours")
					.setLargeIcon(mainNotificationBitmap)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
					.setGroup("Breviaire")
					.setGroupSummary(false)
					.setDefaults(NotificationCompat.DEFAULT_ALL)
					.setSmallIcon(android.R.drawable.stat_sys_download);

			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		FirebaseApp.initializeApp(context);
		FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		mFirebaseRemoteConfig.getString("header_background");
		
		Bres bres = new Bres(context);

			/* initialiser et faire la dernière mise à jour apres */
		bres.installInit(context);
		
		bres.update();
		
		
		DownloadFilesTask downloadFilesTask = new DownloadFilesTask(context, selectedOffice, this);
		// Passes today's date, the "cleanYes" flag and the day count as strings. Progress and
		// completion then come back through the listener methods below.
		downloadFilesTask.execute(selectedOffice.getDate(), null, "cleanYes", String.valueOf(maxDays));
		downloadFilesTask.AutoEffacementOffice();
	}
	
	public void startAlarm()
	{
		// Le AlarmManager
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// Calendar
		Calendar calendar = Calendar.getInstance();
		
		// Check we aren't setting it in the past which would trigger it to fire instantly
		int hour = 2;
		
		Intent i = new Intent(context, AlarmDailyDownload.class);
		i.setAction(ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Example: at 14:35 the hour 14 is at least 2, so the first trigger is tomorrow at 2:35.
		// At 1:20 it is today at 2:20.
		int calendarHour = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		// The first trigger is the next hour 2, keeping the current minutes and seconds: today
		// before 2:00, else the next day.
		if (calendarHour >= hour)
			calendar.add(Calendar.DATE, 1);
		if (am != null)
		{
			// Cancelling first drops any alarm already armed with this PendingIntent before the
			// new one is set.
			am.cancel(pendingIntent);
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		}
	}
	
	public void stopAlarm()
	{
		Intent i = new Intent(context, AlarmDailyDownload.class);
		i.setAction(ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		// Cancels the PendingIntent itself too, so a later getBroadcast creates a fresh one.
		pendingIntent.cancel();
	}
	
	@Override
	public void OnOfficesDownloadFinished()
	{
		if (!BreviaireActivity.isForeground)
		{
			
			builder.setSmallIcon(R.mipmap.ic_stat_icon_brev_notif)
					.setColor(context.getResources().getColor(R.color.aelf_red))
					.setContentText("Téléchargement fini").setProgress(0, 0, false);
			notificationManager.notify(ID_CODE, builder.build());
			// Retardateur de 5 secondes
			final Timer timer = new Timer();
			// Removes the finished notice after 5 seconds, then cancels the timer so its thread
			// ends.
			TimerTask task = new TimerTask()
			{
				@Override
				public void run()
				{
					// Annuler la notification
					notificationManager.cancel(ID_CODE);
					timer.cancel();
				}
			};
			// max delay is 5 secs
			timer.schedule(task, 5000);
			
		}
	}
	
	
	@Override
	public void OnOfficeUpdated(Office office)
	{
	
	}
	
	@Override
	public void OnOfficeDownloadProgressUpdate(Integer... values)
	{
	
	}
	
	
	@Override
	public void OnOfficesDayProgressUpdated()
	{
		// The count also goes up in the foreground, so the bar is right if the app goes to the
		// background partway through. With maxDays 7, the third call shows 3 of 7.
		days++;
		if (!BreviaireActivity.isForeground)
		{
			// Sets the progress indicator to a max value, the
			// current completion percentage, and "determinate"
			// state
			builder.setProgress(maxDays, days, false);
			// Displays the progress bar for the first time.
			notificationManager.notify(ID_CODE, builder.build());
		}
	}
	
}
