/*
 * Tests the daily automatic on and off times. Each test begins with AUTO_ON at 21:15 and AUTO_OFF
 * at 06:45 in the default prefs, delivers a boot, START or STOP broadcast, and checks the service
 * call made and the alarms armed. Alarms are told apart by the action of the intent inside their
 * PendingIntent. A trigger counts as correct when it falls on the stored hour and minute within
 * the next 24 hours.
 */
package com.altanex.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.altanex.screenfilterpro.BootCompletedReceiver;
import com.altanex.services.OverlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutomatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void scheduleBoth() {
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("AUTO_ON", true).putInt("START_TIME.hour", 21).putInt("START_TIME.minute", 15)
                .putBoolean("AUTO_OFF", true).putInt("STOP_TIME.hour", 6).putInt("STOP_TIME.minute", 45)
                .commit();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent wraps an intent with this action, or
     * null if there is none.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    /**
     * Checks that a trigger is the next occurrence of hour:minute in local time: strictly after
     * now and at most a day ahead. Example: at 22:00, a 21:15 alarm must land on the next day.
     */
    private static void assertNextDaily(long trigger, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(trigger);
        assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, calendar.get(Calendar.MINUTE));
        assertTrue(trigger > System.currentTimeMillis());
        assertTrue(trigger <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
    }

    private void receive(String action) {
        // setClass makes the broadcast explicit, so it reaches Automator directly. The idle then
        // runs the receiver on the main looper.
        app.sendBroadcast(new Intent(action).setClass(app, Automator.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheServiceWhenAskedAndArmsBothAlarms() {
        // START_AT_BOOT makes the boot also start the service, on top of arming both alarms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("START_AT_BOOT", true).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNextDaily(alarmFor("START").triggerAtTime, 21, 15);
        assertNextDaily(alarmFor("STOP").triggerAtTime, 6, 45);
    }

    @Test
    public void startAndStopRunTheServiceAndRearm() {
        receive("START");
        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNextDaily(alarmFor("START").triggerAtTime, 21, 15);

        receive("STOP");
        assertEquals(OverlayService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNextDaily(alarmFor("STOP").triggerAtTime, 6, 45);
        // After START and STOP have each re-armed their own alarm, exactly two alarms exist.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void olderBootReceiverMovesAStopTimeAlreadyPastToTomorrow() {
        // A stop time one minute in the past must roll over to tomorrow, which the one-day window
        // in assertNextDaily checks. This receiver arms its alarm under a prefixed STOP action.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("STOP_TIME.hour", past.get(Calendar.HOUR_OF_DAY))
                .putInt("STOP_TIME.minute", past.get(Calendar.MINUTE)).commit();

        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNextDaily(alarmFor("darkerpro.STOP").triggerAtTime, past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
    }

    @Test
    public void bootWithoutStartAtBootOnlyArmsTheAlarms() {
        // With AUTO_OFF false and START_AT_BOOT unset, a boot arms only the start alarm and starts
        // nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AUTO_OFF", false).commit();

        receive(Intent.ACTION_BOOT_COMPLETED);

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
