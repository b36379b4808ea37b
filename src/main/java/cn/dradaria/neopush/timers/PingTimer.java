/*
 * Schedules and cancels two AlarmManager broadcasts aimed at the app's own package: a one-shot
 * ping alarm whose delay comes from Configuration, and a daily repeating morning wake-up.
 * startPingAlarm and startMorningCall first cancel the matching PendingIntent and then set a new
 * one, so repeated calls replace the alarm rather than stack it. stopPingAlarm and stopMorningCall
 * rebuild the same action, package and request code 0, so their cancel matches.
 */
package cn.dradaria.neopush.timers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.dradaria.analytic.util.NeoLog;
import cn.dradaria.neopush.configuration.Configuration;

import java.util.Calendar;

public enum PingTimer {
	INSTACE;
	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000, used as the repeat period of the
	 * morning alarm.
	 */
	private static long INTERVAL_A_DAY = 24*60*60*1000L; 
	public void startPingAlarm(Context context, boolean isNextWakeup) {
		// The configured intervals are seconds, and multiplying by 1000L converts them to
		// milliseconds in long arithmetic; for example, 300 becomes 300,000. When isNextWakeup is
		// true, the next interval is used instead.
		long interval = Configuration.getInstance().getCurrentWakeupInterval(context) * 1000L;
		if( isNextWakeup ){
			interval = Configuration.getInstance().getNextWakeupInterval(context) * 1000L;
		}
		NeoLog.i("zpy", "PingTimer startPingAlarm=" + context.getPackageName() + ";interval " + interval);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Both alarms use request code 0, and they stay distinct PendingIntents only because their
		// actions differ.
		Intent intent = new Intent("cn.dradaria.neopush.PING_TIMER");
		intent.setPackage(context.getPackageName());
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling first makes each call replace the pending ping; when the interval is zero or
		// negative, this cancel is the whole effect and no new alarm is set.
		alarmManager.cancel(sender);
		if (interval > 0) {
			// From API 19, set() may be deferred and batched by the system, so setExact is used to
			// keep the given time.
			if (Build.VERSION.SDK_INT < 19) {
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + interval, sender);
			} else {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + interval, sender);
			}
		}
	}

	public void stopPingAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("cn.dradaria.neopush.PING_TIMER");
		intent.setPackage(context.getPackageName());
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(sender);
	}

	public void startRepingCheckAlarm(Context context) {
		NeoLog.i("zpy", "PongTimer startRepingCheckAlarm=" + context.getPackageName());
	}

	public void stopRepingCheckAlarm(Context context) {
	}
	
	public void startMorningCall(Context context){
		NeoLog.i("zpy", "PongTimer startMorningCall=" + context.getPackageName());
		Intent intent = new Intent("cn.dradaria.neopush.MORNING_WAKEUP");
		intent.setPackage(context.getPackageName());
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Today's date at 06:00 plus 0 to 14 random minutes, which spreads devices across a
		// quarter hour; once that moment has passed, the first alarm is the next morning's.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 6);
		calendar.set(Calendar.MINUTE, (int) (Math.random()*15));
		calendar.set(Calendar.SECOND, 1);
		calendar.set(Calendar.MILLISECOND, 0);
		// Example: called at 07:30 with a random minute of 9, the time 06:09:01 has passed, so the
		// first alarm fires tomorrow at 06:09:01.
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// The intent matches the one built in stopMorningCall, so stopMorningCall cancels it.
		am.cancel(sender);
		am.setRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), INTERVAL_A_DAY,
				sender);
        
	}
	
	public void stopMorningCall(Context context){
		NeoLog.i("zpy", "PongTimer stopMorningCall=" + context.getPackageName());
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("cn.dradaria.neopush.MORNING_WAKEUP");
		intent.setPackage(context.getPackageName());
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(sender);
	}
}
