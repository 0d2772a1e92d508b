/*
 * Click listener for a settings check box. It writes the box's new checked state under its key in
 * the activity's prefs, then broadcasts the intent chosen for that state. A null intent for a
 * state means only the flag is saved.
 */
package settings.ui;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.altanex.activities.SettingsActivity;

/**
 * Saves a check box's flag in FILTER_PREFS and sends the intent for its new state, if any.
 */
public class CheckBoxListener implements View.OnClickListener {
    private final SettingsActivity activity;
    private final String key;
    private final Intent checkedIntent;
    private final Intent uncheckedIntent;

    public CheckBoxListener(final SettingsActivity activity, String key, Intent checkedIntent, Intent uncheckedIntent){
        this.activity = activity;
        this.key = key;
        this.checkedIntent = checkedIntent;
        this.uncheckedIntent = uncheckedIntent;
    }

    @Override
    public void onClick(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        // apply writes to disk in the background, but the in-memory value changes before the
        // broadcast below is sent.
        activity.prefs.edit().putBoolean(key, checked).apply();
        Intent intent = checked ? checkedIntent : uncheckedIntent;
        if (intent != null)
            activity.sendBroadcast(intent);
    }
}
