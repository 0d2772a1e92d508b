/*
 * Tests the preference screen: each check box's change handling, the time preference that feeds
 * the automatic start alarm, and the light-threshold dialog with its typed maximum and live sensor
 * reading. The preference dialog hooks are called directly instead of showing dialogs. Results are
 * read from the default prefs, broadcasts, toasts, alarms and the activity's result code. No light
 * sensor exists unless a test adds one to the shadow sensor manager.
 */
package com.altanex.screenfilterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.altanex.views.SeekBarPreference;
import com.altanex.views.TimePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Preferences activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(Preferences.class).setup().get();
    }

    private CheckBoxPreference checkBox(String key) {
        return (CheckBoxPreference) activity.findPreference(key);
    }

    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void startTimeAndAutoOnArmAutomatorsStartAlarm() {
        // onCreateDialogView must run first because it creates timePicker. onDialogClosed(true)
        // then saves the picked time under the .hour and .minute keys.
        TimePreference start = (TimePreference) activity.findPreference("START_TIME");
        start.onCreateDialogView();
        start.timePicker.setCurrentHour(7);
        start.timePicker.setCurrentMinute(30);
        start.onDialogClosed(true);
        assertEquals(7, prefs.getInt("START_TIME.hour", 0));

        // Checking AUTO_ON arms a START alarm at the saved 07:30, and unchecking it cancels the
        // alarm, leaving none scheduled.
        checkBox("AUTO_ON").setChecked(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals("START", shadowOf(alarm.operation).getSavedIntent().getAction());
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));

        checkBox("AUTO_ON").setChecked(false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void lightNeedsASensorAndThenReconfiguresTheService() {
        // With no light sensor the box refuses to stay checked and a toast is shown. Once a sensor
        // is added, the same check sticks, is stored and is broadcast.
        checkBox("LIGHT").setChecked(true);
        assertFalse(checkBox("LIGHT").isChecked());
        assertEquals(activity.getString(R.string.root_unsupported), ShadowToast.getTextOfLatestToast());

        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        checkBox("LIGHT").setChecked(true);
        assertTrue(prefs.getBoolean("LIGHT", false));
        assertTrue(sent("darkerpro.CONFIGURE_LIGHT_SENSOR"));
    }

    @Test
    public void rootIsRefusedWithoutABacklightFile() {
        checkBox("ROOT").setChecked(true);

        // Reading with a default of true shows that ROOT was actually written as false, not merely
        // left absent.
        assertFalse(prefs.getBoolean("ROOT", true));
        assertEquals(activity.getString(R.string.root_unsupported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceSettingsRestartOrRebuildItAndTheThemeSetsTheResult() {
        // NAVBAR restarts the service and FORCE_COMPACT rebuilds the notification buttons. The
        // theme box sets result code 10 when checked and 5 when unchecked.
        checkBox("NAVBAR").setChecked(true);
        assertTrue(sent("darkerpro.RESTART_SERVICE"));
        checkBox("FORCE_COMPACT").setChecked(true);
        assertTrue(sent("darkerpro.REBUILD_BUTTONS"));
        checkBox("HOLO_THEME").setChecked(true);
        assertEquals(10, shadowOf(activity).getResultCode());
        checkBox("HOLO_THEME").setChecked(false);
        assertEquals(5, shadowOf(activity).getResultCode());
    }

    /**
     * Opens the maximum input by clicking its label, types the text, confirms, and idles so the
     * posted click handling finishes.
     */
    private static void enterMaximum(SeekBarPreference threshold, String text) {
        threshold.maxThresholdView.performClick();
        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.brightness_input_edittext)).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thresholdDialogPersistsProgressPlusOneAndClampsTheMaximum() {
        SeekBarPreference threshold = (SeekBarPreference) activity.findPreference("THRESHOLD");
        View view = LayoutInflater.from(activity).inflate(R.layout.preference_threshold, null);
        // Binding a freshly inflated layout wires up the seek bar and its labels without showing
        // the dialog.
        threshold.onBindDialogView(view);

        threshold.thresholdSeekBar.setProgress(5);
        // The stored threshold is progress plus one: progress 5 stores 6, and the summary reads "6
        // lux".
        assertEquals(6, prefs.getInt("THRESHOLD", 0));
        assertEquals("6 lux", threshold.getSummary().toString());

        // A lone minus sign is no number: nothing is stored.
        enterMaximum(threshold, "-");
        assertFalse(prefs.contains("MAX_THRESHOLD"));

        // -5 clamps to 0, so MAX_THRESHOLD is 0, the label shows "/1" (stored value plus one) and
        // the seek bar's max becomes 0. The read default of 99 proves a value was written.
        enterMaximum(threshold, "-5");
        assertEquals(0, prefs.getInt("MAX_THRESHOLD", 99));
        assertEquals("/1", threshold.maxThresholdView.getText().toString());
        assertEquals(0, threshold.thresholdSeekBar.getMax());
    }

    @Test
    public void thresholdDialogShowsTheLiveReadingAtEachOpeningAndOnlyThen() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(light);
        // The activity is rebuilt after the sensor is added so that its preference sees the
        // sensor. No listener is registered until the dialog is bound.
        activity = Robolectric.buildActivity(Preferences.class).setup().get();
        SeekBarPreference threshold = (SeekBarPreference) activity.findPreference("THRESHOLD");
        assertFalse(sensors.hasListener(threshold.sensorListener));

        // Two openings show that the listener is registered on every bind and removed on every
        // close, not only the first time.
        for (int opening = 0; opening < 2; opening++) {
            threshold.onBindDialogView(LayoutInflater.from(activity).inflate(R.layout.preference_threshold, null));
            sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {12.7f}).build());
            assertEquals(activity.getString(R.string.current_sensor_value) + ": 12 lux",
                    threshold.currentValueView.getText().toString());
            threshold.onDialogClosed(false);
            assertFalse(sensors.hasListener(threshold.sensorListener));
        }
    }
}
