/*
 * Re-arms the daily filter schedule after boot, reading every setting from the default shared
 * preferences. AUTO_ON and AUTO_OFF each schedule a daily repeating wake-up alarm at a stored hour
 * and minute. The first alarm starts OverlayService and the second broadcasts the darkerpro.STOP
 * action. START_AT_BOOT starts the service at once.
 */
package com.altanex.screenfilterpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.altanex.services.OverlayService;

import java.util.Calendar;

public class BootCompletedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, Intent intent) {
    SharedPreferences getPrefs = PreferenceManager
            .getDefaultSharedPreferences(context);
    AlarmManager am = (AlarmManager) context
            .getSystemService(Context.ALARM_SERVICE);
    if (getPrefs.getBoolean("AUTO_ON", false) == true) {
      Intent newIntent = new Intent(context, OverlayService.class);
      PendingIntent start_pending_intent = PendingIntent.getService(context, 0,
              newIntent, 0);
      Calendar cal = Calendar.getInstance();
      // Missing hour or minute keys default to 0, so an unset time means midnight.
      cal.set(Calendar.HOUR_OF_DAY, getPrefs.getInt("START_TIME" + ".hour", 0));
      cal.set(Calendar.MINUTE, getPrefs.getInt("START_TIME" + ".minute", 0));
      cal.set(Calendar.SECOND, 0);
      // Only the time of day is replaced, so a time already past today moves to tomorrow: at 09:00
      // with a start time of 07:30, the first alarm fires at 07:30 the next day.
      if (cal.getTimeInMillis() < System.currentTimeMillis()) {
        cal.add(Calendar.DAY_OF_YEAR, 1);
      }
      // setRepeating cancels any alarm already set for an equal PendingIntent, so running this
      // again replaces the schedule rather than adding a second alarm.
      am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
              start_pending_intent);
    }
    if (getPrefs.getBoolean("AUTO_OFF", false) == true) {
      Intent newIntent = new Intent("darkerpro.STOP");
      // The stop alarm is a broadcast, not a service start, so whichever receiver handles
      // darkerpro.STOP does the stopping.
      PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0,
              newIntent, 0);
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.HOUR_OF_DAY, getPrefs.getInt("STOP_TIME" + ".hour", 0));
      cal.set(Calendar.MINUTE, getPrefs.getInt("STOP_TIME" + ".minute", 0));
      cal.set(Calendar.SECOND, 0);
      if (cal.getTimeInMillis() < System.currentTimeMillis()) {
        cal.add(Calendar.DAY_OF_YEAR, 1);
      }
      am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
              pending_intent);
    }
    if (getPrefs.getBoolean("START_AT_BOOT", false) == true) {
      Intent newIntent = new Intent(context, OverlayService.class);
      context.startService(newIntent);
    }
  }
}
