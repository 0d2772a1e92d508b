/*
 * Dialog button handler that only hides the soft keyboard for the given view, using the
 * preference's context, and saves no setting.
 */
package app.preference.ui;

import android.content.DialogInterface;
import android.view.View;

import app.filter.AccessibilityUtils;

import com.altanex.views.SeekBarPreference;

public class HideKeyboardClickListener implements DialogInterface.OnClickListener {

    public final SeekBarPreference preference;
    public final View view;

    public HideKeyboardClickListener(SeekBarPreference preference, View view) {
        this.preference = preference;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs the same way for every button, since which is ignored.
        AccessibilityUtils.hideKeyboard(preference.getContext(), view);
    }
}
