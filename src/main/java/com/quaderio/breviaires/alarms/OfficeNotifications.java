/*
 * Posts the office reminder notifications and manages the alarms behind them. startAlarm sets a
 * daily repeating alarm for each office type with notifications enabled, except MESSES. Each alarm
 * targets AlarmReceiver, with the type's name as action and its value as request code. stopAlarm
 * rebuilds the same PendingIntents to cancel them. When an alarm fires, AlarmReceiver passes the
 * action to onReceive, which maps it back to a type and calls notify if today is one of that
 * type's chosen days.
 */
package com.quaderio.breviaires.alarms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;

import com.quaderio.breviaires.BreviaireActivity;
import com.quaderio.breviaires.R;
import com.quaderio.breviaires.office.Office;
import com.quaderio.breviaires.settings.PrefValues;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Notifications et alarmes des offices
 **/
public class OfficeNotifications
{
	/**
	 * Fixed id, so each new office notification replaces the one still on screen.
	 */
	public static final int ID_CODE  = 10;
	private static final String CHANNEL_ID = "JBSG_OFFICES";
	Context context;
	
	public OfficeNotifications(Context context)
	{
		this.context = context;
	}
	
	public void onReceive(String action)
	{
		PrefValues prefs = new PrefValues(context);

		Office.TYPE officeType = Office.TYPE.get(action);

		// An action that maps to a type notifies only on that type's chosen days. Any other action
		// notifies the preferred office type with no day check.
		if (officeType != null)
		{
			if (prefs.getprefJourFrequence(officeType).contains(getDayOfWeek()))
			{
				notify(officeType);
			}
		}
		else
		{
			notify(prefs.getPrefOfficeType());
		}


	}
	private String getDayOfWeek()
	{
		Calendar cal = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Wednesday, 4, gives days[3],
		// "Mercredi". These names have to match the ones in the frequency preference.
		int dayInt = cal.get(Calendar.DAY_OF_WEEK);
		String[] days = {"Dimanche", "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi"};
		return days[dayInt-1];
	}

	public void notify(Office.TYPE officeType)
	{
		String title = officeType.getTitle();
		// create the action when user touches the notification
		Intent intent = new Intent(context, BreviaireActivity.class);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the parent activities declared in the manifest, so Back from the opened activity
		// goes through them.
		stackBuilder.addParentStack(BreviaireActivity.class);
		stackBuilder.addNextIntent(intent);
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		StringBuilder officeTitre = new StringBuilder();
		
		
		officeTitre.append("<p style=\"color:#c2262a;\" >OFFICE &#10010 ");
		
		// A title ending in "s", in either case, takes "DES " and any other title takes "DE ".
		if (title.toUpperCase().endsWith("S"))
			officeTitre.append("DES ");
		else
			officeTitre.append("DE ");
		officeTitre.append(title);
		officeTitre.append("</p>");
		
		
		Bitmap mainNotificationBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon_breviaire);
		
		AlarmReceiver.createNotificationChannel(context, CHANNEL_ID);
		
		// Tapping opens BreviaireActivity, and auto-cancel then removes the notification.
		NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setContentTitle(Html.fromHtml(officeTitre.toString()))
				.setContentText(Html.fromHtml("<b>Célébrer la Liturgie des Heures</b>"))
				.setSmallIcon(R.mipmap.ic_stat_icon_brev_notif)
				.setColor(context.getResources().getColor(R.color.aelf_red))
				.setLargeIcon(mainNotificationBitmap)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		
		Notification notification = notificationCompat.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.notify(ID_CODE, notification);
		
		
	}
	
	public void stopAlarm()
	{
		for (Office.TYPE ofType : Office.TYPE.values())
		{
			if (Office.TYPE.MESSES == ofType)
				continue;
			
			Intent i = new Intent(context, AlarmReceiver.class);
			i.setAction(ofType.toString());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ofType.getValue(), i, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
			
			pendingIntent.cancel();
		}
		
	}
	
	// Wake up at a specific phone time, even if the phone is asleep.
	// This still won't happen if the phone is powered off.
	public void startAlarm()
	{
		PrefValues prefs = new PrefValues(context);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		for (Office.TYPE ofType : Office.TYPE.values())
		{
			if (Office.TYPE.MESSES == ofType)
				continue;
			
			// Skipping a disabled type does not cancel an alarm set for it earlier; only stopAlarm
			// does that.
			if (!prefs.getPrefOfficeNotification(ofType))
				continue;
			
			GregorianCalendar gregorianCalendar = prefs.getPrefOfficeHeure(ofType);
			
			Intent i = new Intent(context, AlarmReceiver.class);
			i.setAction(ofType.toString());
			// Built the same way as in stopAlarm, so a new setRepeating replaces this type's
			// earlier alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ofType.getValue(), i, PendingIntent.FLAG_UPDATE_CURRENT);
			// The stored time is used as it is; AlarmManager fires at once if that time has
			// already passed, then once a day after.
			am.setRepeating(AlarmManager.RTC_WAKEUP, gregorianCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		}
	}
}
