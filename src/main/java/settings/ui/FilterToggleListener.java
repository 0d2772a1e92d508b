/*
 * Starts or stops the filter service according to the toggle's state. The click has already
 * flipped that state by the time onClick runs.
 */
package settings.ui;

import android.view.View;

import app.filter.AccessibilityUtils;

import com.altanex.activities.SettingsActivity;

public class FilterToggleListener implements View.OnClickListener {
    private final SettingsActivity activity;

    public FilterToggleListener(final SettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The service's STARTED and STOPPED broadcasts set the toggle through SettingsStateReceiver.
        if (activity.serviceToggle.isChecked())
            AccessibilityUtils.startServiceCompat(activity, activity.serviceIntent);
        else activity.stopService(activity.serviceIntent);
    }
}
