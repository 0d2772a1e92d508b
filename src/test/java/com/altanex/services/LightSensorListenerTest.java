/*
 * Drives OverlayService's light-sensor path under Robolectric. A shadow light sensor is registered
 * and preferences switch light mode and averaging. Readings are then pushed through the shadow
 * SensorManager to every registered listener. Each test reads the overlay's visibility or the
 * listener's stored level, sometimes after moving the main looper's clock forward.
 */
package com.altanex.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LightSensorListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Must be added to the shadow manager before the service starts, or the service finds no light
     * sensor to listen to.
     */
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);

    private OverlayService startWithSensor(boolean average) {
        shadowOf(sensorManager).addSensor(light);
        // Committed synchronously so the values are stored before setupService creates the service
        // that reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("LIGHT", true).putBoolean("AVERAGE", average).commit();
        return Robolectric.setupService(OverlayService.class);
    }

    private SensorEvent reading(float lux) {
        return SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {lux}).build();
    }

    @Test
    public void brightLightHidesTheFilterAndDimLightShowsIt() {
        OverlayService service = startWithSensor(false);
        ShadowSensorManager sensors = shadowOf(sensorManager);

        // 4 lux hides the filter and 3 lux shows it, so the switching point lies between those two
        // readings.
        sensors.sendSensorEventToListeners(reading(4));
        assertEquals(View.GONE, service.overlayView.getVisibility());
        sensors.sendSensorEventToListeners(reading(3));
        assertEquals(View.VISIBLE, service.overlayView.getVisibility());
    }

    @Test
    public void averageKeepsOneDimReadingAmongBrightOnesFromShowingTheFilter() {
        OverlayService service = startWithSensor(true);

        // The first reading sets the average to 50, so a single reading of 1 pulls it only to 45.
        // Unaveraged, a reading that dim would show the filter, as 3 lux does in the first test.
        shadowOf(sensorManager).sendSensorEventToListeners(reading(50));
        shadowOf(sensorManager).sendSensorEventToListeners(reading(1));

        // (9 * 50 + 1) / 10 = 45 lux, still above the threshold.
        assertEquals(45, ((LightSensorListener) service.sensorListener).lightLevel);
        assertEquals(View.GONE, service.overlayView.getVisibility());
    }

    @Test
    public void averageRechecksTheReadingFiveSecondsLater() {
        OverlayService service = startWithSensor(true);
        SensorEvent event = reading(50);

        shadowOf(sensorManager).sendSensorEventToListeners(event);
        assertEquals(View.GONE, service.overlayView.getVisibility());

        // Android refills the same event object with each new reading.
        event.values[0] = 1;
        // No second event is delivered, so the delayed recheck must read the event object it was
        // first given. The filter stays hidden at 4900 ms and appears once the clock reaches 5000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.GONE, service.overlayView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, service.overlayView.getVisibility());
    }
}
