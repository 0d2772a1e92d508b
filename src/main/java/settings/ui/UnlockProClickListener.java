/*
 * Handles a dialog click by saving the current time as T_TIME together with TRY_PRO set to true in
 * one apply. It then calls setProLocked(false) and shows a short confirmation toast.
 */
package settings.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.altanex.activities.SettingsActivity;
import com.altanex.screenfilterpro.R;

public class UnlockProClickListener implements DialogInterface.OnClickListener {
    private final SettingsActivity activity;

    public UnlockProClickListener(final SettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.prefs.edit().putLong("T_TIME", System.currentTimeMillis()).putBoolean("TRY_PRO", true).apply();
        activity.setProLocked(false);
        Toast.makeText(activity, R.string.pro_unlocked, Toast.LENGTH_SHORT).show();
    }
}
