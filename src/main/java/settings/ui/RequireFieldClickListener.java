/*
 * Handles a dialog click by only requiring SettingsActivity's dialogHandler to be non-null,
 * throwing NullPointerException when it is null. The pressed button is ignored.
 */
package settings.ui;

import android.content.DialogInterface;

import com.altanex.activities.SettingsActivity;

import java.util.Objects;

public class RequireFieldClickListener implements DialogInterface.OnClickListener {
    private final SettingsActivity activity;

    public RequireFieldClickListener(final SettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        Objects.requireNonNull(activity.dialogHandler);
    }
}
