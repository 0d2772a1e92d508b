/*
 * Turns light-sensor readings into show and hide calls on the owning OverlayService. Each reading
 * sets lightLevel, either raw or, with the AVERAGE preference, as a ten-reading rolling mean. A
 * visible overlay is hidden above THRESHOLD (default 3), and a gone one is shown at or below it.
 */
package com.altanex.services;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.View;

public class LightSensorListener implements SensorEventListener {
    public final OverlayService owner;

    /**
     * Whole-number level used in the threshold test; DelayedUpdate also overwrites it.
     */
    public int lightLevel;
    /**
     * The last ten readings, filled with the first one; averaged when AVERAGE is set.
     */
    public float[] sampleValue;

    public LightSensorListener(OverlayService owner) {
        this.owner = owner;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    public void onSensorChanged(SensorEvent event) {
        // Each averaged reading cancels the pending DelayedUpdate and posts it again, so the
        // delayed check runs only after five seconds with no newer reading.
        if (owner.defaultPrefs.getBoolean("AVERAGE", false)) {
            if (owner.handler != null) {
                owner.handler.removeCallbacks(owner.sensorRunnable);
            }

            if (sampleValue == null) {
                sampleValue = new float[10];

                for (int i = 0; i < 10; i++) {
                    sampleValue[i] = event.values[0];
                }
            }

            for (int i = 0; i < 9; i++) {
                sampleValue[i] = sampleValue[i + 1];
            }

            sampleValue[9] = event.values[0];

            int totalLightLevel = 0;

            for (int i = 0; i < 10; i++) {
                // The += into an int truncates after every add. A first reading fills all ten
                // slots, so the mean starts at that value. Nine 10s and a new 20 sum to 110,
                // giving a lightLevel of 11.
                totalLightLevel += sampleValue[i];
            }

            lightLevel = totalLightLevel / 10;

            if (owner.handler == null) {
                // The handler and runnable are created once, on the first averaged reading, and
                // then reused. new Handler() binds to the looper of the thread this callback runs
                // on.
                owner.handler = new Handler();
                owner.sensorRunnable = new DelayedUpdate(this, event);
            }

            owner.handler.postDelayed(owner.sensorRunnable, 5000);
        } else {
            lightLevel = (int)event.values[0];
        }

        if (lightLevel > owner.defaultPrefs.getInt("THRESHOLD", 3) && (owner.overlayView.getVisibility() == View.VISIBLE)) {
            OverlayService.hideOverlay(owner, false);
        } else if ((lightLevel <= owner.defaultPrefs.getInt("THRESHOLD", 3) && (owner.overlayView.getVisibility() == View.GONE))) {
            OverlayService.showOverlay(owner, false);
        }
    }
}
