/*
 * Keeps the filter level in step with the brightness slider. Each change stores progress times 255
 * in FILTER_VALUE, mirrors the progress in the text field, and asks the service to update. Values
 * under 20 are refused unless BLACKOUT_STATE is set.
 */
package settings.ui;

import android.widget.SeekBar;

import com.altanex.activities.SettingsActivity;

public class FilterSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final SettingsActivity activity;

    public FilterSeekBarListener(final SettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The service's DECREASE floor: below 20 % only with BLACKOUT_STATE. setProgress calls
        // this listener again with 20, which saves the floor.
        if (progress < 20 && !activity.prefs.getBoolean("BLACKOUT_STATE", false)) {
            seekBar.setProgress(20);
            // By the time set20Intent goes out, the nested call for 20 has already stored 5100 and
            // sent its own update broadcast.
            activity.sendBroadcast(activity.set20Intent);
            return;
        }
        // Example: progress 40 stores 40 * 255 = 10200.
        activity.prefs.edit().putInt("FILTER_VALUE", progress * 255).apply();
        activity.brightnessInput.setText(String.valueOf(progress));
        activity.sendBroadcast(activity.updateBrightnessIntent);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
