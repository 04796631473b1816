package com.quaderio.breviaires.alarms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receiver exécuté par AlarmManager au lancement des offices et au démarrage du téléphone
 **/
public class AlarmReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
		OfficeNotifications notifs = new OfficeNotifications(context);
		DailyDownload dailyDownload = new DailyDownload(context);
		String action = intent.getAction();
		
		if (action == null || context == null)
			return;
			
		// Alarms registered with AlarmManager are cleared on reboot, so both schedules are
		// registered again here.
		switch (action)
		{
			case Intent.ACTION_BOOT_COMPLETED:
				notifs.startAlarm();       // Set the alarm here.
				dailyDownload.startAlarm();
				return;
		}
		
		// Any other action goes to OfficeNotifications, which treats it as an office type name. An
		// unknown action falls back to the preferred office type.
		notifs.onReceive(action);
	}

	/**
	 * Called before every notification. Creating a channel whose ID already exists keeps it
	 * registered once.
	 */
	public static void createNotificationChannel(Context context, String CHANNEL_ID)
	{
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = "Breviaire";
			String description = "AlarmReceiver du Bréviaire";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager != null)
			{
				notificationManager.createNotificationChannel(channel);
			}
		}
	}
}
