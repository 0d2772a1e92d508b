/*
 * Runnable that LightSensorListener posts five seconds out on the service's handler. When run, it
 * truncates the first value of its stored event into the listener's lightLevel and runs the same
 * threshold test on it.
 */
package com.altanex.services;

import android.hardware.SensorEvent;
import android.view.View;

public class DelayedUpdate implements Runnable {
    public final LightSensorListener listener;
    public final SensorEvent event;

    public DelayedUpdate(LightSensorListener listener, SensorEvent event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        listener.lightLevel = (int)event.values[0];

        // A level above THRESHOLD (default 3) hides the overlay, and a level equal to or below it
        // shows the overlay.
        if (listener.lightLevel > listener.owner.defaultPrefs.getInt("THRESHOLD", 3) && (listener.owner.overlayView.getVisibility() == View.VISIBLE)) {
            OverlayService.hideOverlay(listener.owner, false);
        } else if ((listener.lightLevel <= listener.owner.defaultPrefs.getInt("THRESHOLD", 3) && (listener.owner.overlayView.getVisibility() == View.GONE))) {
            OverlayService.showOverlay(listener.owner, false);
        }
    }
}
