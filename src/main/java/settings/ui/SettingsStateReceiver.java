/*
 * Keeps the settings screen's switches in step with service broadcasts. SERVICE_STOPPED and
 * SERVICE_STARTED set the service switch, and TOGGLE_COLOR flips the colour switch, matching the
 * service receiver flipping COLOR_STATE on the same action.
 */
package settings.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altanex.activities.SettingsActivity;

public class SettingsStateReceiver extends BroadcastReceiver {
    private final SettingsActivity activity;

    public SettingsStateReceiver(final SettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action throws NullPointerException here, and unmatched actions
        // change nothing.
        if(intent.getAction().equals("darkerpro.SERVICE_STOPPED"))
            activity.serviceToggle.setChecked(false);
        else if(intent.getAction().equals("darkerpro.SERVICE_STARTED"))
            activity.serviceToggle.setChecked(true);
        else if(intent.getAction().equals("darkerpro.TOGGLE_COLOR"))
            activity.colorToggle.setChecked(!activity.colorToggle.isChecked());
    }
}
