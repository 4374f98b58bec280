package com.qihoo.gamecenter.sdk.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Stand-in for the Qihoo game-center SDK's scheduler. */
public class Schedule {
	/** The SDK's periodic task (Matrix: the message check): broadcasts the given intent every half hour. */
	public static class ScheduleTask {
		public void schedule(Context context, Intent intent) {
			PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
					AlarmManager.INTERVAL_HALF_HOUR, operation);
		}
	}
}
