/*
 * Keeps the overlay service on a daily schedule using two exact wake-up alarms, one for a START
 * time and one for a STOP time, both read from default shared preferences and broadcast back to
 * this receiver. onReceive starts or stops the service for those actions and also starts it after
 * boot when START_AT_BOOT is set. It then re-arms both alarms, since each alarm fires only once.
 * Calling a schedule method while its switch is off cancels the matching alarm instead.
 */
package com.altanex.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.altanex.services.OverlayService;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class Automator extends BroadcastReceiver {
    /**
     * Arms or cancels the STOP alarm from AUTO_OFF, STOP_TIME.hour and STOP_TIME.minute, falling
     * back to midnight when the time is absent.
     */
    public static void scheduleAutoOff(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent;
        Intent intent = new Intent(context, Automator.class);

        intent.setAction("STOP");
        // Request code 1 with action STOP keeps this PendingIntent distinct from the START one, so
        // rebuilding the same intent later replaces or cancels only this alarm.
        alarmIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (preferences.getBoolean("AUTO_OFF", false)) {
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt("STOP_TIME.hour", 0));
            calendar.set(Calendar.MINUTE, preferences.getInt("STOP_TIME.minute", 0));
            calendar.set(Calendar.SECOND, 0);

            long triggerTime = calendar.getTimeInMillis();

            // Moves a time that has already passed today to tomorrow: at 22:30 with a stop time of
            // 07:15, today's 07:15 is past, so the alarm is set 24 hours later, for 07:15 the next
            // day.
            if (System.currentTimeMillis() > triggerTime)
                triggerTime += TimeUnit.DAYS.toMillis(1);
            // Before Android 6, setExact is used; from Android 6 on, the allow-while-idle variant
            // lets the alarm fire during Doze.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
            else
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
        } else alarmManager.cancel(alarmIntent);
    }

    /**
     * Same scheme as scheduleAutoOff, but driven by AUTO_ON and START_TIME, with request code 0
     * and action START.
     */
    public static void scheduleAutoOn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent;
        Intent intent = new Intent(context, Automator.class);

        intent.setAction("START");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (preferences.getBoolean("AUTO_ON", false)) {
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt("START_TIME.hour", 0));
            calendar.set(Calendar.MINUTE, preferences.getInt("START_TIME.minute", 0));
            calendar.set(Calendar.SECOND, 0);

            long triggerTime = calendar.getTimeInMillis();

            if (System.currentTimeMillis() > triggerTime)
                triggerTime += TimeUnit.DAYS.toMillis(1);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
            else
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, alarmIntent);
        } else alarmManager.cancel(alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action throws a NullPointerException here.
        switch (Objects.requireNonNull(intent.getAction())) {
            case "android.intent.action.BOOT_COMPLETED":
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.htc.intent.action.QUICKBOOT_POWERON":
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("START_AT_BOOT", false)) {
                    Intent serviceIntent = new Intent(context, OverlayService.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        context.startForegroundService(serviceIntent);
                    else context.startService(serviceIntent);
                }
                break;
            case "STOP":
                context.stopService(new Intent(context, OverlayService.class));
                break;
            case "START":
                Intent serviceIntent = new Intent(context, OverlayService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(serviceIntent);
                else context.startService(serviceIntent);
                break;
        }

        // Both alarms are re-armed after every broadcast, so once the STOP alarm fires, its next
        // run is set for the same time the following day.
        scheduleAutoOn(context);
        scheduleAutoOff(context);
    }
}
