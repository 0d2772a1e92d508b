/*
 * Shows live light-sensor readings inside a seek bar preference: each sensor event writes the
 * first reading, as whole lux, into the preference's current-value text view, and skips the update
 * while that view is null.
 */
package app.preference.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.widget.TextView;

import com.altanex.screenfilterpro.R;
import com.altanex.views.SeekBarPreference;

public class LightSensorListener implements SensorEventListener {

    public final SeekBarPreference preference;

    public LightSensorListener(SeekBarPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final TextView currentValueView = preference.currentValueView;
        if (currentValueView != null) {
            // values[0] is the ambient light level in lux; the cast truncates, so 12.7 shows as
            // 12.
            final String text = preference.getContext().getString(R.string.current_sensor_value) + ": " + (int) event.values[0] + " lux";
            currentValueView.setText(text);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
