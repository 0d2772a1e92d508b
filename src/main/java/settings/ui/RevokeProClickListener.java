/*
 * Handles a dialog click by deleting the TRY_PRO preference and then calling setProLocked(true) on
 * SettingsActivity, whichever button was pressed.
 */
package settings.ui;

import android.content.DialogInterface;

import com.altanex.activities.SettingsActivity;

public class RevokeProClickListener implements DialogInterface.OnClickListener {
    private final SettingsActivity activity;

    public RevokeProClickListener(final SettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.prefs.edit().remove("TRY_PRO").apply();
        activity.setProLocked(true);
    }
}
