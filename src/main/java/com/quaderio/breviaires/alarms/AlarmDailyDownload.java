package com.quaderio.breviaires.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver exécuté par AlarmManager pour télécharger les offices
 **/
public class AlarmDailyDownload extends BroadcastReceiver
{
		
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Each broadcast gets a new DailyDownload, so its day counter and builder start fresh.
		DailyDownload task = new DailyDownload(context);
		task.onReceive();
	}
}
