/*
 * Saves each change of the opacity seek bar as OPACITY_VALUE, shows it in the strength label, and
 * tells the listener to redraw the filter.
 */
package app.filter;

import android.widget.SeekBar;
import android.widget.TextView;

import com.altanex.activities.SettingsActivity;
import com.altanex.screenfilterpro.R;

public class OpacitySeekListener implements SeekBar.OnSeekBarChangeListener {

    public final ColorPalette manager;
    public final TextView strengthLabel;

    public OpacitySeekListener(ColorPalette manager, TextView strengthLabel) {
        this.manager = manager;
        this.strengthLabel = strengthLabel;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Written on every change, including while dragging; apply stores it asynchronously, so
        // the UI thread does not wait on disk.
        manager.prefs.edit().putInt("OPACITY_VALUE", progress).apply();
        // The label is one higher than the stored value: progress 0 shows 1, and progress 49 shows
        // 50.
        strengthLabel.setText(manager.context.getString(R.string.color_strength) + ": " + (progress + 1));
        if (manager.listener != null) {
            ((SettingsActivity.ColorCallback) manager.listener).onFilterChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Intentionally empty
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Intentionally empty
    }

}
